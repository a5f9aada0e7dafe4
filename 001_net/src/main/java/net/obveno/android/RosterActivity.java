package net.obveno.android;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import net.obveno.android.adapters.AlphabeticMapAdapter;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.chat.ChatIO;
import net.obveno.android.chat.ChatListener;
import net.obveno.android.chat.ChatManager;
import net.obveno.android.chat.ChatMessage;
import net.obveno.android.chat.ChatMessageCursor;
import net.obveno.android.chat.ChatRoster;
import net.obveno.android.chat.NetworkState;
import net.obveno.android.model.Predicate;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ConnectionListener;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.AdView;
import net.obveno.android.view.ChatOnOffButton;
import net.obveno.android.view.styled.StyledCompoundButton;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RosterActivity extends LoadingActivity implements Activatable {
	private static final int SEARCH_TERM_MIN_LENGTH = 1;
	private ChatManager chat;

	/* connectionListener */
	private ConnectionListener connectionListener;
	private RosterListener rosterListener;
	private ChatListener ioListener;

	/* roster */
	private ChatRoster roster;
	private JSONArray friends;

	/* current chats */
	private ChatIO io;

	/* gui */
	private ImageView tabbarFooter;
	private TextView chatNotification;
	private ChatOnOffButton chatOnOffButton;
	private ListView onlineFriendsListView;
	private ListView currentChatsListView;
	private LinearLayout onlineFriendsLayout;

	/* search */
	private EditText search;

	private AlphabeticMapAdapter currentChatsAdapter;

	private AlphabeticMapAdapter onlineFriendsAdapater;

	private LinearLayout tabbar;

	private FrameLayout tabs;

	boolean isActive = false;

	private boolean displayAllFriends = true;
	private JSONArray searchFriends = new JSONArray();
	private String lastSearchTerm = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roster_activity);
		chat = ((VZApplication) getApplication()).getChatManager();
		setupConnectionListener();

		roster = chat.getRoster();
		setupRosterListener();

		io = chat.getIO();
		setupIOListener();

		chatOnOffButton = (ChatOnOffButton) findViewById(R.id.chat_on_off);
		chatOnOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loading is cleared again by the connection listener on connect, failure or
				// disconnect.
				incLoading();
				toggleChatConnection();
			}
		});

		tabbar = (LinearLayout) findViewById(R.id.tabbar);
		tabs = (FrameLayout) findViewById(R.id.tabs);
		tabbarFooter = (ImageView) findViewById(R.id.tabbar_footer);
		chatNotification = (TextView) findViewById(R.id.notice);

		onlineFriendsLayout = (LinearLayout) findViewById(R.id.online_friends_tab);
		onlineFriendsListView = (ListView) findViewById(R.id.online_friends_list);
		onlineFriendsListView.setEmptyView(findViewById(R.id.empty));
		String[] onlineKeys = { "name", "image", "status", "unread" };
		int[] onlineFlags = { JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_IMAGE, JSONAdapter.KEY_TYPE_TEXT_WITH_IMAGE, JSONAdapter.KEY_TYPE_DEFAULT };
		int[] onlineViewIds = { R.id.fullname, R.id.avatar, R.id.status, R.id.unread_message_number };
		onlineFriendsAdapater = new AlphabeticMapAdapter(this, R.layout.roster_item, onlineKeys, onlineFlags,
				onlineViewIds, "name");
		AdView myAd = new AdView(this, this.getClass().getName());
		onlineFriendsListView.addHeaderView(myAd);
		setupChatList(onlineFriendsListView, onlineFriendsAdapater);

		currentChatsListView = (ListView) findViewById(R.id.current_chats_list);
		String[] currentKeys = { "name", "image", "status", "unread" };
		int[] currentFlags = { JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_IMAGE, JSONAdapter.KEY_TYPE_TEXT_WITH_IMAGE, JSONAdapter.KEY_TYPE_DEFAULT };
		int[] currentViewIds = { R.id.fullname, R.id.avatar, R.id.status, R.id.unread_message_number };
		currentChatsAdapter = new AlphabeticMapAdapter(this, R.layout.roster_item, currentKeys, currentFlags,
				currentViewIds, "name");
		// The same ad view is added as a header to both lists, which is why item clicks subtract
		// one from the position.
		currentChatsListView.addHeaderView(myAd);
		setupChatList(currentChatsListView, currentChatsAdapter);

		setupTabbar();
		setupSearch();
		// Runs the activation path once at creation so the connection attempt and the first GUI
		// update happen without waiting for an external activation.
		onActivate(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listeners are registered on shared chat objects, so they are removed here so the
		// destroyed activity no longer receives callbacks.
		io.removeIOListener(ioListener);
		roster.removeRosterListener(rosterListener);
	}

	private void setupConnectionListener() {
		connectionListener = new ConnectionListener() {
			@Override
			public void onConnect() {
				update();
			}

			@Override
			public void onConnectionFailed(int reason) {
				update();
			}

			@Override
			public void onDisconnect() {
				update();
			}

			private void update() {
				decLoading();
				updateGUI();
			}
		};
		chat.addConnectionListener(connectionListener);
	}

	private void setupRosterListener() {
		rosterListener = new RosterListener() {

			@Override
			public void presenceChanged(Presence presence) {
				updatePresence(presence);
			}

			@Override
			public void entriesUpdated(Collection<String> entries) {
				updateRoster();
			}

			@Override
			public void entriesDeleted(Collection<String> entries) {
				updateRoster();
			}

			@Override
			public void entriesAdded(Collection<String> entries) {
				updateRoster();
			}
		};
		roster.addRosterListener(rosterListener);
	}

	private void setupIOListener() {
		ioListener = new ChatListener() {

			@Override
			public void onUnreadMessagesChanged(String jid, int number) {
				updateUnreadMessages(jid, number, onlineFriendsAdapater);
				// A jid not yet in the current chats list means a new conversation, so the whole
				// list is rebuilt from history. Otherwise only its unread count is patched in
				// place.
				if (getPosition(jid, currentChatsAdapter) == -1)
					updateCurrentChats();
				else
					updateUnreadMessages(jid, number, currentChatsAdapter);
			}

			@Override
			public void onOutgoingMessage(ChatMessage message) {
			}

			@Override
			public void onIncomingMessage(ChatMessage message) {
			}
		};
		io.addIOListener(ioListener);
	}

	private void setupTabbar() {
		final StyledCompoundButton btnCurrentChats = (StyledCompoundButton) findViewById(R.id.btn_current_chats);
		final StyledCompoundButton btnFriendsOnline = (StyledCompoundButton) findViewById(R.id.btn_friends_online);
		btnCurrentChats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCurrentChats.setChecked(true);
				btnFriendsOnline.setChecked(false);
				currentChatsListView.setVisibility(View.VISIBLE);
				onlineFriendsLayout.setVisibility(View.INVISIBLE);
				sendOmnitureTrackRequest("Conversationlist");
			}
		});
		btnFriendsOnline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCurrentChats.setChecked(false);
				btnFriendsOnline.setChecked(true);
				currentChatsListView.setVisibility(View.INVISIBLE);
				onlineFriendsLayout.setVisibility(View.VISIBLE);
				sendOmnitureTrackRequest("Friendlist");
			}
		});
		// Starts on the friend list tab and sends its tracking request.
		btnFriendsOnline.performClick();
	}

	private void setupSearch() {
		search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String searchTerm = search.getText().toString().trim();
				int len = searchTerm.length();
				// With a minimum length of 1, any non-blank text searches, and clearing the field
				// or typing only spaces restores the full friend list.
				if (len >= RosterActivity.SEARCH_TERM_MIN_LENGTH) {
					searchFor(searchTerm);
				} else {
					searchFor(null);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void searchFor(String searchTerm) {
		if (searchTerm != null) {
			JSONArray searchItems;
			// When the previous search narrowed the list and the new term is at least as long,
			// filter the previous results instead of the whole friend list. This relies on the
			// user extending the term; a same-length edit that changes letters filters an already
			// narrowed set.
			if (!displayAllFriends && searchTerm.length() >= lastSearchTerm.length()) {
				searchItems = searchFriends;
			} else {
				searchItems = friends;
			}
			displayAllFriends = false;

			// Matching is a lower-cased substring test on "name", so "ann" matches "Johanna".
			searchTerm = searchTerm.toLowerCase();
			JSONArray results = new JSONArray();
			int max = searchItems.length();

			for (int i = 0; i < max; i++) {
				JSONObject friend = searchItems.optJSONObject(i);
				if (friend != null) {
					String name = friend.optString("name").toLowerCase();
					if (name.indexOf(searchTerm) != -1) {
						Object opt = searchItems.opt(i);
						if (opt != null)
							results.put(opt);
					}

				}
			}
			this.onlineFriendsAdapater.setItems(results);
			// Keeps a copy of the results as the base for the next narrowing search, separate from
			// the array handed to the adapter.
			searchFriends = Utils.copy(results);
			lastSearchTerm = searchTerm;
		} else {
			this.onlineFriendsAdapater.setItems(friends);
			displayAllFriends = true;
			searchFriends = new JSONArray();
		}
	}

	private void setupChatList(ListView listView, final JSONAdapter adapter) {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemid) {
				// Position 0 is the ad header added to both lists, so adapter items are shifted by
				// one.
				if (position != 0) {
					JSONObject item = adapter.getItem(position - 1);
					try {
						String userID = item.getString("jid");
						if (isChatAvailable(userID)) {
							Utils.hideSoftKeyboard(RosterActivity.this);
							displayChat(userID);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private boolean isChatAvailable(String userID) {
		boolean available = false;
		Presence presence = roster.getPresence(userID);
		if (presence != null) {
			ChatMessageCursor history = io.getHistory(userID, false);
			// A chat can be opened when the friend is online or already has message history; the
			// cursor is closed on both branches.
			if (!presence.isAvailable() && history.getCount() == 0) {
				history.close();
			} else {
				available = true;
				history.close();
			}
		}

		return available;
	}

	private void displayChat(String userID) {
		Intent intent = Utils.getMainTabSwitchToChatIntent(userID);
		startActivity(intent);
	}

	private void updatePresence(Presence presence) {
		if (chat.isConnected()) {
			adjustCurrentChats(presence);
			adjustOnlineFriends(presence);
		}
	}

	private void adjustCurrentChats(Presence presence) {
		if (currentChatsAdapter.getCount() != 0) {
			// Presence senders carry a resource part; the bare address is used to match the "jid"
			// stored in list items.
			String from = StringUtils.parseBareAddress(presence.getFrom());
			int position = getPosition(from, currentChatsAdapter);
			if (position != -1) {
				JSONObject entry = currentChatsAdapter.getItem(position);
				roster.updatePresence(entry);
				currentChatsAdapter.notifyDataSetChanged();
			}
		}
	}

	private void adjustOnlineFriends(Presence presence) {
		String from = StringUtils.parseBareAddress(presence.getFrom());
		int position = getPosition(from, onlineFriendsAdapater);
		// Online friends are added when they become available and removed when they go offline.
		// Items are inserted before the first item whose jid sorts after this one, or at the end,
		// which keeps the list ordered by jid.
		if (presence.isAvailable() && position == -1) {
			onlineFriendsAdapater.insert(roster.getEntry(from),
					getInsertPosition(from, onlineFriendsAdapater));
		} else if (!presence.isAvailable() && position != -1) {
			onlineFriendsAdapater.remove(this.equalsPredicate(from));
		}
	}

	public void updateRoster() {
		// While inactive, roster changes are ignored; onActivate refreshes everything through
		// updateGUI.
		if (isActive) {
			if (chat.isConnected()) {
				chat.updateRoster();
				// Keeps the full list as the base for searches; a search in progress is run again
				// on it.
				friends = roster.getEntries(false);
				displayAllFriends = true;
				String searchTerm = search.getText().toString().trim();
				searchFor(searchTerm.length() >= SEARCH_TERM_MIN_LENGTH ? searchTerm : null);
			} else {
				onlineFriendsAdapater.clear();
			}
		}
	}

	@Override
	public void onDeactivate() {
		isActive = false;
	}

	@Override
	public void onActivate(boolean isGoingBack) {
		if (!chat.isConnected() && this.getChatEnabled()) {
			chat.connect();
		}
		isActive = true;
		updateGUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Track Roster Activity only if Conversation List or Friend List is
		// displayed
		boolean cclVisible = currentChatsListView.getVisibility() == View.VISIBLE;
		boolean flVisible = onlineFriendsLayout.getVisibility() == View.VISIBLE;

		if (cclVisible) {
			sendOmnitureTrackRequest("Chat");
			sendOmnitureTrackRequest("Conversationlist");
		}

		if (flVisible) {
			sendOmnitureTrackRequest("Chat");
			sendOmnitureTrackRequest("Friendlist");
		}

	}

	private void updateGUI() {
		chatOnOffButton.setState(chat.isConnected());
		int visibility = chat.isConnected() ? View.VISIBLE : View.GONE;
		tabbar.setVisibility(visibility);
		tabbarFooter.setVisibility(visibility);
		tabs.setVisibility(visibility);
		updateRoster();
		updateCurrentChats();
		updateNotification();
	}

	private void updateNotification() {
		boolean hasNetwork = NetworkState.getState(this) == NetworkInfo.State.CONNECTED;
		boolean isConnected = chat.isConnected();
		boolean chatEnabled = this.getChatEnabled();
		// The notice is hidden only when connected and enabled. The messages take priority in this
		// order: disabled, no network, server unreachable.
		chatNotification.setVisibility(isConnected && chatEnabled ? View.GONE : View.VISIBLE);
		if (!chatEnabled) {
			chatNotification.setText(R.string.chat_deactivated);
		} else if (!hasNetwork) {
			chatNotification.setText(R.string.chat_offline_no_network);
		} else {
			if (!isConnected) {
				chatNotification.setText(R.string.chat_offline_server_unavailable);
			}
		}

	}

	public void updateCurrentChats() {
		if (isActive) {
			if (chat.isConnected()) {
				List<String> jids = io.getUsersWithHistory();
				currentChatsAdapter.setItems(getFriendsById(jids));
			} else {
				currentChatsAdapter.clear();
			}
		}
	}

	private JSONArray getFriendsById(List<String> jids) {
		// Returns roster entries whose jid appears in the given list, in roster order. Jids with
		// history but no roster entry are left out.
		JSONArray entries = roster.getEntries(true);
		JSONArray results = new JSONArray();
		int length = entries.length();
		JSONObject friend;
		for (int i = 0; i < length; i++) {
			friend = entries.optJSONObject(i);
			if (friend != null) {
				String jid = friend.optString("jid", "");
				if (jids.contains(jid)) {
					Object opt = entries.opt(i);
					if (opt != null)
						results.put(opt);
				}
			}
		}
		return results;
	}

	private void updateUnreadMessages(String from, int number, JSONAdapter adapter) {
		if (isActive) {
			int position = getPosition(from, adapter);
			if (position != -1) {
				JSONObject item = adapter.getItem(position);
				try {
					item.put("unread", number);
				} catch (JSONException e) {
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	private int getPosition(String from, JSONAdapter adapter) {
		return adapter.getPosition(equalsPredicate(from));
	}

	/**
	 * Returns the index of the first item whose jid sorts after the given one, or the count when
	 * none does, meaning append.
	 */
	private int getInsertPosition(String from, JSONAdapter adapter) {
		int position = adapter.getPosition(greaterPredicate(from));
		if (position == -1)
			position = adapter.getCount();
		return position;
	}

	private void toggleChatConnection() {
		if (chat.isConnected()) {
			chat.disconnect();
			// The user's choice is saved, so onActivate reconnects automatically only when chat
			// was left enabled.
			this.setChatEnabled(false);
		} else {
			chat.connect();
			this.setChatEnabled(true);
		}
	}

	private void setChatEnabled(boolean enabled) {
		new Settings(this).setChatEnabledAndSave(enabled);
	}

	private boolean getChatEnabled() {
		return new Settings(this).getChatEnabled();
	}

	@Override
	public void setLoading(boolean isLoading) {
		chatOnOffButton.setLoading(isLoading);
	}

	private Predicate<JSONObject> equalsPredicate(final String jid) {
		return new Predicate<JSONObject>() {
			@Override
			public boolean test(JSONObject item) {
				boolean matches = false;
				try {
					// Items without a "jid" never match; the JSONException is swallowed.
					String user = (String) item.get("jid");
					if (user.equals(jid))
						matches = true;
				} catch (JSONException e) {
				}
				return matches;
			}
		};
	}

	private Predicate<JSONObject> greaterPredicate(final String jid) {
		return new Predicate<JSONObject>() {
			@Override
			public boolean test(JSONObject item) {
				boolean matches = false;
				try {
					String user = (String) item.get("jid");
					if (user.compareTo(jid) > 0)
						matches = true;
				} catch (JSONException e) {
				}
				return matches;
			}
		};
	}

	private void sendOmnitureTrackRequest(String subsection) {
		Omniture.track("Chat", subsection, null);
	}
}
