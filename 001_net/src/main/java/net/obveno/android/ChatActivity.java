/*
 * Shows one chat conversation with the roster contact named by the intent's userID extra, sends
 * typed messages through the chat manager's IO object and renders stored history and live messages
 * as HTML spans in a list. onCreate registers an IO listener and a roster listener, and onDestroy
 * removes them. load resolves the contact's name and avatar, or switches to the home tab when that
 * fails. Each displayed message updates lastUserID and lastTimestamp, which decide whether the
 * next message gets an author and time header, so messages must be displayed in time order. Live
 * messages and presence changes are shown only while isActive, which onActivate and onDeactivate
 * toggle.
 */
package net.obveno.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;

import net.obveno.android.adapters.ChatAdapter;
import net.obveno.android.chat.ChatIO;
import net.obveno.android.chat.ChatListener;
import net.obveno.android.chat.ChatManager;
import net.obveno.android.chat.ChatMessage;
import net.obveno.android.chat.ChatMessageCursor;
import net.obveno.android.chat.ChatRoster;
import net.obveno.android.chat.NetworkState;
import net.obveno.android.dialogs.EmoticonDialog;
import net.obveno.android.emoticons.EmoticonImageGetter;
import net.obveno.android.emoticons.EmoticonPreprocessor;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledActivity;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.MonitoredRelativeLayout;
import net.obveno.android.view.styled.CustomStyledImageView;
import net.obveno.android.view.styled.StyledEmoticon;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class ChatActivity extends StyledActivity implements Activatable {

    public static final String EXTRA_USERID = "userID";

    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Header styles returned by getTimeFormat: no time, a short time, or a long time; getTimeHtml
     * passes only the LONG case as true to ChatMessage.getTime.
     */
    private static final int TIME_FORMAT_NONE = 0;
    private static final int TIME_FORMAT_SHORT = 1;
    private static final int TIME_FORMAT_LONG = 2;

    // Timeheader thresholds (in milliseconds)
    // time delta <= 2 minutes ? do not show time
    private static final int TIME_SHORT_THRESHOLD = 2 * 60 * 1000;
    // time delta <= 10 hours ? show only time
    private static final int TIME_LONG_THRESHOLD = 10 * 60 * 60 * 1000;

    /**
     * State of the most recently displayed message, read by preprocessMessage and cleared by
     * resetHistory; a lastTimestamp of 0 means nothing is shown yet.
     */
    private String lastUserID = null;
    private long lastTimestamp = 0;
    /**
     * Last known partner availability; the presence listener posts a notice only when a new value
     * differs from this one.
     */
    private boolean lastAvailability = false;

    /**
     * True between onActivate and onDeactivate; while false the listeners drop events, and such
     * messages appear only when displayHistory reloads on the next activation.
     */
    boolean isActive = false;

    private EditText input;
    private Button sendButton;
    private ListView historyListView;
    private ChatAdapter historyListViewAdapter;
    private ImageView chatImage;
    private TextView chatTitle;
    private String imageURL;
    private String name;

    private EmoticonImageGetter imageGetter;
    private MonitoredRelativeLayout chatLayout;
    private boolean wasSoftKeyboardVisible;

    private ChatManager chat;
    private ChatRoster roster;
    private ChatIO io;
    /**
     * Bare address of the current partner, set by load and compared against message senders and
     * presence addresses.
     */
    private String jid;
    private String myJid;
    private String myName;
    private ChatListener ioListener;
    private RosterListener rosterListener;

    Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        imageGetter = new EmoticonImageGetter(this);

        // TODO: initialize rest even when chat instance is null
        setContentView(R.layout.chat_activity);

        chat = ((VZApplication) getApplication()).getChatManager();
        myName = new Settings(this).getChatName();
        // Reduced to the bare address so getAuthorHtml can match it against message senders.
        myJid = StringUtils.parseBareAddress(chat.getUsername());

        roster = chat.getRoster();
        // roster and io must be assigned before their setup methods run, because those methods
        // register listeners on them.
        setupRosterListener();

        io = chat.getIO();
        setupIOListener();

        chatLayout = (MonitoredRelativeLayout) findViewById(R.id.chat_layout);
        chatTitle = (TextView) findViewById(R.id.header_text);
        chatImage = (ImageView) findViewById(R.id.avatar);

        historyListView = (ListView) findViewById(R.id.chat_history);
        // Keeps the list scrolled to the newest entry whenever an item is added.
        historyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        historyListViewAdapter = new ChatAdapter(this, R.layout.chat_item, android.R.id.text1);
        // Starts empty; displayHistory fills it when the activity is activated.
        historyListViewAdapter.setItems(new ArrayList<>());
        historyListView.setAdapter(historyListViewAdapter);

        input = (EditText) findViewById(R.id.input);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action reuses the send button's click handler, so both paths
                // share its connectivity check; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendButton.performClick();
                    return true;
                }
                return false;
            }
        });

        sendButton = (Button) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends only when the device network is CONNECTED and the chat is connected;
                // otherwise a toast appears and the typed text stays in the field. Nothing is
                // added to the list here; outgoing messages reach it through the IO listener's
                // onOutgoingMessage.
                if (NetworkState.getState(ChatActivity.this) == NetworkInfo.State.CONNECTED && chat.isConnected()) {
                    io.sendMessage(new ChatMessage(ChatActivity.this.myJid, ChatActivity.this.jid, ChatActivity.this.input
                            .getText().toString(), System.currentTimeMillis()));
                    ChatActivity.this.input.setText("");
                    sendOmnitureTrackRequest("Message");
                } else {
                    Toast.makeText(ChatActivity.this, R.string.chat_offline_toast, Toast.LENGTH_LONG).show();
                }
            }
        });

        CustomStyledImageView emoticonButton = (CustomStyledImageView) findViewById(R.id.emoticon_btn);
        emoticonButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A reduced layout is taken to mean the soft keyboard is open; it is hidden for
                // the dialog and remembered so restoreSoftKeyboard can reopen it on dismissal.
                if (chatLayout.isLayoutReduced()) {
                    Utils.hideSoftKeyboard(ChatActivity.this);
                    wasSoftKeyboardVisible = true;
                } else {
                    wasSoftKeyboardVisible = false;
                }
                // 3: emoticon dialog
                showDialog(EmoticonDialog.DIALOG);
            }
        });

        // load the chat described by the starting intent
        load(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters both listeners so the IO and roster objects stop calling into this destroyed
        // activity.
        io.removeIOListener(ioListener);
        roster.removeRosterListener(rosterListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it, then switches the screen to
        // the partner it names.
        setIntent(intent);
        load(intent);
    }

    // TODO: restore input on rotation

    /** Called when ChatActivity has received focus. */
    @Override
    public void onActivate(boolean isGoingBack) {
        // The list is rebuilt from stored history on every activation, so messages missed while
        // inactive appear here.
        displayHistory();
        isActive = true;
    }

    /** Called when ChatActivity has lost focus. */
    @Override
    public void onDeactivate() {
        isActive = false;
        Utils.hideSoftKeyboard(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout size changes with the configuration, so the monitored baseline is reset and
        // the keyboard hidden to keep isLayoutReduced meaningful.
        Utils.hideSoftKeyboard(this);
        super.onConfigurationChanged(newConfig);
        chatLayout.resetMonitoredLayoutSize();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case EmoticonDialog.DIALOG:
            // Tapping an emoticon appends its text code to the input field; dismissing the dialog
            // reopens the keyboard if it had been open.
            dialog = new EmoticonDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    input.append(((StyledEmoticon) view).getEmoticonString());
                }
            }, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    restoreSoftKeyboard();
                }
            });
            break;

        default:
            break;
        }

        // Any id other than the emoticon dialog yields null.
        return dialog;
    }

    /**
     * Loads and displays a chat session with a given friend from the intent.<br>
     * 
     * @param intent
     *            An intent describing the chat.
     */
    public void load(Intent intent) {
        jid = intent.getStringExtra(EXTRA_USERID);
        // A missing userID extra or a disconnected chat sends the user to the home tab instead of
        // opening the chat.
        if (jid == null || !chat.isConnected()) {
            startActivity(Utils.getTabSwitchIntent("home"));
        } else {
            JSONObject entry = roster.getEntry(jid);
            // optString falls back to null, so a roster entry lacking a name or image also leads
            // to the home tab.
            name = entry.optString("name", null);
            imageURL = entry.optString("image", null);
            if (name == null || imageURL == null) {
                startActivity(Utils.getTabSwitchIntent("home"));
            } else {
                chatTitle.setText(name);
                Utils.setImage(this, chatImage, imageURL);
                Presence presence = roster.getPresence(jid);
                // A null presence counts as offline; this first call sets the send button state
                // without posting a notice.
                lastAvailability = (presence == null) ? false : presence.isAvailable();
                updateChatUI(lastAvailability, false);
            }
        }
    }

    /**
     * Clears the list and replays every stored message through displayMessage, so header decisions
     * follow the same rules as live messages. The cursor is advanced once per row and closed
     * afterwards; a null cursor leaves the list empty.
     */
    private void displayHistory() {
        resetHistory();
        ChatMessageCursor cur = io.getHistory(jid, true);
        if (cur == null) {
            return;
        }
        int count = cur.getCount();
        for (int i = 0; i < count; ++i) {
            displayMessage(cur.getFrom(), cur.getTo(), cur.getBody(), cur.getTimestamp());
            cur.next();
        }
        cur.close();
    }

    private void resetHistory() {
        historyListViewAdapter.clear();
        lastTimestamp = 0; // no last message
        lastUserID = null;
    }

    private void displayNotification(String message) {
        // Notices are bold only and pass no image getter, so emoticon codes in them are not
        // rendered as images.
        message = "<b>" + message + "</b>";
        historyListViewAdapter.add(Html.fromHtml(message, null, null));
    }

    /**
     * After appending, the sender and time are recorded so the next message's header choice
     * compares against this one.
     */
    private void displayMessage(String from, String to, String body, long timestamp) {
        String preprocessedMessage = preprocessMessage(from, to, body, timestamp);

        historyListViewAdapter.add(Html.fromHtml(preprocessedMessage, imageGetter, null));

        lastUserID = from;
        lastTimestamp = timestamp;
    }

    private String preprocessMessage(String from, String to, String body, long timestamp) {
        StringBuilder msgBuilder = new StringBuilder();
        
        // Example: a partner message at 10:00:00 then one of ours at 10:05:00 gives a delta of
        // 300000 ms, which is SHORT: break, author, time, break, body. One of ours at 10:06:00
        // then gives 60000 ms, which is NONE, and with the same sender only the body is appended.
        int showHeader = getTimeFormat(timestamp);
        switch (showHeader) {
        case TIME_FORMAT_SHORT:
            msgBuilder.append("<br/>") //
                    .append(getAuthorHtml(from)) //
                    .append(getTimeHtml(timestamp, showHeader)) //
                    .append("<br/>") //
                    .append(getBodyHtml(body));
            break;

        case TIME_FORMAT_LONG:
            // The leading break is skipped for the first entry of the list, so it does not start
            // with an empty line.
            if (lastTimestamp != 0) {
                msgBuilder.append("<br/>");
            }
            msgBuilder.append(getTimeHtml(timestamp, showHeader)) //
                    .append("<br/>") //
                    .append(getAuthorHtml(from)) //
                    .append("<br/>") //
                    .append(getBodyHtml(body));
            break;

        default:
            // Without a time header the author is shown only when the sender differs from the
            // previous message or no previous message exists.
            boolean showAuthorHeader = (lastUserID == null) ? true : !lastUserID.equals(from);
            if (showAuthorHeader) {
                msgBuilder.append(getAuthorHtml(from)) //
                        .append("<br/>");
            }
            msgBuilder.append(getBodyHtml(body));
            break;
        }
        
        return msgBuilder.toString();
    }
    
    /**
     * The first message is always LONG. Comparisons are strict, so a delta of exactly 120000 ms
     * gives NONE, and a negative delta from an out-of-order message also gives NONE.
     */
    private int getTimeFormat(long timestamp) {
        int showTime = TIME_FORMAT_NONE;
        if (lastTimestamp == 0) {
            showTime = TIME_FORMAT_LONG;
        } else {
            long timeDelta = timestamp - lastTimestamp;
            if (timeDelta > TIME_LONG_THRESHOLD) {
                showTime = TIME_FORMAT_LONG;
            } else if (timeDelta > TIME_SHORT_THRESHOLD) {
                showTime = TIME_FORMAT_SHORT;
            }
        }
        
        return showTime;
    }
    
    private String getTimeHtml(long timestamp, int showTime) {
        StringBuilder timeBuilder = new StringBuilder();

        timeBuilder.append("<font color=#A0A0A0>");
        timeBuilder.append(ChatMessage.getTime(timestamp, showTime == TIME_FORMAT_LONG));
        timeBuilder.append("</font>");
        
        return timeBuilder.toString();
    }
    
    private String getAuthorHtml(String authorId) {
        // Any sender other than our own bare address is labelled with the partner name set by
        // load.
        String author = authorId.equals(myJid) ? myName : name;

        StringBuilder authorBuilder = new StringBuilder();
        authorBuilder.append("<b>") //
                .append(author) //
                .append(": </b>");
        
        return authorBuilder.toString();
    }
    
    private String getBodyHtml(String body) {
        // escape < and > so they are displayed as text
        body = body.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        String html = EmoticonPreprocessor.createHtml(body);
        
        return html.replaceAll("\n", "<br>");
    }

    private void setupIOListener() {
        ioListener = new ChatListener() {
            @Override
            public void onOutgoingMessage(ChatMessage message) {
                // Outgoing messages are shown while active without checking their recipient
                // against the current partner.
                if (isActive) {
                    updateGUI(message);
                }
            }

            @Override
            public void onIncomingMessage(ChatMessage message) {
                // Messages from other contacts are ignored here; for the open partner the unread
                // counter is reset because the message is on screen.
                if (isActive && message.getFrom().equals(jid)) {
                    updateGUI(message);
                    io.resetUnreadMessages(message.getFrom());
                }
            }

            private void updateGUI(ChatMessage message) {
                displayMessage(message.getFrom(), message.getTo(), message.getBody(), message.getTimestamp());
            }

            @Override
            public void onUnreadMessagesChanged(String from, int count) {
                // nothing
            }
        };
        io.addIOListener(ioListener);
    }
    

    private void setupRosterListener() {
        rosterListener = new RosterListener() {
            @Override
            public void entriesAdded(Collection<String> addresses) {
                // nothing
            }

            @Override
            public void entriesDeleted(Collection<String> addresses) {
                // nothing
            }

            @Override
            public void entriesUpdated(Collection<String> users) {
                // nothing
            }

            @Override
            public void presenceChanged(Presence presence) {
                if (isActive) {
                    // The event's address is reduced to its bare form and the roster's presence
                    // for that address is read, instead of using the event's own presence.
                    String id = StringUtils.parseBareAddress(presence.getFrom());
                    Presence presence2 = roster.getPresence(id);
                    if (presence2 != null && id.equals(jid)) {
                        boolean availability = presence2.isAvailable();
                        // Only changes in the current partner's availability reach the UI, so
                        // repeated presence events with the same value post no notice.
                        if (availability != lastAvailability) {
                            lastAvailability = availability;
                            updateChatUI(availability, true);
                        }
                    }
                }
            }
        };
        roster.addRosterListener(rosterListener);
    }

    /**
     * The send button is enabled only while the partner is available; notices appear only for live
     * changes, never during load.
     */
    private void updateChatUI(boolean availability, boolean showNotification) {
        if (showNotification) {
            String notification = availability ? String.format(getResources().getString(R.string.chat_notice_partner_online), name) : //
                    String.format(getResources().getString(R.string.chat_notice_partner_offline), name);
            displayNotification(notification);
        }
        sendButton.setEnabled(availability);
    }

    private void restoreSoftKeyboard() {
        // Reopens the keyboard only if the emoticon button had hidden it.
        if (wasSoftKeyboardVisible) {
            Utils.showSoftKeyboard(this);
        }
    }

    private void sendOmnitureTrackRequest(String eventAction) {
        // Reports the chat event to Omniture with the given action and no extra data.
        Omniture.track("Chat", eventAction, null);
    }

}
