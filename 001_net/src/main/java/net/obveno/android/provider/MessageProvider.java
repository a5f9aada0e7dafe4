/*
 * Exposes a single SQLite table of chat messages through Android's content-provider interface,
 * addressed by a collection URI and a per-row URI with a numeric id. Each public operation first
 * classifies the URI with the shared static uriMatcher, then reads or writes through the
 * DatabaseHelper created in onCreate. Query results are registered for change notification, and
 * insert, delete and update announce changes through the ContentResolver, so open cursors can
 * refresh. A projection consisting only of _COUNT is diverted to a raw COUNT(*) query instead of
 * the normal query path.
 */
package net.obveno.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class MessageProvider extends ContentProvider {

    /**
     * Raising this number makes DatabaseHelper.onUpgrade run on existing installs, which drops and
     * recreates the table, so all stored messages are lost.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * getType returns MESSAGE_TYPE for the collection URI and MESSAGE_ITEM_TYPE for a single-row
     * URI.
     */
    public static final String MESSAGE_TYPE = "vnd.android.cursor.dir/vnd.sengaro.message";
    public static final String MESSAGE_ITEM_TYPE = "vnd.android.cursor.item/vnd.sengaro.message";

    private static final String TAG = MessageProvider.class.getSimpleName();
    private static final String DATABASE_NAME = "messages.db";
    private static final String MESSAGE_TABLE_NAME = "messages";
    /**
     * Filled in the static block below; each public column name maps to itself.
     */
    private static HashMap<String, String> messagesProjectionMap;
    private static final String AUTHORITY = "net.obveno.android.provider.messages";
    private static final String DATA_PATH = "messages";

    private static final int ALL_MESSAGES = 1;
    private static final int SINGLE_MESSAGE = 2;

    private static final UriMatcher uriMatcher;
    /**
     * Created in onCreate; query, insert, delete and update all open the database through it.
     */
    private DatabaseHelper mDbHelper;

    /**
     * Column names are the string values, not the constant names; for example READ is stored in
     * the column "unread" and FROM in "sender".
     */
    public static final class Message implements BaseColumns {
        // This is a static class.
        private Message() {}

        // Content Uri as referred to in uriMatcher.addURI(...)
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DATA_PATH);

        // The sort order for default case
        public static final String DEFAULT_SORT_ORDER = "timestamp ASC";

        public static final String CONVERSATION = "conversation";

        public static final String FROM = "sender";

        public static final String TO = "receiver";

        public static final String BODY = "body";

        public static final String TIME = "timestamp";
        
        public static final String READ = "unread";
    }

    /*
     * This makes sure, that you can call all columns with t.[coulumnName].
     */
    static {
        // With NO_MATCH, unregistered URIs match to -1, and each method's default branch then
        // throws IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, DATA_PATH, ALL_MESSAGES);
        // "#" matches only a numeric segment, so a path like messages/abc matches neither pattern
        // and is rejected.
        uriMatcher.addURI(AUTHORITY, DATA_PATH + "/#", SINGLE_MESSAGE);

        // SQLiteQueryBuilder checks requested columns against this map, so a column missing here
        // makes query throw, and a null projection returns every mapped column; a new column must
        // be added both here and in DatabaseHelper.onCreate.
        messagesProjectionMap = new HashMap<String, String>();
        messagesProjectionMap.put(Message._ID, Message._ID);
        messagesProjectionMap.put(Message.CONVERSATION, Message.CONVERSATION);
        messagesProjectionMap.put(Message.BODY, Message.BODY);
        messagesProjectionMap.put(Message.TO, Message.TO);
        messagesProjectionMap.put(Message.FROM, Message.FROM);
        messagesProjectionMap.put(Message.TIME, Message.TIME);
        messagesProjectionMap.put(Message.READ, Message.READ);
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database lazily, so the file and table are created on the
        // first getReadableDatabase or getWritableDatabase call, not here.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * This method will be treated like the standard SQLiteDatabase.query. When
     * the _COUNT-Selector is delivered with the projection argument, the result
     * will be the number of rows in the table.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // This check runs before URI matching, so a _COUNT request counts rows across the whole
        // table filtered only by selection, even for a single-message URI.
        if (projection != null && projection.length == 1
                && projection[0].equals(BaseColumns._COUNT)) {
            // Only the number of rows shall be computed
            return queryTableCount(selection, selectionArgs);
        } else {
            // other queries
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

            switch (uriMatcher.match(uri)) {
            case ALL_MESSAGES:
                /*
                 * Make shure, that the right projection-map gets used.
                 */
                qb.setTables(MESSAGE_TABLE_NAME);
                qb.setProjectionMap(messagesProjectionMap);
                break;
            case SINGLE_MESSAGE:
                qb.setTables(MESSAGE_TABLE_NAME);
                qb.setProjectionMap(messagesProjectionMap);
                // For .../messages/7 the path segments are ["messages", "7"], so index 1 is the id
                // and the builder adds "_id=7", which is ANDed with the caller's selection.
                qb.appendWhere(Message._ID + "=" + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // If no sort order is specified use the default
            String orderBy;
            // A null or empty sortOrder falls back to "timestamp ASC", oldest message first.
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = Message.DEFAULT_SORT_ORDER;
            } else {
                orderBy = sortOrder;
            }

            // Get the database and run the query
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

            // Tell the cursor what uri to watch, so it knows when its source data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case ALL_MESSAGES:
            return MESSAGE_TYPE;

        case SINGLE_MESSAGE:
            return MESSAGE_ITEM_TYPE;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Check, if it is an uri, which cn be used to insert new messages
        if (uriMatcher.match(uri) != ALL_MESSAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Working on a copy keeps the defaults below out of the caller's ContentValues; a null
        // argument still yields a full row of defaults.
        ContentValues values = (initialValues != null) ? new ContentValues(initialValues)
                : new ContentValues();

        // Make sure that the fields are all set
        Long now = Long.valueOf(System.currentTimeMillis());

        // Every column is given a value when absent: TIME the current millis, CONVERSATION and
        // READ 0, and the three text columns an empty string.
        if (!values.containsKey(Message.TIME)) {
            values.put(Message.TIME, now);
        }

        if (!values.containsKey(Message.CONVERSATION)) {
            values.put(Message.CONVERSATION, 0);
        }

        if (!values.containsKey(Message.BODY)) {
            values.put(Message.BODY, "");
        }

        if (!values.containsKey(Message.TO)) {
            values.put(Message.TO, "");
        }

        if (!values.containsKey(Message.FROM)) {
            values.put(Message.FROM, "");
        }

        if (!values.containsKey(Message.READ)) {
            values.put(Message.READ, 0);
        }

        // Get write access to the database to add a new message
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowId = db.insert(MESSAGE_TABLE_NAME, Message.BODY, values);
        if (rowId > 0) {
            Uri messageUri = ContentUris.withAppendedId(Message.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(messageUri, null);
            return messageUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case ALL_MESSAGES:
            count = db.delete(MESSAGE_TABLE_NAME, where, whereArgs);
            break;

        case SINGLE_MESSAGE:
            // With .../messages/5 and where "unread=1", the final clause is "_id=5 AND
            // (unread=1)"; the parentheses keep an OR inside where from escaping the id
            // restriction.
            String messageId = uri.getPathSegments().get(1);
            count = db
                    .delete(
                            MESSAGE_TABLE_NAME,
                            Message._ID + "=" + messageId
                                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the given URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case ALL_MESSAGES:
            count = db.update(MESSAGE_TABLE_NAME, values, where, whereArgs);
            break;

        case SINGLE_MESSAGE:
            // Builds the same "_id=<id> AND (<where>)" clause as delete, so only the addressed row
            // can be updated.
            String messageId = uri.getPathSegments().get(1);
            count = db.update(
                    MESSAGE_TABLE_NAME,
                    values,
                    Message._ID + "=" + messageId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Builds "SELECT COUNT(*) FROM messages AS _count" plus " WHERE <selection>" when selection is
     * non-empty; selectionArgs are dropped when there is no WHERE, since nothing could bind them.
     * The result is a one-row, one-column cursor.
     */
    private Cursor queryTableCount(String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String whereStatement = new String();
        String[] whereArgs = null;

        // Create the where-statement

        // Check if a where-statement is provided by the user
        if (!TextUtils.isEmpty(selection)) {
            whereStatement = " WHERE " + selection;
            whereArgs = selectionArgs;
        }

        String sqlCommand = "SELECT COUNT(*) FROM " + MESSAGE_TABLE_NAME + " AS "
                + BaseColumns._COUNT + whereStatement;

        return db.rawQuery(sqlCommand, whereArgs);
    }

    /**
     * Owns the schema: onCreate builds the table on first open, and onUpgrade replaces it whenever
     * DATABASE_VERSION grows.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is INTEGER PRIMARY KEY, so SQLite assigns it as the rowid, and that value is
            // what insert returns and appends to the message URI.
            StringBuilder builder = new StringBuilder("CREATE TABLE ").append(MESSAGE_TABLE_NAME)
                    .append(" (").append(Message._ID).append(" INTEGER PRIMARY KEY,")
                    .append(Message.CONVERSATION).append(" INTEGER,").append(Message.BODY)
                    .append(" TEXT,").append(Message.TO).append(" TEXT,").append(Message.FROM)
                    .append(" TEXT,").append(Message.TIME).append(" INTEGER,").append(Message.READ)
                    .append(" INTEGER");
            builder.append(");");

            db.execSQL(builder.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // No migration is attempted; the table is dropped and rebuilt empty by onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE_NAME);
            onCreate(db);
        }
    }
}
