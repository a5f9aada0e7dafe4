/*
 * Keeps the app's conversations in one SQLite table (_id, user, partner), reached through a single
 * content Uri that check enforces at the start of query, getType, insert and delete. A query's
 * cursor watches the request Uri for changes. Insert notifies the new row's Uri, and delete
 * notifies the request Uri. The helper only wraps the database file, which SQLiteOpenHelper opens
 * or creates on the first readable or writable access. Update always throws, so rows are only
 * added and deleted.
 */
package net.obveno.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * The chat conversations: one row per pair of the logged-in user's jid and a partner's jid.
 * Messages refer to a row through their conversation column.
 */
public class ConversationProvider extends ContentProvider {

    /**
     * Raising this makes onUpgrade drop the table, so every stored conversation is lost.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String CONVERSATION_TYPE = "vnd.android.cursor.dir/vnd.sengaro.conversation";

    private static final String TAG = ConversationProvider.class.getSimpleName();
    private static final String DATABASE_NAME = "conversations.db";
    private static final String CONVERSATION_TABLE_NAME = "conversations";
    private static final String AUTHORITY = "net.obveno.android.provider.conversations";
    private static final String DATA_PATH = "conversations";

    private DatabaseHelper mDbHelper;

    public static final class Conversation implements BaseColumns {
        // This is a static class.
        private Conversation() {}

        /**
         * check compares against this exact Uri, so a row Uri such as ".../conversations/5"
         * returned by insert is rejected by query and delete; callers pass this Uri with a
         * selection on _ID instead.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DATA_PATH);

        /** jid of the logged-in user */
        public static final String USER = "user";

        /** jid of the chat partner */
        public static final String PARTNER = "partner";
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper does no disk work, so onCreate stays cheap; the database opens
        // on first use in query, insert or delete.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        // No group-by or having; the caller's projection, selection and sort order go straight to
        // SQLite.
        Cursor c = mDbHelper.getReadableDatabase().query(CONVERSATION_TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        check(uri);
        return CONVERSATION_TYPE;
    }

    /**
     * Returns the new row's Uri, whose last segment is its id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        // PARTNER is the null-column hack: an empty ContentValues still inserts a row, with
        // partner NULL.
        long rowId = mDbHelper.getWritableDatabase().insert(CONVERSATION_TABLE_NAME, Conversation.PARTNER, values);
        // SQLiteDatabase.insert returns -1 on failure, which falls through to the SQLException;
        // _ID aliases the rowid, so a stored row's id starts at 1.
        if (rowId > 0) {
            Uri conversationUri = ContentUris.withAppendedId(Conversation.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(conversationUri, null);
            return conversationUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        check(uri);
        int count = mDbHelper.getWritableDatabase().delete(CONVERSATION_TABLE_NAME, where, whereArgs);
        // Notifies even when no row matched, so observers requery after every delete call.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Conversations are only added and removed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        throw new UnsupportedOperationException("Conversations are not updated: " + uri);
    }

    private static void check(Uri uri) {
        if (!Conversation.CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No UNIQUE constraint on user and partner, so inserting the same pair twice gives two
            // rows with different ids.
            db.execSQL("CREATE TABLE " + CONVERSATION_TABLE_NAME + " (" + Conversation._ID + " INTEGER PRIMARY KEY,"
                    + Conversation.USER + " TEXT," + Conversation.PARTNER + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + CONVERSATION_TABLE_NAME);
            // Recreates the table empty after the drop, giving the current schema.
            onCreate(db);
        }
    }
}
