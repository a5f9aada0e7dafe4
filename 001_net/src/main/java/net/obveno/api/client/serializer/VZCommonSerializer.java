/*
 * Turns an API response string into a VZCommonResponse. deserialize parses the outer object and
 * takes its "result" object, then splits that into "meta" and a content array. It then either
 * throws the server's error or hands both parts to createVZApiResponse. Subclasses override
 * createVZApiResponse to build other response types from the same meta and content, and they share
 * the static helpers getContentArray and setMeta. Any missing required key raises a JSONException,
 * which deserialize wraps in VZSerializerException.
 */
package net.obveno.api.client.serializer;

import net.obveno.api.client.exceptions.VZSerializerException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VZCommonSerializer implements VZSerializerInterface<VZCommonResponse> {

    protected final static String KEY_RESULT = "result";
    protected final static String KEY_META = "meta";
    protected final static String KEY_META_COUNT = "count";
    protected final static String KEY_META_TYPE = "type";
    protected final static String KEY_META_NONCE = "nonce";
    protected final static String KEY_META_SUCCESS = "success";
    protected final static String KEY_META_VERSION = "version";
    protected final static String KEY_CONTENT = "content";
    protected final static String KEY_CONTENT_CODE = "code";
    protected final static String KEY_CONTENT_MESSAGE = "message";
    protected final static String KEY_TOTAL = "total";

    @Override
    public VZCommonResponse deserialize(String string) throws VZSerializerException, VZServerException {
        try {
            JSONObject result = new JSONObject(string).getJSONObject(KEY_RESULT);
            JSONObject meta = result.getJSONObject(KEY_META);
            JSONArray contentArray = getContentArray(result);
            // When success is false, the first content element must carry "message" and "code". If
            // content is empty or either key is absent, getJSONObject or getString throws
            // JSONException, so the caller gets a VZSerializerException instead of a
            // VZServerException.
            if (!meta.getBoolean(KEY_META_SUCCESS)) {
                JSONObject jException = contentArray.getJSONObject(0);
                throw new VZServerException(jException.getString(KEY_CONTENT_MESSAGE), jException.getString(KEY_CONTENT_CODE));
            }
            return createVZApiResponse(meta, contentArray);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new VZSerializerException(e);
        }

    }

    protected VZCommonResponse createVZApiResponse(JSONObject meta, JSONArray contentArray) throws JSONException {
        VZCommonResponse response = new VZCommonResponse();
        setMeta(meta, response);
        response.setValues(contentArray);
        return response;
    }

    /**
     * Normalises "content" to an array. An array is returned as is, and an object becomes a
     * one-element array by reparsing its text. Any other value, such as a string or number, is
     * wrapped alone, so content 5 gives [5]. Only a missing key throws.
     */
    protected static JSONArray getContentArray(JSONObject result) throws JSONException {
        JSONArray contentArray = result.optJSONArray(KEY_CONTENT);
        if (contentArray == null) {
            JSONObject contentObject = result.optJSONObject(KEY_CONTENT);
            if (contentObject != null) {
                contentArray = new JSONArray("[" + contentObject.toString() + "]");
            } else {
                contentArray = new JSONArray();
                Object value = result.opt(KEY_CONTENT);
                if (value == null) {
                    throw new JSONException("Don't know how to handle \"" + KEY_CONTENT + "\" of: " + result);
                } else {
                    contentArray.put(value);
                }
            }
        }
        return contentArray;
    }

    protected static void setMeta(JSONObject meta, VZCommonResponse response) throws JSONException {
        response.setNonce(meta.getString(KEY_META_NONCE));
        response.setSuccess(meta.getBoolean(KEY_META_SUCCESS));
        response.setVersion(meta.getString(KEY_META_VERSION));
        response.setCount(meta.getInt(KEY_META_COUNT));
        // The total is optional, and -1 marks it as absent or non-numeric, so the response total
        // is left unset in that case. A real total of -1 is skipped the same way.
        int total = meta.optInt(KEY_TOTAL, -1);
        if (total != -1)
            response.setTotal(total);
    }
}
