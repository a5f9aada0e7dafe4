package net.obveno.android.chat;

/**
 * Listener interface to get notified about changing states of the chat service.
 * 
 */
public interface ChatListener {
	void onIncomingMessage(ChatMessage message);
	void onOutgoingMessage(ChatMessage message);
	void onUnreadMessagesChanged(String jid, int count);
}
