/*
 * Stores friends in one SQLite table, "friends", inside content.db. The database is opened for
 * writing once in onCreate, and every operation uses that same handle. Each incoming URI resolves
 * to either the whole table or a single friend, identified by the userId in the last path segment,
 * and delete, insert and query branch on that. For a single friend, makeSelection builds a quoted
 * userId condition, and query also ANDs the caller's selection onto it. Update always throws, and
 * getType returns null.
 */
package net.obveno.android.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import net.obveno.android.tools.Utils;

/**
 * The content provider for all the VZ content on an Android device.
 * 
 * 
 * Supports deleting, inserting and querying all friends as well as single
 * friends.
 * 
 */
public class VZContentProvider extends ContentProvider {

	public static String AUTHORITY = "net.obveno.android.content";

	private static final String TAG = VZContentProvider.class.getSimpleName();

	private static final int URI_FRIENDS_ID = 1;

	private static final int URI_FRIENDS = 2;

	private static final String DB_NAME = "content.db";

	private static final int DB_VERSION = 9;

	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI(AUTHORITY, "friends/*", URI_FRIENDS_ID);
		URI_MATCHER.addURI(AUTHORITY, "friends", URI_FRIENDS);
	}

	private SQLiteDatabase db;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int affectedRows = 0;
		switch (URI_MATCHER.match(uri)) {
		case URI_FRIENDS_ID:
			// The userId taken from the path is the whole where clause here, because null is
			// passed as the extra selection, so the caller's selection is not used for
			// single-friend deletes.
			affectedRows = delete(Friends.TABLE, makeSelection(Friends.USER_ID,
					uri.getLastPathSegment(), null), selectionArgs);
			break;
		case URI_FRIENDS:
			affectedRows = delete(Friends.TABLE, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Insert not supported for URI "
					+ uri);
		}
		return affectedRows;
	}

	/**
	 * Deletes entries in the given table using the given params
	 */
	private int delete(String table, String selection, String[] selectionArgs) {
		// A where clause of "1" matches every row, so a null selection empties the table while
		// SQLiteDatabase.delete still reports how many rows it removed.
		int affected = db.delete(table, (selection == null ? "1" : selection),
				selectionArgs);
		return affected;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (URI_MATCHER.match(uri)) {
		case URI_FRIENDS_ID:
		case URI_FRIENDS:
			// Both URI forms insert into the same friends table; only the returned URI depends on
			// the URI passed in.
			return insert(Friends.TABLE, uri, values, Friends.USER_ID);
		default:
			throw new IllegalArgumentException("Insert not supported for URI "
					+ uri);
		}
	}

	/**
	 * Inserts a row into that table and returns its new URI
	 */
	private Uri insert(String table, Uri uri, ContentValues values,
			String userId) {
		// db.insert returns -1 when the row can't be written, for example when the userId primary
		// key already exists, and then null is returned. On success the userId value is appended
		// to the URI, so .../friends with userId "42" gives .../friends/42.
		long rowID = db.insert(table, null, values);
		return (rowID != -1) ? uri.buildUpon()
				.appendPath(values.getAsString(userId)).build() : null;
	}

	@Override
	public boolean onCreate() {
		// get database handler
		DatabaseHelper databaseHelper = new DatabaseHelper(getContext(),
				DB_NAME, null, DB_VERSION);
		// The first getWritableDatabase call creates or upgrades the file through DatabaseHelper,
		// and the handle is kept for the provider's lifetime.
		db = databaseHelper.getWritableDatabase();

		return (db != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		switch (URI_MATCHER.match(uri)) {
		case URI_FRIENDS_ID:
			result = db.query(Friends.TABLE, projection,
					makeSelection(Friends.USER_ID, uri.getLastPathSegment(),
							selection), selectionArgs, null, null, sortOrder);
			break;
		case URI_FRIENDS:
			result = db.query(Friends.TABLE, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;

		default:
			throw new IllegalArgumentException("Query not supported for Uri "
					+ uri);
		}
		return result;
	}

	private String makeSelection(String column, String value,
			String selection) {
		// Double quotes in the value are doubled so it stays inside the quoted literal. For
		// example, value a"b yields userId="a""b". With value 42 and selection online=1 the result
		// is userId="42" AND (online=1).
		value = value.replaceAll("\"", "\"\"");
		StringBuilder selStrBuil = new StringBuilder(column).append("=\"")
				.append(value + "\"");
		if (!Utils.isEmpty(selection)) {
			selStrBuil.append(" AND (").append(selection).append(")");
		}
		return selStrBuil.toString();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Rows can only be changed by deleting and inserting them again.
		throw new UnsupportedOperationException("Update not supported.");
	}

	/**
	 * A static class for holding the settings and column names for the
	 * friends table.
	 * 
	 * 
	 */
	public static class Friends {
		/*
		 * Everything the same so that the cursor doesn't actually have to
		 * rename the columns of the JSON.
		 */
		/** The name of the friends table in the db. */
		public static final String TABLE = "friends";

		private static final String URI_SEGMENT = "friends";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + URI_SEGMENT);

		public static final String USER_ID = "userId";

		public static final String FIRST_NAME = "firstName";

		public static final String LAST_NAME = "lastName";

		public static final String FULL_NAME = "android_fullname";

		public static final String UNI_NAME = "uniName";

		public static final String GENDER = "gender";

		public static final String ONLINE = "online";

		public static final String PLATFORM_NAME = "platformName";

		public static final String PLATFORM_ID = "platformId";

		public static final String IMAGE_URL_SMALL = "small";

		public static final String IMAGE_URL_MEDIUM = "medium";

		public static final String IMAGE_URL_BIG = "big";

		/** All friend columns */
		public static final String[] ALL_COLUMNS = { USER_ID, FIRST_NAME, LAST_NAME,
				FULL_NAME, UNI_NAME, GENDER, ONLINE, PLATFORM_NAME,
				PLATFORM_ID, IMAGE_URL_SMALL, IMAGE_URL_MEDIUM, IMAGE_URL_BIG };

		/** Same as above, but with the JSON keys */
		public static final String[] ALL_COLUMNS_JSON = { USER_ID, FIRST_NAME,
				LAST_NAME, FULL_NAME, UNI_NAME, GENDER, ONLINE, PLATFORM_NAME,
				PLATFORM_ID, "images" };
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Called when database is created for the first time
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// userId is the primary key, so a second insert with the same id fails rather than
			// replacing the row. Text columns default to the empty string and online defaults to
			// 0.
			db.execSQL("CREATE TABLE " + Friends.TABLE + " ("
					+ Friends.USER_ID + " TEXT PRIMARY KEY, "
					+ Friends.FIRST_NAME + " TEXT DEFAULT \"\","
					+ Friends.LAST_NAME + " TEXT DEFAULT \"\","
					+ Friends.FULL_NAME + " TEXT DEFAULT \"\","
					+ Friends.UNI_NAME + " TEXT DEFAULT \"\","
					+ Friends.GENDER + " TEXT DEFAULT \"\","
					+ Friends.ONLINE + " BOOLEAN DEFAULT 0,"
					+ Friends.PLATFORM_NAME + " TEXT DEFAULT \"\","
					+ Friends.PLATFORM_ID + " TEXT DEFAULT \"\","
					+ Friends.IMAGE_URL_SMALL + " TEXT DEFAULT \"\","
					+ Friends.IMAGE_URL_MEDIUM + " TEXT DEFAULT \"\","
					+ Friends.IMAGE_URL_BIG + " TEXT DEFAULT \"\"" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table together with all stored friends and then
			// recreates it empty, so raising DB_VERSION discards cached data.
			db.execSQL("DROP TABLE IF EXISTS " + Friends.TABLE);
			onCreate(db);
		}
	}
}
