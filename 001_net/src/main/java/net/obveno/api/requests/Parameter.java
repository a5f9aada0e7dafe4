/*
 * Holds one request parameter as a name/value pair, both required to be non-null. It defines the
 * order used when parameters are formatted: by name, then by value, with the name "signature"
 * placed after every other name. Equality compares names only.
 */
package net.obveno.api.requests;

public class Parameter implements Comparable<Parameter> {
	private String name;
	private String value;

	public Parameter(String name, String value) {
		if (name == null) {
			throw new IllegalArgumentException("parameter name must not be null");
		} else if (value == null) {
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
		return obj instanceof Parameter && name.equals(((Parameter) obj).name);
	}

	/**
	 * Example: comparing "nonce" with "auth_token" gives a positive String.compareTo result, so
	 * auth_token sorts first. Comparing "signature" with any other name gives 1 from its side and
	 * -1 from the other side.
	 */
	@Override
	public int compareTo(Parameter another) {
		int result = -1;
		if (this.name != null) {
			if (another.name == null) {
				result = 1;
			} else if (this.name.equals("signature")) {
				result = 1;
			} else if (another.name.equals("signature")) {
				// this result is already -1
			} else {
				result = this.name.compareTo(another.name);
				if (result == 0 && this.value != null && another.value != null) {
					result = this.value.compareTo(another.value);
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return new StringBuilder(name).append(" = ").append(value).toString();
	}
}
