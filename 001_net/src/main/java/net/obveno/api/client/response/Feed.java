/*
 * Holds one feed response: the item array, the owner id, a settings object, a sigIndex object and
 * the raw response text, as the caller passes them in. Items are fetched by position, settings are
 * split into display and privacy parts by key, and toString prints the owner, the items and the
 * sigIndex.
 */
package net.obveno.api.client.response;

import com.google.gdata.util.common.base.Preconditions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Feed response containing feed items.
 */
public class Feed {
	
	String ownerId;
	JSONArray itemArray;
	JSONObject settings;
	JSONObject sigIndex;
	private String rawString;
	
	public Feed(String ownerId, JSONArray itemArray, JSONObject settings, JSONObject sigIndex, String rawString) {
		// Only the item array is checked for null; the other arguments may be null, and toString
		// skips a null owner or sigIndex.
		this.itemArray = Preconditions.checkNotNull(itemArray);
		this.ownerId = ownerId;
		this.settings = settings;
		this.sigIndex = sigIndex;
		this.rawString = rawString;
	}

	public JSONObject getFeedItem(int index) {
		JSONObject item = null;
		try {
			// An index outside the array prints the error and yields null instead of throwing.
			item = itemArray.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
		
	}

	public String getOwnerId() {
		return ownerId;
	}

	public JSONArray getItemArray() {
		return itemArray;
	}

	public JSONObject getSettings() {
		return settings;
	}
	
	public  JSONObject getDisplaySettings() {
		// optJSONObject gives null when the display key is absent or not an object.
		return settings.optJSONObject(ApiResponseConstants.FeedSettings.DISPLAY);
	}

	public  JSONObject getPrivacySettings() {
		return settings.optJSONObject(ApiResponseConstants.FeedSettings.PRIVACY);
	}

	public JSONObject getSigIndex() {
		return sigIndex;
	}

	public String getRawString() {
		return rawString;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setItemArray(JSONArray itemArray) {
		this.itemArray = itemArray;
	}

	public void setSettings(JSONObject settings) {
		this.settings = settings;
	}

	public void setSigIndex(JSONObject sigIndex) {
		this.sigIndex = sigIndex;
	}
	
	public void setRawString(String rawString) {
		this.rawString = rawString;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(Feed.class.getSimpleName());
		
		if (ownerId != null) {
			sb.append(" for user ").append(ownerId);
		}
		
		sb.append("\nItems: ").append(itemArray.toString());
		
		if (sigIndex != null) {
			sb.append("\nSigIndex: ").append(sigIndex.toString());
		}
		
		return sb.toString();
				
	}

	public int getCount() {
		return itemArray.length();
	}
}
