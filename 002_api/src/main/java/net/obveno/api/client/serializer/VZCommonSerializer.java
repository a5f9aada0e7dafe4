package net.obveno.api.client.serializer;

import net.obveno.api.client.exceptions.VZSerializerException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common serializer can handle all "normal" and "empty" responses.
 */
public class VZCommonSerializer implements VZSerializerInterface<VZCommonResponse> {
    protected static final String KEY_RESULT = "result";
    protected static final String KEY_META = "meta";
    protected static final String KEY_META_VERSION = "version";
    protected static final String KEY_META_NONCE = "nonce";
    protected static final String KEY_META_SUCCESS = "success";
    protected static final String KEY_META_TYPE = "type";
    protected static final String KEY_META_COUNT = "count";
    protected static final String KEY_TOTAL = "total";
    protected static final String KEY_CONTENT = "content";
    protected static final String KEY_CONTENT_MESSAGE = "message";
    protected static final String KEY_CONTENT_CODE = "code";

    @Override
    public VZCommonResponse deserialize(String string) throws VZSerializerException, VZServerException {
        try {
            JSONObject jo = new JSONObject(string);
            JSONObject result = jo.getJSONObject(KEY_RESULT);
            JSONObject meta = result.getJSONObject(KEY_META);

            // The content is read before the success flag so an error response can use its first
            // element as the error payload.
            JSONArray contentArray = getContentArray(result);
            if (!meta.getBoolean(KEY_META_SUCCESS)) {
                // An error response must carry at least one content object with "message" and
                // "code", otherwise the JSONException path is taken instead of VZServerException.
                JSONObject jException = contentArray.getJSONObject(0);
                throw new VZServerException(jException.getString(KEY_CONTENT_MESSAGE), jException.getString(KEY_CONTENT_CODE));
            } else {
                return createVZApiResponse(meta, contentArray);
            }
        } catch (JSONException e) {
            // Code should never get here, unless the API returns something
            // different than expected.
            e.printStackTrace();
            // Every JSON parsing failure, including a missing key or wrong type, is turned into
            // VZSerializerException so callers see one checked exception type.
            throw new VZSerializerException(e);
        }
    }

    /**
     * Factory method for API responses. Override this method in child classes
     * for changing the parsing behavior of the serializer.
     * 
     * @param meta
     * @param contentArray
     * @return
     * @throws JSONException
     */
    protected VZCommonResponse createVZApiResponse(JSONObject meta, JSONArray contentArray) throws JSONException {
        VZCommonResponse response = new VZCommonResponse();
        setMeta(meta, response);
        response.setValues(contentArray);
        return response;
    }

    
    /**
     * Extracts a "content" key from a result and wraps its value with an JSONArray if needed.
     * @param result {@link JSONObject} to get the content values from
     * @return A {@link JSONArray} of values.
     * @throws JSONException 
     */
    protected static JSONArray getContentArray(JSONObject result) throws JSONException {
        JSONArray contentArray = result.optJSONArray(KEY_CONTENT);
        if (contentArray == null) {
            JSONObject contentObject = result.optJSONObject(KEY_CONTENT);
            if (contentObject != null) {
                // The object is wrapped by building array text around its JSON form and parsing it
                // again.
                contentArray = new JSONArray("[" + contentObject.toString() + "]");
            } else {
                contentArray = new JSONArray();
                Object value = result.opt(KEY_CONTENT);
                // opt returns null only when the key is absent, so a response without "content" is
                // rejected here.
                if (value == null) {
                    throw new JSONException("Don't know how to handle \"" + KEY_CONTENT + "\" of: " + result);
                }
                contentArray.put(value);
            }
        }
        return contentArray;
    }

    protected static void setMeta(JSONObject meta, VZCommonResponse response) throws JSONException {
        response.setNonce(meta.getString(KEY_META_NONCE));
        response.setSuccess(meta.getBoolean(KEY_META_SUCCESS));
        response.setVersion(meta.getString(KEY_META_VERSION));
        // "count" is required, but "total" is optional and read from the meta object.
        response.setCount(meta.getInt(KEY_META_COUNT));
        // -1 doubles as the "absent" marker, so a real total of -1 is never passed to the
        // response.
        int total = meta.optInt(KEY_TOTAL, -1);
        if (total != -1) {
            response.setTotal(total);
        }
    }
}
