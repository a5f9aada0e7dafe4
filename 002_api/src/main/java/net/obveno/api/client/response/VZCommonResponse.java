package net.obveno.api.client.response;

import org.json.JSONArray;
import org.json.JSONException;

public class VZCommonResponse {

	protected String version;
	protected String nonce;
	protected boolean success;
	protected int count;
	/**
	 * Stays false until setTotal is called, so total is only meaningful when this is true.
	 */
	protected boolean totalAvailable = false;
	protected int total;
	protected JSONArray values;

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the nonce
	 */
	public String getNonce() {
		return nonce;
	}

	/**
	 * @param nonce the nonce to set
	 */
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @return the totalAvailable
	 */
	public boolean isTotalAvailable() {
		return totalAvailable;
	}

	/**
	 * @return the total
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(int total) {
		this.total = total;
		// Setting any total, including 0, marks it as available.
		this.totalAvailable = true;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @param values the values to set
	 */
	public void setValues(JSONArray values) {
		this.values = values;
	}

	/**
	 * Returns a wrapped object in case the result value is an array
	 * 
	 * @return values
	 */
	public JSONArray getValues() {
		return values;
	}

	/**
	 * @param index
	 * @param key
	 * @return The corresponding value, or null if there is no object at the index
	 */
	public String getArrayItemValue(int index, String key) {
		try {
			// optString gives an empty string for a missing key, while a bad index gives null
			// after the stack trace.
			return this.values.getJSONObject(index).optString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a wrapped single value as boolean, usually in case the result is simply true or false
	 * 
	 * @return The return value
	 */
	public boolean getSimpleResultAsBoolean() {
		// Each simple-result getter reads index 0 and falls back to false, 0 or an empty string
		// when it is missing, but throws if values is null.
		return this.values.optBoolean(0);
	}

	/**
	 * Returns a wrapped single value as int
	 * 
	 * @return The return value
	 */
	public int getSimpleResultAsInt() {
		return this.values.optInt(0);
	}

	/**
	 * Returns a wrapped single value as String
	 * 
	 * @return The return value
	 */
	public String getSimpleResultAsString() {
		return this.values.optString(0);
	}

	/**
	 * Sets the internal values simple value. Note that any previous simple value will be overwritten
	 * 
	 * @param value The value to set this up to
	 */
	public void setSimpleResult(Object value) {
		// A new array replaces the old one, so any earlier values, not just index 0, are dropped.
		this.values = new JSONArray();
		this.values.put(value);
	}

	/**
	 * Returns whether the internal JSONArray of values lacks a non-null element at index 0, which can be a simple result
	 * @return true if the first element is missing or null
	 */
	public boolean isSimpleResultNull() {
		// Also true when the array is empty, since a missing index counts as null.
		return this.values.isNull(0);
	}


}
