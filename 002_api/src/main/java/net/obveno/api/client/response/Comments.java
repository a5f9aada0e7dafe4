package net.obveno.api.client.response;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that can hold an entire collection of multiple comments belonging to many different FeedItems.
 * They are accessed using an item ID.
 * <br>
 * The Comments-class does not implement the Map-interface.
 */
public class Comments {

	/**
	 * JSONObject with exactly one level-deep nesting, having for each item ID its comments as JSONObjects
	 */
	JSONObject comments;

	/**
	 * Constructs a new Comments-object from the provided JSONObject
	 * @param comments The JSONObject which will be stored inside this object
	 */
	public Comments(JSONObject comments) {
		// The object is stored as given, so later changes to it through the caller or
		// getComments() show up here.
		this.comments = comments;
	}

	/**
	 * Gets the internal JSONObject
	 * @return The internal comments object
	 */
	public JSONObject getComments() {
		return comments;
	}

	/**
	 * Gets the values nested at a certain item id
	 * 
	 * @param itemID ID of the parent item
     * @return The JSONObject stored at the item ID, or null if there is none
	 */
	public JSONObject getComment(String itemID) {
		try {
			// A missing or non-object entry makes getJSONObject throw, which is turned into a
			// printed stack trace and a null result.
			return comments.getJSONObject(itemID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// only normal if nonexisting itemId is given
		return null;
	}

	/**
	 * Sets the internal JSONObject comments
	 * @param comments The JSONObject which will be stored inside this object
	 */
	public void setComments(JSONObject comments) {
		this.comments = comments;
	}

	/**
	 * Returns the amount of different itemIds that have associated comment objects
	 * @return The amount of comments
	 */
	public int getCount() {
		// Counts item IDs, not individual comments; an item with several comments counts once.
		return this.comments.length();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			// keys() returns a raw iterator, so each key is cast to String.
			Iterator<?> itemKeys = comments.keys();
			while (itemKeys.hasNext()) {

				String itemID = (String) itemKeys.next();			
				// A null result from getComment would throw NullPointerException here, which the
				// JSONException handler does not catch.
				JSONArray nestedComments = getComment(itemID).getJSONArray("comments");

				if (0 == nestedComments.length()) {
					sb.append("\nNo comments for ").append(itemID).append(".");
				} else {
					sb.append("\n").append(nestedComments.length()).append(" comment(s) for ").append(itemID).append(":");
					for (int i = 0; i < nestedComments.length(); i++) {
						JSONObject nestedComment = nestedComments.getJSONObject(i);
						sb.append("\nComment from ").append(nestedComment.getString("authorName")).append(":\n\t").append(nestedComment.getString("commentText"));
					}
				}
			}
		} catch (JSONException e) {
			// A JSON error stops the loop, so the text built so far is returned instead of
			// nothing.
			e.printStackTrace();
		}

		return sb.toString();
	}

}
