package net.obveno.api.client.response;

import com.google.gdata.util.common.base.Preconditions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed {

	String ownerId;
	JSONArray itemArray;
	JSONObject settings;
	JSONObject sigIndex;
	private String rawString;

	/**
	 * Feed object with constructor setup
	 * 
	 * @param ownerId
	 * @param itemArray
	 * @param settings
	 * @param sigIndex
	 * @param rawString
	 */
	public Feed(String ownerId, JSONArray itemArray, JSONObject settings, JSONObject sigIndex, String rawString) {
		// Only itemArray is checked for null, because getCount() and toString() use it unguarded;
		// setItemArray does not repeat this check.
		this.itemArray = Preconditions.checkNotNull(itemArray);
		this.ownerId = ownerId;
		this.settings = settings;
		this.sigIndex = sigIndex;
		this.rawString = rawString;
	}

	/**
	 * Returns single item
	 * 
	 * @param index
	 * @return The item at the index, or null if there is no object at it
	 */
	public JSONObject getFeedItem(int index) {
		try {
			// An index out of range or a non-object element throws here and becomes a printed
			// stack trace plus null.
			return itemArray.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return the ownerId
	 */
	public String getOwnerId() {
		return ownerId;
	}

	/**
	 * @return the itemArray
	 */
	public JSONArray getItemArray() {
		return itemArray;
	}

	/**
	 * @return the settings
	 */
	public JSONObject getSettings() {
		return settings;
	}

	public JSONObject getDisplaySettings() {
		// optJSONObject gives null when the key is absent, but a null settings object throws
		// NullPointerException.
		return this.settings.optJSONObject(ApiResponseConstants.FeedSettings.DISPLAY);
	}

	public JSONObject getPrivacySettings() {
		return this.settings.optJSONObject(ApiResponseConstants.FeedSettings.PRIVACY);
	}

	/**
	 * @return the sigIndex
	 */
	public JSONObject getSigIndex() {
		return sigIndex;
	}

	/**
	 * @return the rawString
	 */
	public String getRawString() {
		return rawString;
	}

	/**
	 * @param ownerId the ownerId to set
	 */
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * @param itemArray the itemArray to set
	 */
	public void setItemArray(JSONArray itemArray) {
		this.itemArray = itemArray;
	}

	/**
	 * @param settings the settings to set
	 */
	public void setSettings(JSONObject settings) {
		this.settings = settings;
	}

	/**
	 * @param sigIndex the sigIndex to set
	 */
	public void setSigIndex(JSONObject sigIndex) {
		this.sigIndex = sigIndex;
	}

	/**
	 * @param rawString the rawString to set
	 */
	public void setRawString(String rawString) {
		this.rawString = rawString;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(Feed.class.getSimpleName());
		// ownerId and sigIndex may be null and are left out, while itemArray is always printed.
		if (null != ownerId) {
			sb.append(" for user ").append(ownerId);
		}
		sb.append("\nItems: ").append(itemArray.toString());
		if (null != sigIndex) {
			sb.append("\nSigIndex: ").append(sigIndex.toString());
		}
		return sb.toString();
	}

	public int getCount() {
		return this.itemArray.length();
	}

}
