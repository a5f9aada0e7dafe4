/*
 * Adds a display name to every object in a response's values array, stored under FULLNAME. The
 * name is built by Utils.concat from the two configured keys, with a space as separator.
 * Subclasses override addFullName, call super first, and then rewrite further fields of the same
 * item.
 */
package net.obveno.android.rpc;

import net.obveno.android.tools.Utils;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullNamePreprocessor implements ResultPreprocessor<VZCommonResponse> {

    public static final String FULLNAME = "android_fullname";

    private String keyFirstName;

    private String keyLastName;

    public FullNamePreprocessor(String keyFirstName, String keyLastName) {
        this.keyFirstName = keyFirstName;
        this.keyLastName = keyLastName;
    }

    public void preprocess(VZCommonResponse result) {
        JSONArray values = result.getValues();
        // optJSONObject returns null for entries that are not JSON objects, and addFullName leaves
        // those untouched.
        int max = values.length();

        for (int i = 0; i < max; i++) {
            addFullName(values.optJSONObject(i));
        }
    }

    protected void addFullName(JSONObject item) {
        String fullname;

        if (item == null) {
            fullname = "";
        } else {
            fullname = Utils.concat(item, ' ', keyFirstName, keyLastName);
        }

        // A null item is skipped before the put, so only real objects gain the FULLNAME key.
        if (item == null) {
            return;
        }

        try {
            item.put(FULLNAME, fullname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
