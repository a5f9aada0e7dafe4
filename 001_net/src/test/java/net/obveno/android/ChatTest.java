/*
 * Exercises the app's chat under Robolectric. The Harness rule, built with chat, signs one account
 * in, and every other account is a separate Smack XMPPConnection opened by login, whose presence
 * and messages the app must reflect. Tests act through the UI, then poll with app.waitFor for what
 * the roster, chat screen and tab badge show, and with waitUntil for state the other clients see
 * on Smack's own threads. The helpers row, text, history and badge read laid-out rows, trimmed
 * view texts, the conversation adapter and the chat tab's indicator, and Settings reads the stored
 * chat switch that the roster's toggle writes.
 */
package net.obveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.obveno.android.tools.Settings;
import net.obveno.android.view.styled.StyledToggleView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.chat.ChatServer;

/** The chat: roster and presence, chat on and off, conversations, unread counts, offline and reconnect. */
@RunWith(Harness.Runner.class)
public class ChatTest {

    /**
     * Bare address under which the other clients see the signed-in account, in the scheme login
     * builds: the email's @ escaped as \40 and the server domain appended. Friends send to it, and
     * the conversation test checks that the app's own messages come from it.
     */
    private static final String ANNA = "anna\\40example.org@vz.net";

    /**
     * Built with withChat; app.chat is the chat server handle that the reconnect test stops and
     * then replaces with a new one.
     */
    @Rule
    public Harness app = new Harness().withChat();

    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    /**
     * Reads the same stored chat switch the roster toggle writes, so tests can check it after a
     * click or preset it to off before signing in.
     */
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    /**
     * One roster across several presence changes: starts empty, gains and loses Ben as he logs in
     * and out, then loses and regains Clara's visibility as the user switches chat off and on
     * again.
     */
    @Test
    public void rosterFollowsPresenceAndChatTurnsOffAndOn() throws Exception {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        RosterActivity roster = openRoster(root);
        ListView online = roster.findViewById(R.id.online_friends_list);
        TextView notice = roster.findViewById(R.id.notice);
        assertFalse(notice.isShown());
        assertTrue(roster.findViewById(R.id.empty).isShown());

        XMPPConnection ben = login("ben@example.org");
        // The roster fills asynchronously after Ben's presence reaches the app, so the row is
        // polled for rather than read at once.
        app.waitFor(() -> row(online, "Ben Schulz") != null);
        View row = row(online, "Ben Schulz");
        assertEquals(res.getString(R.string.chat_status_available), text(row, R.id.status));
        ImageView avatar = row.findViewById(R.id.avatar);
        // The avatar's tag is set to the friend's avatar URL when the row binds, but the image
        // arrives later, hence the separate wait below.
        assertEquals(app.user("u2").avatarUrl(), avatar.getTag());
        app.waitFor(() -> avatar.getDrawable() != null);
        ben.disconnect();
        app.waitFor(() -> row(online, "Ben Schulz") == null);

        XMPPConnection clara = login("clara@example.org");
        app.waitFor(() -> row(online, "Clara Vogel") != null);
        StyledToggleView toggle = roster.findViewById(R.id.toggle_button);
        assertTrue(toggle.isToggled()); // the switch shows "on" (its image 1)
        toggle.performClick();
        app.waitFor(notice::isShown);
        assertFalse(toggle.isToggled());
        assertEquals(res.getString(R.string.chat_deactivated), notice.getText().toString());
        assertFalse(roster.findViewById(R.id.tabs).isShown());
        assertFalse(settings.getChatEnabled());
        // Polled with waitUntil, not app.waitFor, because Clara's roster is updated on her
        // connection's threads, not on the app's looper; she must see the user go unavailable once
        // chat is off.
        waitUntil(() -> !clara.getRoster().getPresence(ANNA).isAvailable());
        // the user turns it on again a moment later, once the connection has closed (it closes on its
        // own thread after telling the screen)
        waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(XMPPConnection.class.getName()) && frame.getMethodName().equals("shutdown")));

        // The second click reconnects: Clara's row comes back, the notice hides, the stored switch
        // is true again and Clara sees the user as available.
        toggle.performClick();
        app.waitFor(() -> row(online, "Clara Vogel") != null);
        assertFalse(notice.isShown());
        assertTrue(toggle.isToggled());
        assertTrue(settings.getChatEnabled());
        assertTrue(clara.getRoster().getPresence(ANNA).isAvailable());
        clara.disconnect(); // the new connection's roster reports it
        app.waitFor(() -> row(online, "Clara Vogel") == null);
    }

    /**
     * Ben's collector is created before the user signs in, so it already holds the user's first
     * message when nextResult reads it.
     */
    @Test
    public void conversationSendsReceivesKeepsHistoryAndCountsUnread() throws Exception {
        XMPPConnection ben = login("ben@example.org");
        // Collects only Message packets; nextResult(10_000) blocks for up to ten seconds and
        // yields null on timeout, which would then fail the cast check.
        PacketCollector bensInbox = ben.createPacketCollector(new PacketTypeFilter(Message.class));
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        RosterActivity roster = openRoster(root);
        ListView online = roster.findViewById(R.id.online_friends_list);
        app.waitFor(() -> row(online, "Ben Schulz") != null);

        ChatActivity chat = openChat(online, "Ben Schulz");
        assertEquals("Ben Schulz", text(chat.getWindow().getDecorView(), R.id.header_text));
        ((TextView) chat.findViewById(R.id.input)).setText("Hallo Ben");
        chat.findViewById(R.id.send_btn).performClick();
        // Runs the app's pending work so the send has gone out before the test blocks on Ben's
        // inbox.
        app.idle();
        Message got = (Message) bensInbox.nextResult(10_000);
        assertEquals("Hallo Ben", got.getBody());
        assertEquals(ANNA, StringUtils.parseBareAddress(got.getFrom()));
        assertEquals(0, ((TextView) chat.findViewById(R.id.input)).length());
        send(ben, ANNA, "Hallo Anna");
        app.waitFor(() -> history(chat).size() == 2);
        // The history shows the sender's name only when the sender changes: the first entry ends
        // with the user's name and text, Ben's reply carries his name, and later at index 2 Ben's
        // second message is the text alone.
        assertTrue(history(chat).get(0), history(chat).get(0).endsWith("Anna Berger: \nHallo Ben"));
        assertEquals("Ben Schulz: \nHallo Anna", history(chat).get(1));
        // With the conversation open, Ben's reply counts as read, so the chat tab shows no unread
        // badge.
        assertFalse(badge(root).isShown());

        // Back on the roster the conversation is no longer in view, so the next message counts as
        // unread: the badge shows "1" and Ben's row shows "1" as well.
        openRoster(root);
        send(ben, ANNA, "Bist du da?");
        app.waitFor(() -> badge(root).isShown());
        assertEquals("1", badge(root).getText().toString());
        app.waitFor(() -> "1".equals(text(row(online, "Ben Schulz"), R.id.unread_message_number)));

        // Reopening the conversation keeps the earlier two entries, adds the unread one as the
        // third and clears the badge.
        ChatActivity again = openChat(online, "Ben Schulz");
        assertEquals(3, history(again).size());
        assertEquals("Bist du da?", history(again).get(2));
        assertFalse(badge(root).isShown());

        // When the partner disconnects, a notice naming him is appended as a fourth entry and
        // sending is disabled.
        ben.disconnect();
        app.waitFor(() -> history(again).size() == 4);
        assertEquals(String.format(res.getString(R.string.chat_notice_partner_offline), "Ben Schulz"), history(again).get(3));
        assertFalse(again.findViewById(R.id.send_btn).isEnabled());
    }

    /**
     * Chat is off before sign-in, so the three messages reach the server while the app is not
     * connected; switching chat on delivers them, and the badge sums them to "3" while the current
     * chats list counts 2 for Ben and 1 for Clara.
     */
    @Test
    public void offlineMessagesArriveAtReconnectAndCountPerConversation() throws Exception {
        settings.setChatEnabledAndSave(false);
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        // Each pair is a sender's email and the body that sender leaves.
        for (String[] from : new String[][] { { "ben@example.org", "Eins" }, { "ben@example.org", "Zwei" }, { "clara@example.org", "Drei" } }) {
            XMPPConnection friend = login(from[0]);
            send(friend, ANNA, from[1]);
            new VCard().load(friend); // answered once the message is through, which closing at once could lose
            friend.disconnect();
        }
        RosterActivity roster = openRoster(root);
        // The stored switch was false, so the roster opens showing the deactivated notice.
        assertEquals(res.getString(R.string.chat_deactivated), text(roster.getWindow().getDecorView(), R.id.notice));
        roster.findViewById(R.id.toggle_button).performClick();
        app.waitFor(() -> "3".equals(badge(root).getText().toString()));

        // The current chats tab lists conversations, including those with partners who are now
        // offline.
        roster.findViewById(R.id.btn_current_chats).performClick();
        ListView chats = roster.findViewById(R.id.current_chats_list);
        app.waitFor(() -> row(chats, "Clara Vogel") != null);
        assertEquals("2", text(row(chats, "Ben Schulz"), R.id.unread_message_number));
        assertEquals("1", text(row(chats, "Clara Vogel"), R.id.unread_message_number));
        assertEquals(res.getString(R.string.chat_status_unavailable), text(row(chats, "Ben Schulz"), R.id.status));

        ChatActivity chat = openChat(chats, "Ben Schulz"); // offline, but with a history
        assertTrue(history(chat).get(0), history(chat).get(0).endsWith("Ben Schulz: \nEins"));
        assertEquals("Zwei", history(chat).get(1));
        assertFalse(chat.findViewById(R.id.send_btn).isEnabled());
        // Reading Ben's conversation takes his 2 messages off the badge, leaving Clara's 1 of the
        // earlier 3.
        assertEquals("1", badge(root).getText().toString());
        openRoster(root);
        // An unread count of zero shows as an empty cell, which text returns as "".
        app.waitFor(() -> "".equals(text(row(chats, "Ben Schulz"), R.id.unread_message_number)));
        assertEquals("1", text(row(chats, "Clara Vogel"), R.id.unread_message_number));
    }

    /**
     * The server is stopped while Ben is online: the roster empties and shows the server notice;
     * with the network taken away, the retry after five seconds shows the no-network notice; with
     * server and network back, the next retry reconnects.
     */
    @Test
    public void lostServerAndNetworkShowNoticesAndTheChatReconnects() throws Exception {
        XMPPConnection ben = login("ben@example.org");
        RosterActivity roster = openRoster(app.signIn("anna@example.org", "anna123"));
        ListView online = roster.findViewById(R.id.online_friends_list);
        TextView notice = roster.findViewById(R.id.notice);
        app.waitFor(() -> row(online, "Ben Schulz") != null);

        app.chat.stop();
        app.waitFor(notice::isShown);
        assertEquals(res.getString(R.string.chat_offline_server_unavailable), notice.getText().toString());
        assertNull(row(online, "Ben Schulz"));
        ConnectivityManager connectivity = (ConnectivityManager) roster.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network info is kept in network so it can be restored after the server is
        // back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the first retry
        app.waitFor(() -> res.getString(R.string.chat_offline_no_network).equals(notice.getText().toString()));

        // A new server is started on the same users from app.api, and Ben logs in again, since his
        // earlier connection went to the stopped server.
        app.chat = ChatServer.start(app.api.users());
        ben = login("ben@example.org");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Another five seconds of looper time, so the app's next retry runs now that the network
        // is present again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        app.waitFor(() -> row(online, "Ben Schulz") != null);
        assertFalse(notice.isShown());
    }

    /**
     * Clicks the tab bar child of the chat roster tab, runs pending work, and returns that tab's
     * activity from the harness.
     */
    private RosterActivity openRoster(SplashActivity root) {
        root.getTabWidget().getChildAt(root.getTabHost().getTabLocation("chat_roster")).performClick();
        app.idle();
        return (RosterActivity) app.tab("chat_roster");
    }

    /**
     * The named row must be laid out, because row returns null otherwise; the click goes through
     * performItemClick with the row's adapter position, and app.next brings up the chat tab that
     * is returned.
     */
    private ChatActivity openChat(ListView list, String name) {
        View row = row(list, name);
        list.performItemClick(row, list.getPositionForView(row), 0);
        app.next();
        return (ChatActivity) app.tab("chat");
    }

    /** The chat tab's unread badge. */
    private static TextView badge(SplashActivity root) {
        // The badge is the text1 view inside the chat roster tab's indicator view.
        return ((View) root.getTabHost().getTabSpecByTag("chat_roster").getIndicator()).findViewById(android.R.id.text1);
    }

    /** The row of the list that shows this name. */
    private static View row(ListView list, String name) {
        // Only laid-out children are scanned, so a name in a row scrolled out of view is not found
        // and null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.fullname))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The text shown in the view with this id. */
    private static String text(View view, int id) {
        View text = view.findViewById(id);
        // A missing view and an empty text both give "", which lets callers compare an absent
        // count with "" directly.
        return text == null ? "" : Harness.text(text).trim();
    }

    /**
     * Each adapter item's toString, trimmed, in adapter order, so entries scrolled out of view are
     * included too.
     */
    private static List<String> history(ChatActivity chat) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.chat_history)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add(adapter.getItem(i).toString().trim());
        }
        return lines;
    }

    /** Another account's client. */
    private static XMPPConnection login(String email) throws Exception {
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("jabber.vz.net", 5222, "vz.net"));
        connection.connect();
        connection.login(email.replace("@", "\\40") + "@vz.net", email.substring(0, email.indexOf('@')) + "123", "test");
        return connection;
    }

    private static void send(XMPPConnection from, String to, String body) {
        // A chat-type message to the given bare address, sent without waiting for any answer.
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        from.sendPacket(message);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms against a real-time deadline of ten seconds and fails by assertion
        // once it passes; a condition that is already true returns without sleeping.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }
}
