package net.obveno.android.chat;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Wrapper class for {@link Message}.
 * 
 */
public class ChatMessage {
	
	private String from;
	private String to;
	private String body;
	private long timestamp;
	
	/**
	 * These shared SimpleDateFormat instances are not thread-safe, so getTime must not be called
	 * from several threads at once.
	 */
	private static SimpleDateFormat longFormat = new SimpleDateFormat("[dd.MMM - HH:mm]");
	private static SimpleDateFormat shortFormat = new SimpleDateFormat("[HH:mm]");
	
	/**
	 * Creates a new ChatMessage.
	 * A chat message spans a 1:1 chat between two user accounts.
	 * Form and To fields must be bare ids, without any resources (i.e. no / in the string)
	 * @param from the bare jid of the sending user
	 * @param to the bare jid of the receiving user
	 * @param body body of the message (actual text to send)
	 * @param timestamp timestamp of the message
	 */
	public ChatMessage(String from, String to, String body, long timestamp)
	{
		this.from = from;
		this.to = to;
		this.body = body;
		this.timestamp = timestamp;
	}
	
	/**
	 * Creates a new ChatMessage from a {@link Message} instance.
	 * The type of the message must be either {@link Message.Type#chat} or
	 * {@link Message.Type#normal}, any other type will result in an
	 * {@link IllegalArgumentException} being thrown.
	 * A chat message spans a 1:1 chat between two user accounts.
	 * The from and to fields will only be filled with bare jids (i.e. no resources)
	 * @param timestamp timestamp of the message, either from the sending device or the receiving device
	 */
	public ChatMessage(Message message, long timestamp)
	{
		if(message.getType() == Message.Type.chat || message.getType() == Message.Type.normal)
		{
			// Resources are stripped so that messages from any client of the same user are matched
			// to one conversation by their bare jid.
			from = StringUtils.parseBareAddress(message.getFrom());
			to = StringUtils.parseBareAddress(message.getTo());
			body = message.getBody();
			this.timestamp = timestamp;
		}
		else
			throw new IllegalArgumentException("Illegal message type. Only " +
					"chat and normal messages will be accepted");
	}
	
	public String getFrom()
	{
		return from;
	}
	
	public String getTo()
	{
		return to;
	}
	
	public String getBody()
	{
		return body;
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
	/**
	 * Returns a date-format string representation of the given timestamp.
	 * If longFormat is true, the format is as follows:
	 * [dd.MMM - HH:mm]
	 * e.g.
	 * [12.Sep - 15:03]
	 * If longFormat is false, the format will be:
	 * [HH:mm]
	 * e.g.
	 * [15:03]
	 * @param longFormat Use long or short date format.
	 */
	public static String getTime(long timestamp, boolean longFormat)
	{
		Date date = new Date(timestamp);
		return longFormat ? ChatMessage.longFormat.format(date) : ChatMessage.shortFormat.format(date);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("From: ").append(from).append("\n")
			.append("To: ").append(to).append("\n")
			.append("Body: ").append(body).append("\n");
		return sb.toString();
	}
}
