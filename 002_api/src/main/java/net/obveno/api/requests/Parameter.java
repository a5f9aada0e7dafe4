package net.obveno.api.requests;

/**
 * Represents a single Http request parameter.
 */
public class Parameter implements Comparable<Parameter> {
	private String name;
	private String value;

	/**
	 * Constructor of the Parameter class.
	 * Takes two strings to form a valid parameter.
	 * 
	 * @param name
	 * @param value
	 */
	public Parameter(String name, String value) {
		// Both checks make the null branches in compareTo unreachable for objects built here.
		if (name == null) {
			throw new IllegalArgumentException("parameter name must not be null");
		}
		if (value == null) {
			throw new IllegalArgumentException("paramter value must not be null");
		}
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Parameter) {
			if (name.equals(((Parameter) obj).name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(Parameter another) {
		// A missing name sorts first.
		if (name == null) {
			return -1;
		}
		if (another.name == null) {
			return 1;
		}

		// The signature has to be on the very last position of
		// the sorted list
		if (name.equals("signature")) {
			return 1;
		}
		if (another.name.equals("signature")) {
			return -1;
		}

		int result = name.compareTo(another.name);
		if (result == 0) {
			if (value != null && another.value != null) {
				return value.compareTo(another.value);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return name + " = " + value;
	}
}
