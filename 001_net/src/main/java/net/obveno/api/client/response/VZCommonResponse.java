/*
 * Holds the fields common to API responses: a success flag, a count, an optional total, a nonce, a
 * version and a values array. Values are read either as objects by index and key, or as a single
 * simple result stored in slot 0.
 */
package net.obveno.api.client.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from the server containing VZ-API-requested data.
 * 
 */
public class VZCommonResponse {
	
	protected int total;
	protected boolean totalAvailable;

	protected int count;

	protected boolean success;

	protected String nonce;

	protected String version;

	protected JSONArray values;
	
	/**
	 * totalAvailable only becomes true through setTotal, so a total of 0 can be told apart from no
	 * total at all.
	 */
	public VZCommonResponse() {
		// no total
		totalAvailable = false;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isTotalAvailable() {
		return totalAvailable;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
		this.totalAvailable = true;
	}

	public int getCount() {
		return count;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setValues(JSONArray values) {
		this.values = values;
	}

	public JSONArray getValues() {
		return values;
	}

	public String getArrayItemValue(int index, String key) {
		String value = null;
		try {
			// The local values shadows the field and holds only the object at index; an index out
			// of range or a non-object entry prints the error and returns null, while a missing
			// key gives an empty string.
			JSONObject values = this.values.getJSONObject(index);
			value = values.optString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
		
	}

	public boolean getSimpleResultAsBoolean() {
		return values.optBoolean(0);
	}

	public int getSimpleResultAsInt() {
		return values.optInt(0);
	}

	public String getSimpleResultAsString() {
		return values.optString(0);
	}

	public void setSimpleResult(Object value) {
		// A fresh one-element array replaces any earlier values, so setSimpleResult(5) makes
		// getSimpleResultAsInt return 5 and getSimpleResultAsString return "5".
		values = new JSONArray();
		values.put(value);
	}

	public boolean isSimpleResultNull() {
		return values.isNull(0);
	}
	
}
