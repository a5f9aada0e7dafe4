package net.obveno.android.chat;

import android.database.Cursor;

/**
 * Cursor class to get access
 * to all messages from a certain conversation.
 * 
 */
public class ChatMessageCursor {
	
	private Cursor cursor;
	private int idxFrom;
	private int idxTo;
	private int idxBody;
	private int idxTimestamp;
	
	/**
	 * Generates a new chat message cursor from a database cursor.
	 * The original cursor will be moved to the first position,
	 * when handed in to this method. Be careful not to navigate
	 * within this cursor directly, to prevent errors.
	 * Use the provided methods of this class instead.
	 */
	public ChatMessageCursor(Cursor cursor)
	{
		this.cursor = cursor;
		this.cursor.moveToFirst();
		// Missing columns are stored as -1 and are reported only when the matching getter is used,
		// not here.
		idxFrom = cursor.getColumnIndex("sender");
		idxTo = cursor.getColumnIndex("receiver");
		idxBody = cursor.getColumnIndex("body");
		idxTimestamp = cursor.getColumnIndex("timestamp");
	}
	
	/**
	 * Closes the cursor.
	 */
	public void close()
	{
		cursor.close();
		return;
	}
	
	public int getCount()
	{
		return cursor.getCount();
	}
	
	/**
	 * Moves this cursor to the next entry and returns false
	 * if there is not another entry.
	 */
	public boolean next()
	{
		return cursor.moveToNext();
	}
	
	public String getFrom()
	{
		if(idxFrom == -1)
			throw new IllegalStateException("No column sender in DB.");
		return cursor.getString(idxFrom);
	}
	
	public String getTo()
	{
		if(idxTo == -1)
			throw new IllegalStateException("No column receiver in DB.");
		return cursor.getString(idxTo);
	}
	
	public String getBody()
	{
		if(idxBody == -1)
			throw new IllegalStateException("No column body in DB.");
		return cursor.getString(idxBody);
	}
	
	public long getTimestamp()
	{
		if(idxTimestamp == -1)
			throw new IllegalStateException("No column timestamp in DB.");
		return cursor.getLong(idxTimestamp);
	}
}
