/*
 * Adds the full name to pinboard items and, when a uniName is present, rewrites it as "(<uniName>)
 * schrieb am".
 */
package net.obveno.android.rpc;

import org.json.JSONException;
import org.json.JSONObject;

public class PinboardPreprocessor extends FullNamePreprocessor {

    public PinboardPreprocessor() {
        super("firstName", "lastName");
    }

    @Override
    protected void addFullName(JSONObject item) {
        super.addFullName(item);
        if (item == null) {
            return;
        }

        String key = "uniName";
        // The null default keeps items without uniName unchanged instead of giving them "()
        // schrieb am".
        String uni = item.optString(key, null);
        if (uni != null) {
            try {
                item.put(key, '(' + uni + ") schrieb am");
            } catch (JSONException e) {
            }
        }
    }
}
