/*
 * Specialises the common serializer for user profile responses. The inherited deserialize checks
 * the success flag and builds the content array, then calls this override, which takes the first
 * content entry, pulls out its six data sections and builds a UserProfile from them. Before that,
 * personalData's lookingForSet is rewritten from a JSON object into one comma-separated string.
 */
package net.obveno.api.client.serializer;

import java.util.Iterator;

import net.obveno.api.client.response.UserProfile;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VZSerializerUserProfile extends VZCommonSerializer {
    @Override
    protected VZCommonResponse createVZApiResponse(JSONObject meta, JSONArray content) throws JSONException {
        // getJSONObject throws JSONException on an empty content array or a non-object first
        // entry, which the inherited deserialize wraps as VZSerializerException.
        JSONObject jProfile = content.getJSONObject(0);
        JSONObject personalData = jProfile.optJSONObject("personalData");
        JSONObject generalData = jProfile.optJSONObject("generalData");
        JSONObject contactData = jProfile.optJSONObject("contactData");
        JSONObject accountData = jProfile.optJSONObject("accountData");
        JSONObject privacyData = jProfile.optJSONObject("privacyData");
        JSONObject imagesData = jProfile.optJSONObject("imagesData");

        // Mutates personalData in place, so the UserProfile built below receives the flattened
        // lookingForSet.
        fixLookingForSet(personalData);

        // Return the new Profile object.
        return new UserProfile(personalData, generalData, contactData, accountData, privacyData, imagesData);
    }

    /**
     * Rebuilds the lookingForSet field. <br />
     * If the field is not a JSON object (e.g. an empty array), it is replaced
     * by an empty string.
     *
     * Otherwise the values are joined into one string separated by ", ".
     *
     * @param personalData
     * @throws JSONException
     */
    private static void fixLookingForSet(JSONObject personalData) throws JSONException {
        if (personalData == null) {
            return;
        }

        String key = "lookingForSet";

        // A missing key or any non-object value, such as an empty array, is replaced by an empty
        // string.
        JSONObject jLookingFor = personalData.optJSONObject(key);
        if (jLookingFor == null) {
            personalData.put(key, "");
            return;
        }

        Iterator<?> keys = jLookingFor.keys();
        if (!keys.hasNext()) {
            personalData.put(key, "");
            return;
        }

        // Values are joined in whatever order keys() returns them, and optString converts
        // non-string values; e.g. {"a":"x","b":"y"} gives "x, y" or "y, x".
        StringBuilder sb = new StringBuilder(jLookingFor.optString(keys.next().toString(), ""));
        while (keys.hasNext()) {
            sb.append(", ").append(jLookingFor.optString(keys.next().toString(), ""));
        }
        String value = sb.toString();

        if (value == null || value.equals("")) {
            personalData.put(key, "");
        } else {
            personalData.put(key, value);
        }
    }
}
