/*
 * Builds a UserProfile from the first content element of a common response, pulling six optional
 * data sections, any of which may be null. The inherited deserialize still handles the wrapper and
 * the error case; only the final construction step is replaced. Before construction,
 * personalData's "lookingForSet" is flattened into a string.
 */
package net.obveno.api.client.serializer;

import java.util.Iterator;

import net.obveno.api.client.response.UserProfile;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VZSerializerUserProfile extends VZCommonSerializer {

    /**
     * Throws JSONException, which becomes a serializer exception upstream, if content is empty or
     * its first element is not an object.
     */
    protected VZCommonResponse createVZApiResponse(JSONObject meta, JSONArray content) throws JSONException {
        JSONObject jProfile = content.getJSONObject(0);
        JSONObject personalData = jProfile.optJSONObject("personalData");
        JSONObject generalData = jProfile.optJSONObject("generalData");
        JSONObject contactData = jProfile.optJSONObject("contactData");
        JSONObject accountData = jProfile.optJSONObject("accountData");
        JSONObject privacyData = jProfile.optJSONObject("privacyData");
        JSONObject imagesData = jProfile.optJSONObject("imagesData");
        fixLookingForSet(personalData);
        return new UserProfile(personalData, generalData, contactData, accountData, privacyData, imagesData);
    }

    /**
     * Rewrites "lookingForSet" in place as the object's values joined by ", " in its key iteration
     * order, so {"a":"x","b":"y"} can become "x, y". A missing key, a non-object value or an empty
     * object becomes "". The for loop runs at most once, because the inner while consumes every
     * key and the return exits, so the final put is reached only when there are no keys.
     */
    private static void fixLookingForSet(JSONObject personalData) throws JSONException {
        if (personalData != null) {
            String key = "lookingForSet";
            JSONObject jLookingFor = personalData.optJSONObject(key);
            if (jLookingFor == null) {
                personalData.put(key, "");
            } else {
                for (Iterator<?> keys = jLookingFor.keys(); keys.hasNext(); ) {
                    StringBuilder sb = new StringBuilder(jLookingFor.optString(keys.next().toString(), ""));
                    while (keys.hasNext()) {
                        sb.append(", ").append(jLookingFor.optString(keys.next().toString(), ""));
                    }
                    String value = sb.toString();
                    if (value == null || value.equals(""))
                        personalData.put(key, "");
                    else
                        personalData.put(key, value);
                    return;
                }
                personalData.put(key, "");
            }
        }
    }
}
