/*
 * Parses a feed response into a Feed. The response is a bare JSON object with no result/meta
 * wrapper. The Feed is built from the owner id, an item array, optional settings and sigIndex
 * objects, and the raw string itself. Parse errors are printed and rethrown as
 * VZSerializerException; this path never raises VZServerException.
 */
package net.obveno.api.client.serializer;

import net.obveno.api.client.exceptions.VZSerializerException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Feed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VZSerializerFeed implements VZSerializerInterface<Feed> {

    protected final static String KEY_OWNER_ID = "ownerId";
    protected final static String KEY_ITEMS = "items";
    protected final static String KEY_SETTINGS = "settings";
    protected final static String KEY_SIG_INDEX = "sigIndex";

    @Override
    public Feed deserialize(String resultString) throws VZSerializerException, VZServerException {
        try {
            JSONObject jo = new JSONObject(resultString);
            String ownerId = jo.optString(KEY_OWNER_ID);
            JSONArray itemArray = getItemArray(jo);
            JSONObject settings = jo.optJSONObject(KEY_SETTINGS);
            JSONObject sigIndex = jo.optJSONObject(KEY_SIG_INDEX);
            return new Feed(ownerId, itemArray, settings, sigIndex, resultString);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new VZSerializerException(e);
        }
    }

    /**
     * Without an "items" array, the whole top-level object is treated as a single item, so
     * {"ownerId":"a"} yields an array holding that same object.
     */
    private static JSONArray getItemArray(JSONObject result) throws JSONException {
        JSONArray itemArray = result.optJSONArray(KEY_ITEMS);
        if (itemArray == null) {
            itemArray = new JSONArray("[" + result.toString() + "]");
        }
        return itemArray;
    }
}
