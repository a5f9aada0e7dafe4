package net.obveno.android.contentproviders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import net.obveno.android.contentproviders.VZContentProvider.Friends;
import net.obveno.android.tools.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface to the VZContentProvider's friends table.
 * 
 * 
 * Offers methods to get all friends and delete/insert all.
 * 
 */
public class FriendsDAO {

	private static final String TAG = FriendsDAO.class.getSimpleName();

	private Context context;

	public FriendsDAO(Context context) {
		this.context = context;
	}

	/**
	 * Looks up all friends in the database and turns them into a JSONArray.
	 * 
	 * @return A JSONArray with all the friends in it
	 */
	public JSONArray getAll() {
		// get all friends in the list
		String[] columns = Friends.ALL_COLUMNS;
		Cursor cur = context.getContentResolver().query(Friends.CONTENT_URI,
				columns, null, null, null);
		// A null cursor counts as zero friends, so an empty array is returned.
		int numFriends = (cur == null) ? 0 : cur.getCount();
		JSONArray result = new JSONArray();

		if (numFriends > 0) {
			// prepare column indices, so we only calculate them once
			int numColumns = columns.length;
			// Indices follow ALL_COLUMNS order; toFriend pairs keys[i] with colIndices[i], so both
			// arrays must come from the same column list.
			int[] colIndices = new int[numColumns];
			for (int c = 0; c < numColumns; c++) {
				colIndices[c] = cur.getColumnIndex(columns[c]);
			}
			
			// iterate over cursor
			for (int n = 0; n < numFriends; n++) {
				cur.moveToPosition(n);

				try {
					result.put(toFriend(cur, Friends.ALL_COLUMNS, colIndices));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// close cursor and return result set
		if (cur != null) {
			// Closed only after every row is read; the JSON holds copied strings, not cursor
			// references.
			cur.close();
		}
		return result;
	}

	/**
	 * Truncates the friends table
	 */
	public void deleteAll() {
		context.getContentResolver().delete(Friends.CONTENT_URI, null, null);
	}

	/**
	 * Inserts all the friends from the array into the friends table.
	 * 
	 * @param friends
	 *            a JSONArray with JSONObjects in it. Keys are of the format that
	 *            ObveNo uses, values are strings or JSONObjects accordingly
	 */
	public void insert(JSONArray friends) {
		if (friends == null) {
			// A null array inserts nothing, as an empty array would.
			friends = new JSONArray();
		}

		int length = friends.length();
		ContentValues[] friendValues = new ContentValues[length];
		JSONObject friend;

		for (int i = 0; i < length; i++) {
			// A non-object element gives null, and toContentValues then fails on it.
			friend = friends.optJSONObject(i);
			friendValues[i] = toContentValues(friend);
		}

		context.getContentResolver().bulkInsert(Friends.CONTENT_URI,
				friendValues);
	}

	/**
	 * Converts a JSONObject to ContentValues. Copies every key of
	 * ALL_COLUMNS_JSON that the object has; the images are split into the
	 * small, medium and big image url columns.
	 * 
	 * @param friend
	 *            A JSONObject with (non-)JSONObjects in it
	 * @return A ContentValues object containing the JSONObjects' chosen fields
	 */
	public ContentValues toContentValues(JSONObject friend) {
		String[] keys = Friends.ALL_COLUMNS_JSON;
		int length = keys.length;
		String key;

		Context c = context;
		ContentValues result = new ContentValues();

		for (int i = 0; i < length; i++) {
			key = keys[i];
			// check if JSONObject has actually that key
			
			if (friend.has(key)) {
				// The single "images" key fills three columns: small, medium and big.
				if (key.equals("images")) {
					
					result.put(Friends.IMAGE_URL_SMALL,
							Utils.getImageUrl(c, friend, key, "small"));
					result.put(Friends.IMAGE_URL_MEDIUM,
							Utils.getImageUrl(c, friend, key, "medium"));
					result.put(Friends.IMAGE_URL_BIG,
							Utils.getImageUrl(c, friend, key, "big"));
				} else {
					result.put(key, friend.optString(key));
				}
			} else {
				// A missing key is only logged; the column then takes its table default in the
				// insert.
				Log.w(TAG, "Friend has no key \"" + key + "\": "
						+ friend.toString());
			}
		}

		return result;
	}

	/**
	 * Converts a Cursor to JSONObject. Gets all named columns and puts them in
	 * a JSONObject, except for the image urls, which get splattered into a
	 * JSONObject themselves.
	 * 
	 * @param friend
	 *            The Cursor, pointing to the desired row
	 * @return The JSONObject containing the given keys and their values
	 * @throws JSONException
	 */
	public JSONObject toFriend(Cursor friend, String[] keys, int[] colIndices)
			throws JSONException {
		// prepare the friend JSONObject
		JSONObject result = new JSONObject();
		int length = keys.length;

		// put all normal columns in
		for (int i = 0; i < length; i++) {
			// Every column is read as a string, so "online" comes back as text, not a boolean.
			result.put(keys[i], friend.getString(colIndices[i]));
		}

		// and the images
		JSONObject images = new JSONObject();
		// The image columns are also in ALL_COLUMNS, so they appear both at top level and inside
		// "images".
		images.put("small",
				friend.getString(friend.getColumnIndex(Friends.IMAGE_URL_SMALL)));
		images.put("medium",
				friend.getString(friend.getColumnIndex(Friends.IMAGE_URL_MEDIUM)));
		images.put("big",
				friend.getString(friend.getColumnIndex(Friends.IMAGE_URL_BIG)));
		result.put("images", images);

		return result;
	}
}
