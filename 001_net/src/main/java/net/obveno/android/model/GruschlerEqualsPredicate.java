package net.obveno.android.model;

import org.json.JSONObject;

/**
 * Compares two gruschler JSON objects. A gruschler-JSON object is assumed which
 * has a field "userId".
 */
public class GruschlerEqualsPredicate implements Predicate<JSONObject> {

	private String targetID;

	public GruschlerEqualsPredicate(JSONObject gruschler) {
		// A null gruschler leaves targetID null, so test() never matches; a missing "userId"
		// yields "" and matches only objects that also lack it.
		targetID = gruschler == null ? null : gruschler.optString("userId");
	}

	public boolean test(JSONObject jsonObject) {
		String id = jsonObject.optString("userId", "");
		return id.equals(targetID);
	}
}
