package net.obveno.android.chat;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import net.obveno.android.model.Pair;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * Main access to all chat functionality.
 * Therefore, ChatManager is a high level component.
 * It's the central instance to get access to {@link ChatIO} and {@link ChatRoster}.
 * 
 */
public class ChatManager implements ConnectionListener{
	
	@SuppressWarnings("unused")
	private static final String TAG = ChatManager.class.getSimpleName();
	
	public static final int CONNECTION_FAILED_NO_CONNECTION = 0;
	public static final int CONNECTION_FAILED_XMPP_EXCEPTION = 1;
	
	/**
	 * With a 5000 ms step, the third failed attempt waits 15000 ms, and from the twelfth attempt
	 * on the wait stays capped at 60000 ms.
	 */
	private static int MAX_RECONNECTION_DELAY = 60000;
	private static int RECONNECTION_DELAY = 5000;
	private int reconnectionAttempts = 0;
	
	public static final String OBVENO_CHAT_SERVER = "jabber.vz.net";
	public static final String SCHUELERVZ_CHAT_SERVER = "jabber.schuelervz.net";
	public static final String OBVENO_CHAT_SERVER_DOMAIN = "vz.net";
	public static final String SCHUELERVZ_CHAT_SERVER_DOMAIN = "schuelervz.net";
	public static final String OBVENO_CHAT_SERVICE_NAME = "vz.net";
	public static int CHAT_SERVER_PORT = 5222;
	
	public static final String JSON_KEY_UNREAD_MESSAGES = "unread";
	public static final String JSON_KEY_JID = "jid";
	public static final String JSON_KEY_NAME = "name";
	public static final String JSON_KEY_IMAGE_URL = "image";
	public static final String JSON_KEY_STATUS = "status";
	
	private Context context;
	private Handler handler = new Handler();
	
	private XMPPConnection connection;
	private ChatIO io;
	private ChatRoster roster;
	private ArrayList<net.obveno.android.tools.ConnectionListener> listeners;

	/**
	 * Construct a new ChatManager. The provided context is passed on to the io and roster.
	 * This also initializes the XMPP connection and the roster.
	 * Once initialized, you can get an io instance by calling {@link #getIO()} and a roster
	 * instance by calling {@link #getRoster()}
	 */
	public ChatManager(Context context)
	{
		// Setting this switches off smack debugging for every connection in the process, not only
		// this one.
		org.jivesoftware.smack.XMPPConnection.DEBUG_ENABLED = false;
		this.context = context;
		
		/* Create the xmpp instance */
		connection = setupConnection();
		
		/* Get an instance of the io class */
		io = new ChatIO(context, connection);
		
		/* Init the roster */
		roster = new ChatRoster(context, connection, io);
		
		/* Init connection listener list */
		listeners = new ArrayList<net.obveno.android.tools.ConnectionListener>();
	}
	
	/**
	 * Creates a new xmpp connection and returns it.
	 */
	private XMPPConnection setupConnection()
	{
		Settings s = new Settings(context);
		String server = getChatServer(s.getNetwork());
		/* Chat config
		 * Enables TLS
		 * Disables smack's internal reconnection, reconnecting is handled by this class.
		 */
		ConnectionConfiguration config = new ConnectionConfiguration(server, CHAT_SERVER_PORT, OBVENO_CHAT_SERVICE_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		// Smack's own reconnection is disabled because reconnect() schedules retries instead;
		// otherwise the two would race.
		config.setReconnectionAllowed(false);

		return new XMPPConnection(config);
	}
	
	/**
	 * Returns the String of the vz chat server to use,
	 * depending on the selected network.
	 * Per default returns the VZ chat server domain.
	 */
	private String getChatServer(int network)
	{
		String server;
		switch(network)
		{
			// Networks 1 and 2 share a server, and unknown ids fall back to the same one.
			case StyledResources.NETWORK_ID_STUDI:
			case StyledResources.NETWORK_ID_MEIN:
				server = OBVENO_CHAT_SERVER;
				break;
			case StyledResources.NETWORK_ID_SCHUELER:
				server = SCHUELERVZ_CHAT_SERVER;
				break;
			default:
				server = OBVENO_CHAT_SERVER;
				break;
		}
		return server;
	}
	
	/**
	 * Returns the connected status of the xmpp connection.
	 * @return true if the connection is established and is authenticated, else false
	 */
	public boolean isConnected()
	{
		return connection.isConnected() && connection.isAuthenticated();
	}
	
	/**
	 * Asynchronously starts the connection. Can be called from the mainContextEventLoop.
	 * Returns immediately, doing all background-work asynchronously.
	 * Can be called from any context, be it the mainloop or a background thread. 
	 */
	private boolean isConnecting = false;
	public synchronized void connect()
	{
		if(isConnecting)
		{
			Log.d(TAG, "Already connecting to the chat server.");
		}
		else
		{
			isConnecting = true;
			/* Connect in a background thread */
			new Thread(new Runnable() {
				public void run() {
					try {						
						// When there is no network, the attempt counter is reset so the retry
						// waits for 0 ms, which makes it retry immediately.
						if(NetworkState.getState(context) != NetworkInfo.State.CONNECTED)
						{
							reconnectionAttempts = 0;
							fireConnectionFailed(CONNECTION_FAILED_NO_CONNECTION, null);
						}
						else
						{
							// The order matters: connecting must come first, then login, and
							// presence is sent only once authenticated.
							establishConnection();
							login();
							setPresenceAvailable();
							
							if(connection.isAuthenticated())
							{
								fireConnect();
							}
							else
							{
								fireConnectionFailed(CONNECTION_FAILED_XMPP_EXCEPTION, null);
							}
						}
					} catch (Exception e) {
						fireConnectionFailed(CONNECTION_FAILED_XMPP_EXCEPTION, e);
					} finally{
						isConnecting = false;
					}
				}
				/**
				 * Establishes the xmpp connection.
				 * If the connection could not be established, an XMPPException will be thrown.
				 * @throws XMPPException
				 */
				private void establishConnection() throws XMPPException
				{
					if(!connection.isConnected())
					{
						connection.connect();
						// The packet listener is attached only when a new connection is made.
						io.registerPacketListener();
					}
					// The connection listener is attached on every attempt, because the failure
					// paths remove it.
					connection.addConnectionListener(ChatManager.this);
					connection.isConnected();
				}
				
				/**
				 * Log into the chat.
				 * If the login was not successfull, an XMPPException will be thrown.
				 * @throws XMPPException
				 */
				private void login() throws XMPPException
				{
					if(!connection.isAuthenticated())
					{
						Settings settings = new Settings(context);
						Pair<String,String> credentials = settings.getChatCredentials();
						String domain = getNetworkDomain(settings.getNetwork());
						// This throws a NullPointerException if no credentials are stored, and
						// that exception is reported through the catch block below as an XMPP
						// failure.
						connection.login(credentials.getValue1(), credentials.getValue2(), domain);
					}
					connection.isAuthenticated();
				}
				
				/**
				 * Sends a packet informing the server that the user is online.
				 * If the user is not logged in, nothing happens.
				 */
				private void setPresenceAvailable()
				{
					if(connection.isAuthenticated())
					{
						Presence p = new Presence(Presence.Type.available);
						connection.sendPacket(p);
					}
				}
				
				/**
				 * Returns the domain of the network with the specified id.
				 */
				private String getNetworkDomain(int network)
				{
					String domain;
					switch(network)
					{
						case StyledResources.NETWORK_ID_STUDI:
							domain = "obveno.net";
							break;
						case StyledResources.NETWORK_ID_MEIN:
							domain = "meinvz.net";
							break;
						case StyledResources.NETWORK_ID_SCHUELER:
							domain = SCHUELERVZ_CHAT_SERVER_DOMAIN;
							break;
						default:
							domain = "meinvz.net";
					}
					return domain;
				}
			}).start();
		}
	}
	
	/**
	 * Disconnects from the xmpp server, invalidating all old states.
	 */
	public synchronized void disconnect()
	{
		new Thread(new Runnable() {
			public void run() {
				// Only an authenticated connection is closed, so a connection that is open but not
				// logged in remains connected.
				if(connection.isAuthenticated())
				{
					Presence presence = new Presence(Presence.Type.unavailable);
					connection.sendPacket(presence);
					connection.disconnect();
				}
			}
		}).start();
	}
	
	/**
	 * Returns the current username.
	 */
	public String getUsername()
	{
		return connection.getUser();
	}
	
	/**
	 * Get the chat ChatIO instance bound to this ChatManager instance.
	 * The ChatIO instance can be used to send messages while making sure,
	 * every message will be in the same chat instance.
	 */
	public ChatIO getIO()
	{
		return io;
	}
	
	/**
	 * Get the chat ChatRoster instance bound to this ChatManager instance.
	 * The ChatRoster instance can be used to get the actual roster.
	 */
	public ChatRoster getRoster()
	{
		return roster;
	}
	
	/**
	 * Forces the ChatRoster to update its users.
	 */
	public void updateRoster()
	{
		roster.updateRoster();
	}
	
	/**
	 * Adds a listener, that is called whenever the connection status changes.
	 */
	public void addConnectionListener(net.obveno.android.tools.ConnectionListener listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * Removes a listener, so that its onConnect and onDisconnect event handlers are no longer called.
	 * If the listener was not added prior, nothing happens.
	 */
	public void removeConnectionListener(net.obveno.android.tools.ConnectionListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Called when the connection is being closed regularly.
	 * This may happen when the user explicitly logs out from the chat.
	 */
	@Override
	public void connectionClosed() {
		// Only a regular close skips reconnect(). Errors go through fireConnectionFailed, which
		// does schedule a retry.
		connection.removeConnectionListener(this);
		int size = listeners.size();
		for(int n = 0; n < size; n++)
		{
			final net.obveno.android.tools.ConnectionListener currentListener = listeners.get(n);
			handler.post(new Runnable() {
				public void run() {
					if(currentListener != null)
						currentListener.onDisconnect();
				}
			});
		}
		return;
	}

	/**
	 * Called when the connection is closed due to an error.
	 * This may happen on connection drops or unexpected server errors.
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		Log.d("Debug", "connection closed on error");
		connection.removeConnectionListener(this);
		fireConnectionFailed(CONNECTION_FAILED_XMPP_EXCEPTION, null);
	}

	@Override
	public void reconnectingIn(int seconds) {
		Log.d("Debug", "reconnecting in");
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d("Debug", "reconnection failed");
		fireConnectionFailed(CONNECTION_FAILED_XMPP_EXCEPTION, e);
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d("Debug", "reconnection successfull");
		fireConnect();
	}
	
	/**
	 * Dispatches the connection failed event.
	 * @param reason
	 */
	public void fireConnectionFailed(final int reason, Exception e)
	{
		// Every failure both raises the retry delay and schedules another connect() through
		// reconnect(), so retrying continues until a connect succeeds and resets the count.
		reconnectionAttempts++;
		connection.removeConnectionListener(this);
		int size = listeners.size();
		for(int n = 0; n < size; n++)
		{
			final net.obveno.android.tools.ConnectionListener currentListener = listeners.get(n);
			handler.post(new Runnable() {
				public void run() {
					if(currentListener != null)
						currentListener.onConnectionFailed(reason);
				}
			});
		}
		reconnect(); //Reconnect after a linearly growing delay, bound by the MAX_RECONNECTION_DELAY
		return;
	}
	
	/**
	 * Tries to reconnect to the server after a linearly growing delay.
	 * The delay is calculated by the number of reconnection attempts.
	 * It is bound by MAX_RECONNECTION_DELAY.
	 * The real delay can be calculated by min(MAX_RECONNECTION_DELAY, (RECONNECTION_DELAY * reconnectionAttempts)).
	 */
	private void reconnect()
	{
		handler.postDelayed(new Runnable() {
			public void run() {
				connect();
			}
		}, Math.min(MAX_RECONNECTION_DELAY, (RECONNECTION_DELAY * reconnectionAttempts)));
	}
	
	/**
	 * Dispatches the connect event.
	 */
	public void fireConnect()
	{
		// A successful connection resets the backoff, so the next failure starts again at the
		// shortest delay.
		reconnectionAttempts = 0;
		int size = listeners.size();
		for(int n = 0; n < size; n++)
		{
			final net.obveno.android.tools.ConnectionListener currentListener = listeners.get(n);
			handler.post(new Runnable() {
				public void run() {
					if(currentListener != null)
						currentListener.onConnect();
				}
			});
		}
		return;
	}
	
	/**
	 * Creates credentials for the chat connection, using the supplied email and password.
	 * The email address has to be the email address used with the ObveNo family login system.
	 * The "@" of the email address is escaped as "\40" to form the node of the jid.
	 * @return a Pair instance, containing the jid in {@link Pair#getValue1()} and the password in {@link Pair#getValue2()}
	 */
	@SuppressWarnings("deprecation")
	public static Pair<String, String> createChatCredentials(Context context, String mail, String password)
	{
		Settings settings = new Settings(context);
		String server = getChatServerDomain(settings.getNetwork());
		mail = mail.replace("@", "\\40");
		return Pair.create(mail.concat("@").concat(server), password);
	}
	
	/**
	 * Returns the domain of the chat server to the selected network.
	 */
	public static String getChatServerDomain(int network)
	{
		String domain;
		switch(network)
		{
			case StyledResources.NETWORK_ID_STUDI:
			case StyledResources.NETWORK_ID_MEIN:
				domain = OBVENO_CHAT_SERVER_DOMAIN;
				break;
			case StyledResources.NETWORK_ID_SCHUELER:
				domain = SCHUELERVZ_CHAT_SERVER_DOMAIN;
				break;
			default:
				domain = OBVENO_CHAT_SERVER_DOMAIN;
				break;
		}
		return domain;
	}
}
