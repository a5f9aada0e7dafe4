/*
 * Wraps a JSON object whose keys each name a commented item and renders its comments as readable
 * text. getCount counts items, not comments, and toString walks every key through getComment,
 * listing each comment's author and text.
 */
package net.obveno.api.client.response;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments {
	JSONObject comments;

	public Comments(JSONObject comments) {
		this.comments = comments;
	}

	public JSONObject getComments() {
		return comments;
	}

	public void setComments(JSONObject comments) {
		this.comments = comments;
	}

	public int getCount() {
		return comments.length();
	}
	
	public JSONObject getComment(String key) {
		JSONObject comment = null;
		try {
			// A missing key or a non-object value prints the error and yields null instead of
			// throwing.
			comment = comments.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return comment; 
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
	
		try {
			@SuppressWarnings("unchecked")
			Iterator<String> iter = comments.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject comment = getComment(key);
				JSONArray commentItems = comment
						.getJSONArray(ApiResponseConstants.CommentItem.COMMENTS);
				
				// An item with an empty comment array gets a one-line note, and the loop moves on.
				if (commentItems.length() == 0) {
					sb.append("\nNo comments for ").append(key).append(".");
					continue;
				}
				
				sb.append("\n").append(commentItems.length()).append(" comment(s) for ").append(key).append(":");
	
				for (int i = 0; i < commentItems.length(); i++) {
					JSONObject commentItem = commentItems.getJSONObject(i);
					sb.append("\nComment from ")
							.append(commentItem
									.getString(ApiResponseConstants.CommentItemData.AUTHOR_NAME))
							.append(":\n\t")
							.append(commentItem
									.getString(ApiResponseConstants.CommentItemData.COMMENT_TEXT));
				}
			}
		} catch (JSONException e) {
			// A key missing from any entry stops the whole listing here, and the text built so far
			// is returned.
			e.printStackTrace();
		}
		return sb.toString();
	}
	
}
