package net.obveno.android.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import net.obveno.android.model.Pair;
import net.obveno.android.provider.ConversationProvider;
import net.obveno.android.provider.MessageProvider;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * High level component to handle ongoing chat communication.
 * Handles sending and receiving messages and everything related.
 * ChatIO persists a message conversation for one certain network.
 * 
 */
public class ChatIO implements PacketListener, ChatListener{
	
	@SuppressWarnings("unused")
	private static final String TAG = ChatIO.class.getSimpleName();
	private XMPPConnection connection;
	private Context context;
	
	private ArrayList<ChatListener> listeners;
	private Handler handler = new Handler();
	
	/**
	 * Constructor. Should not be called directly,
	 * use {@link ChatManager} to receive an instance.
	 */
	ChatIO(Context context, XMPPConnection connection)
	{
		this.connection = connection;
		this.context = context;
		listeners = new ArrayList<ChatListener>();
		// This instance is always the first listener, so its own persistence and sending run
		// before any other listener that was added later.
		addIOListener(this);
	}
	
	public String getMyJid()
	{
		Pair<String,String> credentials = new Settings(context).getChatCredentials();
		return (credentials != null) ? credentials.getValue1() : "";
	}
	
	/**
	 * Add a chat listener to this ChatIO instance.
	 */
	public void addIOListener(ChatListener listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * Remove a chat listener from this ChatIO instance.
	 * If the specified listener is not associated with this ChatIO instance, nothing happens.
	 */
	public void removeIOListener(ChatListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Register this IO class as a listener for incoming messages.
	 */
	public void registerPacketListener()
	{
		// Removing first keeps the listener from being registered twice when this is called again
		// after a reconnect, which would deliver and store each message twice.
		connection.removePacketListener(this);
		connection.addPacketListener(this, new PacketTypeFilter(Message.class));
		return;
	}
	
	/**
	 * Send a message to another user.
	 */
	public void sendMessage(ChatMessage message)
	{
		if(message.getBody().length() > 0)
		{
			fireOutgoingMessage(message);
		}
	}

	/**
	 * Processes incoming messages and wraps them in a chat message.
	 */
	@Override
	public void processPacket(final Packet packet) {
		if(packet instanceof org.jivesoftware.smack.packet.Message)
		{
			org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message) packet;
			// Packets without a body, such as typing notifications, or without a sender are
			// dropped and never stored.
			if(!Utils.isEmpty(msg.getBody()) && !Utils.isEmpty(msg.getFrom())
					&& (msg.getType() == Message.Type.chat || msg.getType() == Message.Type.normal))
			{
				// The time of receipt is used, not any timestamp carried in the packet. Only chat
				// and normal types reach here, as other types make the ChatMessage constructor throw.
				ChatMessage message = new ChatMessage(msg, System.currentTimeMillis());
				fireIncomingMessage(message);
			}
		}
		return;
	}
	
	/**
	 * Fires the incoming message event, so all listeners are informed about the event.
	 */
	private void fireIncomingMessage(final ChatMessage message)
	{
		// The size is read once and each dispatch is posted to the handler, so every listener is
		// called on the handler's thread. A listener added during the loop is not notified of this
		// message.
		int size = listeners.size();
		for(int n = 0; n < size; n++)
		{
			final ChatListener currentListener = listeners.get(n);
			handler.post(new Runnable() {
				public void run() {
					if(currentListener != null)
						currentListener.onIncomingMessage(message);
				}
			});
		}
		return;
	}
	
	/**
	 * Fires the outgoing message event, so all listeners are informed about the event.
	 */
	private void fireOutgoingMessage(final ChatMessage message)
	{
		int size = listeners.size();
		for(int n = 0; n < size; n++)
		{
			final ChatListener currentListener = listeners.get(n);
			handler.post(new Runnable() {
				public void run() {
					if(currentListener != null)
						currentListener.onOutgoingMessage(message);
				}
			});
		}
		return;
	}
	
	/**
	 * Fires the unread messages changed event, so all listeners are informed about the event.
	 * @param jid the jid whose unread messages changed
	 * @param count the new number of unread messages
	 */
	private void fireUnreadMessagesChanged(final String jid, final int count)
	{
		int size = listeners.size();
		for(int n = 0; n < size; n++)
		{
			final ChatListener currentListener = listeners.get(n);
			handler.post(new Runnable() {
				public void run() {
					if(currentListener != null)
						currentListener.onUnreadMessagesChanged(jid, count);
				}
			});
		}
		return;
	}

	/**
	 * Runs on the handler's thread like every other listener, since this instance added itself
	 * first in the constructor. The message is stored before counting so the new message is
	 * included in the count sent to listeners.
	 */
	@Override
	public void onIncomingMessage(ChatMessage message) {
		writeMessageToDb(message, true);
		int count = getUnreadMessages(message.getFrom());
		fireUnreadMessagesChanged(message.getFrom(), count);
		return;
	}

	@Override
	public void onOutgoingMessage(ChatMessage message) {
		// The packet is sent before the message is stored, so an exception from sendPacket stops
		// the message from being written to the database.
		org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message();
		packet.setType(Message.Type.chat);
		packet.setBody(message.getBody());
		packet.setTo(message.getTo());		
		connection.sendPacket(packet);
		writeMessageToDb(message, false);
		return;
	}
	
	/**
	 * ChatIO is itself the source of this event, so it has nothing to do on receiving it.
	 */
	public void onUnreadMessagesChanged(String jid, int count) {		
	}
	
	/**
	 * Returns the amount of unread messages from a certain jid.
	 * To get the number of all unread messages, use {@link #getUnreadMessages()}.
	 */
	public int getUnreadMessages(String jid)
	{
		// The flag is inverted: unread = 0 marks an unread message and unread = 1 a read one,
		// matching getContentValuesFromMessage and resetUnreadMessages.
		int count = 0;
		if(!Utils.isEmpty(jid))
		{
			ContentResolver resolver = context.getContentResolver();
			String[] projection = {"_id"};
			StringBuilder selection = new StringBuilder();
			selection.append("unread").append(" = ").append("0")
				.append(" AND ")
				.append("conversation").append(" = ").append(getConversationId(jid, false));
			Cursor cursor = resolver.query(MessageProvider.Message.CONTENT_URI, projection, selection.toString(), null, null);
				count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	/**
	 * Returns the amount of all unread messages.
	 * To get the number of unread messages for a single jid, use {@link #getUnreadMessages(String)}.
	 */
	public int getUnreadMessages()
	{
		ContentResolver resolver = context.getContentResolver();
		String[] projection = {"_id"};
		String selection = "user = ?";
		String[] selectionArgs = {getMyJid()};
		Cursor cursor = resolver.query(ConversationProvider.Conversation.CONTENT_URI, projection, selection, selectionArgs, null);
		int idxId = cursor.getColumnIndex("_id");
		if(idxId == -1)
			throw new IllegalStateException("No column _id in DB.");
		StringBuilder where = new StringBuilder();
		int count = cursor.moveToFirst() ? cursor.getCount() : 0;
		where.append("(");
		for(int i = 0; i < count; i++)
		{
			where.append("conversation").append(" = ").append(cursor.getInt(idxId));
			if(!cursor.isLast())
				where.append(" OR ");
			cursor.moveToNext();
		}
		where.append(") AND ")
			.append("unread").append(" = 0");
		cursor.close();
		// With no conversations the clause would read "() AND unread = 0", so the second query is
		// only run when at least one id was added.
		if(count > 0)
		{
			cursor = resolver.query(MessageProvider.Message.CONTENT_URI, projection, where.toString(), null, null);
			count = cursor.getCount();
			cursor.close();
		}
		else
			count = 0;
		return count;
	}
	
	/**
	 * Marks all messages of a conversation with the specified jid as read (i.e. set unread flag to 1).
	 */
	public void resetUnreadMessages(String jid)
	{
		if(jid != null)
		{
			ContentResolver resolver = context.getContentResolver();
			String where = "conversation = " + getConversationId(jid, false);
			
			ContentValues values = new ContentValues();
			// A value of 1 means read. Listeners are notified only when at least one row actually
			// changed.
			values.put("unread", 1);
			int changedRows = resolver.update(MessageProvider.Message.CONTENT_URI, values, where, null);
			if(changedRows > 0)
				fireUnreadMessagesChanged(jid, 0);
		}
		return;
	}
	
	/**
	 * Returns a list of all jids, known by this ChatIO.
	 * This list contains all jids of users, you have a conversation with.
	 */
	public List<String> getUsersWithHistory()
	{
		ContentResolver resolver = context.getContentResolver();
		String projection[] = {"partner"};
		String selection = "user = ?";
		String[] selectionArgs = {getMyJid()};
		String sortOrder = "partner ASC";
		Cursor cursor = resolver.query(ConversationProvider.Conversation.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		cursor.moveToFirst();
		
		int idxPartner = cursor.getColumnIndex("partner");
		if(idxPartner == -1)
			throw new IllegalStateException("No column partner in DB.");
		ArrayList<String> jids = new ArrayList<String>();
		
		int count = cursor.getCount();
		for(int i = 0; i < count; i++)
		{
			jids.add(cursor.getString(idxPartner));
			cursor.moveToNext();
		}
		
		cursor.close();
		return jids;
	}
	
	/**
	 * Returns a cursor with all sent and received messages for a certain jid.
	 */
	public ChatMessageCursor getHistory(String jid, boolean resetUnreadMessages)
	{
		if(resetUnreadMessages)
			resetUnreadMessages(jid);
		ContentResolver resolver = context.getContentResolver();
		String where = "conversation = " + getConversationId(jid, false);
		
		Cursor cursor = resolver.query(MessageProvider.Message.CONTENT_URI, null, where, null, "timestamp ASC");
		return new ChatMessageCursor(cursor);
	}
	
	/**
	 * Removes all read messages from the database, and deletes all conversations without messages.
	 */
	public void cleanupDB()
	{
		ContentResolver resolver = context.getContentResolver();
		// Read messages are deleted first, so conversations that held only read messages become
		// empty and are removed in the loop below.
		removeReadMessagesFromDb(resolver);
		
		String[] projection = {"_id"};
		Cursor cursor = resolver.query(ConversationProvider.Conversation.CONTENT_URI, projection, null, null, null);
		int idxId = cursor.getColumnIndex("_id");
		cursor.moveToFirst();
		int size = cursor.getCount();
		for(int i=0; i<size; i++)
		{
			int id = cursor.getInt(idxId);
			String[] projection2 = {"_id"};
			String selection = "conversation = " + id;
			Cursor cursor2 = resolver.query(MessageProvider.Message.CONTENT_URI, projection2, selection, null, null);
			if(cursor2.getCount() == 0)
				resolver.delete(ConversationProvider.Conversation.CONTENT_URI, "_id = " + id, null);
			cursor2.close();
			cursor.moveToNext();
		}
		cursor.close();
		
		return;
	}
	
	/**
	 * Removes all messages from the database, marked as read.
	 * @param resolver the content resolver to use
	 */
	private void removeReadMessagesFromDb(ContentResolver resolver)
	{
		String selection = "unread = 1";
		resolver.delete(MessageProvider.Message.CONTENT_URI, selection, null);
		return;
	}
	
	/**
	 * Writes a chat message into the database.
	 * Every message is assigned to a certain conversation, the converstaion id is
	 * automatically fetched.
	 * @param message the chat message instance.
	 * @param incoming true if an incoming message, false when an outgoing message.
	 */
	private void writeMessageToDb(ChatMessage message, boolean incoming)
	{
		// The conversation is keyed on the partner: the sender for incoming messages and the
		// receiver for outgoing ones. It is created on first use.
		int conversationId = getConversationId(incoming ? message.getFrom() : message.getTo(), true);
		ContentValues v = getContentValuesFromMessage(message, conversationId, incoming);
		ContentResolver resolver = context.getContentResolver();
		resolver.insert(MessageProvider.Message.CONTENT_URI, v);
		return;
	}
	
	/**
	 * Returns the conversation id for the conversation between this user
	 * and a user with the specified jid.
	 * @param partnerJid jid of the chat partner
	 * @param createConversation whether to create the conversation if none is found
	 * @return id of the conversation or -1 if none is found
	 */
	private int getConversationId(String partnerJid, boolean createConversation)
	{
		int id = -1;
		ContentResolver resolver = context.getContentResolver();
		
		String selection = "user = ? AND partner = ?";
		String[] selectionArgs = {getMyJid(), String.valueOf(partnerJid)};
		Cursor cursor = resolver.query(ConversationProvider.Conversation.CONTENT_URI, null, selection, selectionArgs, null);
		if(cursor.getCount() == 0 && createConversation)
		{
			Uri conversationUri = insertConversation(resolver, partnerJid);
			// The new row id is taken from the last path segment of the inserted Uri, which relies
			// on the provider returning a Uri that ends in the numeric id.
			id = Integer.parseInt(conversationUri.getLastPathSegment());
		}
		else if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			int idxId = cursor.getColumnIndex("_id");
			if(idxId == -1)
				throw new IllegalStateException("No column _id in DB.");
			id = cursor.getInt(idxId);
		}
		cursor.close();
		return id;
	}
	
	/**
	 * Creates a new conversation between this user and the specified partner.
	 * Conversations are needed to persist the messages between those two users.
	 * @param resolver the content resolver to use
	 * @param partnerJid the jid of the conversation partner
	 * @return uri of the created conversation
	 */
	private Uri insertConversation(ContentResolver resolver, String partnerJid)
	{
		ContentValues v = getContentValuesFromConversation(partnerJid);
		return resolver.insert(ConversationProvider.Conversation.CONTENT_URI, v);
	}
	
	/**
	 * Creates a content values object from a conversation.
	 * For every conversation, two columns are mandatory:
	 * partner (the chat partner jid) and user (jid of current user)
	 * @param partnerJid the jid of the chat partner
	 * @return instance of {@link ContentValues}
	 */
	private ContentValues getContentValuesFromConversation(String partnerJid)
	{
		ContentValues v = new ContentValues();
		v.put("user", getMyJid());
		v.put("partner", partnerJid);
		return v;
	}
	
	/**
	 * Creates a {@link ContentValues} object from a {@link ChatMessage}.
	 * @param conversationId id of the conversation, the message is assigned to.
	 */
	private ContentValues getContentValuesFromMessage(ChatMessage message, int conversationId, boolean incoming)
	{
		ContentValues v = new ContentValues();
		v.put("sender", message.getFrom());
		v.put("receiver", message.getTo());
		v.put("body", message.getBody());
		v.put("timestamp", message.getTimestamp());
		v.put("conversation", conversationId);
		// Incoming messages are stored as unread (0) and outgoing ones as read (1).
		v.put("unread", incoming ? 0 : 1);
		return v;
	}
}
