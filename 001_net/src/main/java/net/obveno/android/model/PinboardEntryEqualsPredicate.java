/*
 * Matches pinboard entry JSON whose commentId equals the given id; an entry without commentId
 * reads as -1.
 */
package net.obveno.android.model;

import org.json.JSONObject;

public class PinboardEntryEqualsPredicate implements Predicate<JSONObject> {

	private int entryID;

	public PinboardEntryEqualsPredicate(int entryID) {
		this.entryID = entryID;
	}

	public boolean test(JSONObject jsonObject) {
		int id = jsonObject.optInt("commentId", -1);
		return id == entryID;
	}
}
