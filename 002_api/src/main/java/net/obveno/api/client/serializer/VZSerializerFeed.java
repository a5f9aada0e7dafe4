/*
 * Builds a Feed from a JSON response string by reading an optional ownerId, settings and sigIndex
 * from the top-level object plus an item list, and passing them together with the raw string to
 * the Feed constructor. Any JSONException is printed and rethrown as VZSerializerException.
 */
package net.obveno.api.client.serializer;

import net.obveno.api.client.exceptions.VZSerializerException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Feed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VZSerializerFeed implements VZSerializerInterface<Feed> {

    protected static final String KEY_OWNER_ID = "ownerId";
    protected static final String KEY_ITEMS = "items";
    protected static final String KEY_SETTINGS = "settings";
    protected static final String KEY_SIG_INDEX = "sigIndex";
    
    @Override
    public Feed deserialize(String string) throws VZSerializerException, VZServerException {
        try {
            JSONObject jo = new JSONObject(string);
            
            // optString yields an empty string, not null, when ownerId is absent, while the two
            // optJSONObject calls below yield null for missing or non-object values.
            String ownerId = jo.optString(KEY_OWNER_ID);
            JSONArray itemArray = getItemArray(jo);
            JSONObject settings = jo.optJSONObject(KEY_SETTINGS);
            JSONObject sigIndex = jo.optJSONObject(KEY_SIG_INDEX);
            return new Feed(ownerId, itemArray, settings, sigIndex, string);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new VZSerializerException(e);
        }
    }
    
    /**
     * A response without an items array is treated as one item by wrapping the whole top-level
     * object, ownerId and settings included; e.g. {"x":1} becomes [{"x":1}].
     */
    private static JSONArray getItemArray(JSONObject result) throws JSONException {
        JSONArray itemArray = result.optJSONArray(KEY_ITEMS);
        if (itemArray == null) {
            itemArray = new JSONArray("[" + result.toString() + "]");
        }
        return itemArray;
    }

}
