package net.obveno.android.model;

import org.json.JSONObject;

/**
 * Compares two message JSON objects. A message-JSON object is assumed which has
 * a field "messageId".
 */
public class MessageEqualsPredicate implements Predicate<JSONObject> {

	private String targetID;

	public MessageEqualsPredicate(JSONObject message) {
		// A null message leaves targetID null, so test() never matches; a missing "messageId"
		// yields "" and matches only objects that also lack it.
		targetID = message == null ? null : message.optString("messageId");
	}

	public boolean test(JSONObject jsonObject) {
		String id = jsonObject.optString("messageId", "");
		return id.equals(targetID);
	}
}
