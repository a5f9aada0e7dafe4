/*
 * Drives the messaging screens end to end through the Harness rule: it signs in, switches tabs by
 * intents, clicks list rows and buttons, and then compares what the screens show with the user
 * records the harness's backend keeps. Loading, sending and status changes finish asynchronously,
 * so every check that depends on them waits through app.waitFor instead of asserting at once. The
 * messages field is set by openMessages and read by the later lookups, so a test must call
 * openMessages before those lookups. Confirmation dialogs are answered through the latest
 * ShadowDialog, and results are read from ShadowToast and the adapters' JSON items. The chat tests
 * cover inserting emoticon codes from a dialog, showing them as image spans, and the static
 * code-to-HTML conversion.
 */
package net.obveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.obveno.android.chat.ChatMessage;
import net.obveno.android.emoticons.EmoticonPreprocessor;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Messages: inbox and outbox, reading, deleting, writing, replying, forwarding; emoticons. */
@RunWith(Harness.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MessagesTest {

    /**
     * Supplies sign-in, tab and view lookup, intent delivery, waiting and the backend user records
     * that every test here relies on.
     */
    @Rule
    public Harness app = new Harness();

    /**
     * Stays null until openMessages assigns it, and each later view lookup goes through it.
     */
    private MessagesActivity messages;

    @Test
    public void inboxAndOutboxOpenMarkReadAndDelete() {
        app.signIn("anna@example.org", "anna123");
        ((View) app.view("home", R.id.messages_teaser).findViewById(R.id.box_item)).performClick();
        ListView inbox = openMessages();
        assertEquals(Arrays.asList("Lerngruppe", "Party am Samstag"), shownSubjects(inbox));

        inbox.performItemClick(null, 0, 0); // Lerngruppe from Ben, new
        String opened = Harness.text(messages.findViewById(R.id.inbox_message));
        assertTrue(opened, opened.startsWith("Ben Schulz\nLerngruppe\nDonnerstag 14 Uhr in der Bibliothek?\n"));
        // The status changes only after the opened message is reported read, so the test waits on
        // the adapter's item before it checks the backend record on the next line.
        app.waitFor(() -> "read".equals(item(inbox, 0).optString("status")));
        assertEquals("read", inbox("u1").get(0).optString("status"));
        app.back();
        assertTrue(inbox.isShown());
        switchTo("home");
        // The teaser counts unread messages; with the only new one now read, it must reach zero.
        app.waitFor(() -> Harness.text(app.view("home", R.id.messages_teaser)).contains("Du hast 0 neue Nachrichten."));

        switchTo("messages");
        inbox.performItemClick(null, 0, 0);
        View delete = messages.findViewById(R.id.inbox_message).findViewById(R.id.btn_delete);
        // Cancelling comes first and must leave the message in place; the OK on the next line is
        // what deletes it.
        confirm(delete, R.id.btn_cancel);
        confirm(delete, R.id.btn_ok);
        app.waitFor(() -> inbox.isShown());
        assertEquals("Die Nachricht wurde gelöscht.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Party am Samstag"), shownSubjects(inbox));
        // Of the two inbox messages, one remains with the backend as well as on screen.
        assertEquals(1, inbox("u1").size());

        messages.findViewById(R.id.inbox).findViewById(R.id.btn_outbox).performClick();
        ListView outbox = messages.findViewById(R.id.outbox).findViewById(android.R.id.list);
        app.waitFor(() -> outbox.isShown() && shownSubjects(outbox).equals(Arrays.asList("Skript")));
        outbox.performItemClick(null, 0, 0);
        assertTrue(Harness.text(messages.findViewById(R.id.outbox_message)).startsWith("Ben Schulz\nSkript\n"));
        app.back();
        assertTrue(outbox.isShown());
        outbox.performItemClick(null, 0, 0);
        confirm(messages.findViewById(R.id.outbox_message).findViewById(R.id.btn_delete), R.id.btn_ok);
        // The placeholder row has no subject view, so shownSubjects then returns an empty list.
        app.waitFor(() -> outbox.isShown() && Harness.text(outbox).contains("Keine Nachrichten vorhanden."));
        assertTrue(shownSubjects(outbox).isEmpty());
    }

    /** Deletes before the ad's row, pages, opens after it: the rows shown stay those of the data. */
    @Test
    public void pagingOpeningAndDeletingAroundTheAd() {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        // Eleven messages go to the user's own inbox, each awaited before the next is sent, so
        // Notiz 11 ends up newest; with the two existing messages the inbox holds 13.
        for (int i = 1; i <= 11; i++) {
            // A one-element array lets the anonymous callback set a flag that the waitFor lambda
            // reads, since locals captured by both must be effectively final.
            boolean[] sent = { false };
            VZApiClient.getInstance(root).writeMessage(Arrays.asList("u1"), "Notiz " + i, "Text " + i, new VZRpcCallback<VZCommonResponse>() {
                public void onSuccess(VZCommonResponse result) {
                    sent[0] = true;
                }

                public void onRpcException(RpcException e) {
                }

                public void onVZServerException(VZServerException e) {
                }
            });
            app.waitFor(() -> sent[0]);
        }
        switchTo("messages");
        ListView inbox = openMessages();
        // Of the 13 messages only the first page of 10 is loaded at first.
        assertEquals(10 + 1 + 1, inbox.getAdapter().getCount()); // a page, the ad's row, the footer
        inbox.performItemClick(null, 0, 0); // Notiz 11, before the ad
        confirm(messages.findViewById(R.id.inbox_message).findViewById(R.id.btn_delete), R.id.btn_ok);
        app.waitFor(() -> inbox.isShown());
        // shownSubjects skips the ad's row, so these are the first four message rows after Notiz
        // 11 was removed.
        assertEquals(Arrays.asList("Notiz 10", "Notiz 9", "Notiz 8", "Notiz 7"), shownSubjects(inbox).subList(0, 4));

        // Selecting a row near the end of the list makes it load the next page.
        inbox.setSelection(9);
        app.waitFor(() -> inbox.getAdapter().getCount() > 11);
        // 13 minus the deleted one leaves 12 messages, and all 12 are now loaded, so no message
        // was skipped or loaded twice when paging after the deletion.
        assertEquals(12 + 1 + 1, inbox.getAdapter().getCount()); // the next page follows the deleted message
        inbox.setSelection(0);
        // Adapter position 4 includes the ad's row among the positions above it, so it holds the
        // fourth message, Notiz 7.
        inbox.performItemClick(null, 4, 0); // Notiz 7, after the ad
        assertTrue(Harness.text(messages.findViewById(R.id.inbox_message)).contains("Notiz 7\nText 7\n"));
        app.waitFor(() -> "read".equals(item(inbox, 4).optString("status")));
        // The item behind position 4 is also Notiz 7, so the opened row and the adapter's data
        // agree past the ad.
        assertEquals("Notiz 7", item(inbox, 4).optString("title"));
    }

    @Test
    public void writesRepliesAndForwards() {
        app.signIn("anna@example.org", "anna123");
        switchTo("messages");
        openMessages();
        messages.findViewById(R.id.inbox).findViewById(R.id.write_message).performClick();
        show("write_message");
        text(R.id.subject).setText("Hallo");
        text(R.id.et_content).setText("Wie geht's?");
        // With no receiver picked, sending is refused with a toast and the write screen stays
        // open.
        send();
        assertEquals("Bitte wähle einen Empfänger aus deinen Freunden aus.", ShadowToast.getTextOfLatestToast());
        pick("Ben Schulz");
        // Content made only of spaces counts as empty and is refused.
        text(R.id.et_content).setText("  ");
        send();
        assertEquals("Bitte gib eine Nachricht ein.", ShadowToast.getTextOfLatestToast());
        text(R.id.et_content).setText("Wie geht's?");
        send();
        // Only a successful send returns to the messages tab.
        show("messages");
        assertEquals("Die Nachricht wurde gesendet.", ShadowToast.getTextOfLatestToast());
        // u2 is the friend picked above; the backend keeps the newest message first.
        assertEquals("Hallo", inbox("u2").get(0).optString("title"));
        assertEquals("Wie geht's?", inbox("u2").get(0).optString("content"));
        messages.findViewById(R.id.inbox).findViewById(R.id.btn_outbox).performClick();
        ListView outbox = messages.findViewById(R.id.outbox).findViewById(android.R.id.list);
        app.waitFor(() -> outbox.isShown() && shownSubjects(outbox).equals(Arrays.asList("Hallo", "Skript")));

        messages.findViewById(R.id.outbox).findViewById(R.id.btn_inbox).performClick();
        ListView inbox = messages.findViewById(R.id.inbox).findViewById(android.R.id.list);
        inbox.performItemClick(null, 0, 0); // Lerngruppe from Ben
        messages.findViewById(R.id.inbox_message).findViewById(R.id.btn_reply).performClick();
        show("write_message");
        // Replying fills in the sender as receiver, prefixes the subject and leaves the body
        // empty.
        assertEquals("Ben Schulz", text(R.id.receiver).getText().toString());
        assertEquals("AW: Lerngruppe", text(R.id.subject).getText().toString());
        assertEquals("", text(R.id.et_content).getText().toString());
        text(R.id.et_content).setText("Ich bin dabei.");
        send();
        show("messages");
        assertEquals("AW: Lerngruppe", inbox("u2").get(0).optString("title"));
        // Sending the reply marks the original message as answered.
        assertEquals("answered", inbox("u1").get(0).optString("status"));

        // Position 1 is the second message, which was not deleted in this test.
        inbox.performItemClick(null, 1, 0); // Party from Clara
        messages.findViewById(R.id.inbox_message).findViewById(R.id.btn_forward).performClick();
        show("write_message");
        // Forwarding leaves the receiver empty and quotes the original in the body under a header.
        assertEquals("", text(R.id.receiver).getText().toString());
        assertEquals("WG: Party am Samstag", text(R.id.subject).getText().toString());
        String body = text(R.id.et_content).getText().toString();
        // The date line varies, so only the text before and after it is checked.
        assertTrue(body, body.startsWith("\n\n-------- Weitergeleitete Nachricht --------\nVon: Clara Vogel\nDatum: "));
        assertTrue(body, body.endsWith("\nAn: Anna Berger\n\nKommst du auch? Ab 20 Uhr bei mir."));
        pick("Ben Schulz");
        send();
        show("messages");
        assertEquals("WG: Party am Samstag", inbox("u2").get(0).optString("title"));
        // The prefilled body is sent unchanged.
        assertEquals(body, inbox("u2").get(0).optString("content"));
    }

    /** The emoticon dialog of the chat inserts a code; a chat message's code shows as an image. */
    @Test
    public void emoticonsInsertedAndShown() {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        // The '@' of the e-mail address is escaped as \40 inside the chat address.
        String ben = "ben\\40example.org@vz.net";
        ((VZApplication) root.getApplication()).getChatManager().getIO()
                .onIncomingMessage(new ChatMessage(ben, "anna\\40example.org@vz.net", "Hallo :-) x(", System.currentTimeMillis()));
        app.idle();
        root.startActivity(Utils.getMainTabSwitchToChatIntent(ben));
        app.next();
        ChatActivity chat = (ChatActivity) app.tab("chat");
        ListView history = chat.findViewById(R.id.chat_history);
        // The adapter's last item is the newest message, already converted to a Spanned.
        Spanned shown = (Spanned) history.getAdapter().getItem(history.getAdapter().getCount() - 1);
        // The two codes become two image spans, and the surrounding text stays as text.
        assertEquals(2, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        assertTrue(shown.toString(), shown.toString().contains("Hallo "));

        EditText input = chat.findViewById(R.id.input);
        input.setText("Super");
        chat.findViewById(R.id.emoticon_btn).performClick();
        Dialog emoticons = ShadowDialog.getLatestDialog();
        emoticons.findViewById(R.id.emoticon_0_1).performClick();
        // The picked code is appended to the existing text, followed by a space, and picking it
        // also closes the dialog.
        assertEquals("Super:D ", input.getText().toString());
        assertFalse(emoticons.isShowing());
    }

    /** The longest code wins, descriptive codes before ordinary ones, escaped codes too. */
    @Test
    public void emoticonCodes() {
        // Worked case: ":-((" is matched whole and gives image 5; ":oops:" and the HTML-escaped
        // form of :"> both give image 6; "a:b" contains no code and stays as it is.
        assertEquals("<img src=\"5\" /> <img src=\"6\" /> <img src=\"6\" /> a:b",
                EmoticonPreprocessor.createHtml(":-(( :oops: :\"&gt; a:b"));
    }

    private ListView openMessages() {
        messages = (MessagesActivity) show("messages");
        ListView inbox = messages.findViewById(R.id.inbox).findViewById(android.R.id.list);
        // Waits until the adapter holds more than one row, which the tests use as the sign that
        // the first load has arrived.
        app.waitFor(() -> inbox.getAdapter().getCount() > 1);
        return inbox;
    }

    /** Delivers the started intents until the tab with this tag is shown. */
    private Activity show(String tag) {
        // Each app.next() delivers one pending started intent; the condition holds only once none
        // is left and the tab exists with its window shown.
        app.waitFor(() -> app.next() == null && app.tab(tag) != null && app.tab(tag).getWindow().getDecorView().isShown());
        return app.tab(tag);
    }

    private void switchTo(String tag) {
        // Tab switches are started from the root activity and take effect only when next()
        // delivers them.
        app.root.startActivity(Utils.getTabSwitchIntent(tag));
        app.next();
    }

    private void confirm(View button, int answer) {
        button.performClick();
        // The answer id selects the button in the dialog that the click opened; idling then runs
        // the work that answer posted.
        ShadowDialog.getLatestDialog().findViewById(answer).performClick();
        app.idle();
    }

    /** A field of the write screen. */
    private TextView text(int id) {
        return app.view("write_message", id);
    }

    /** Picks a friend from the names the typed letters offer (the screen's window has the focus). */
    private void pick(String name) {
        // Open dialogs are dismissed and the window is told it has focus, so the completion popup
        // of the receiver field can appear.
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        ((ShadowViewRootImpl) Shadow.extract(app.root.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        AutoCompleteTextView receiver = (AutoCompleteTextView) text(R.id.receiver);
        receiver.requestFocus();
        app.waitFor(() -> { // letters typed before the friends arrive find no one, so they are typed again
            if (!receiver.isPopupShowing()) {
                // Two letters are enough to make the field offer matching friends.
                receiver.setText(name.substring(0, 2));
            }
            return receiver.isPopupShowing();
        });
        ListView names = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        app.waitFor(() -> names.getChildCount() > 0);
        // The first offered name is taken, and it must fill in the full name.
        names.performItemClick(names.getChildAt(0), 0, 0);
        assertEquals(name, receiver.getText().toString());
    }

    private void send() {
        app.tab("write_message").findViewById(R.id.send).performClick();
    }

    private static JSONObject item(ListView list, int position) {
        return (JSONObject) list.getAdapter().getItem(position);
    }

    /** The subjects on the rows shown, top to bottom. */
    private static List<String> shownSubjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        // Only rows currently laid out as children count, so rows scrolled out of view are not
        // included.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = list.getChildAt(i).findViewById(R.id.subject);
            // Rows without a subject view, such as the ad, the footer or the placeholder, are
            // skipped.
            if (subject != null) {
                subjects.add(subject.getText().toString());
            }
        }
        return subjects;
    }

    /** The user's inbox at the stand-in, newest first. */
    private List<JSONObject> inbox(String userId) {
        // Each record is kept as a JSON string and parsed here; a parse error is rethrown
        // unchecked because the stream lambda cannot throw JSONException.
        return app.user(userId).inbox().stream().map(json -> {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
    }
}
