/*
 * Tests the feed tab: its items and paging, posting a status update, deleting, item details with
 * comments and links, and the check-in map. openFeed signs in and showFeed taps the third tab;
 * waitLoaded then polls until the tab exists and its RefreshButton stops loading, which most steps
 * call before reading. items reduces the adapter's JSONObject entries to a status text or a type,
 * without the footer. Posts made outside the UI go through AddFeedController with a Posted
 * callback that counts successes into a shared array, and the dialogs are read with
 * ShadowDialog.getLatestDialog.
 */
package net.obveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obveno.android.controllers.AddFeedController;
import net.obveno.android.view.RefreshButton;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Feed;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Buschfunk (tab grapevine): feed, paging, status update, delete, item details, comments, links, check-in map. */
@RunWith(Harness.Runner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GrapevineTest {

    @Rule
    public Harness app = new Harness();

    /**
     * Supplies the toast, confirmation and session texts the tests compare against.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * The feed starts with four items; eight posts are made, and the feed shows them only after a
     * refresh, ten a page, with scrolling to the end loading the rest.
     */
    @Test
    public void feedShowsItemsRefreshesAndPagesOlderOnes() {
        ListView list = openFeed();
        String feed = app.text("grapevine");
        assertTrue(feed, feed.contains("Du\nEndlich Semesterferien! Fotos gibt es auf http://www.example.org/ferien\n"));
        assertTrue(feed, feed.contains("\nBen Schulz\nViel Spaß!\nClara Vogel\nSchöne Bilder\nMehr\nClara Vogel\n"
                + "Ist jetzt @ Café Campus eingecheckt: http://www.studivz.net/Location/Place/17 \n"));
        assertTrue(feed, feed.contains("\nAnna Berger\nBin gleich da!\n"));
        List<String> seeded = List.of("Endlich Semesterferien! Fotos gibt es auf www.example.org/ferien",
                "Ist jetzt @ Café Campus eingecheckt: http://www.studivz.net/Location/Place/17 ", "FRIEND_NEW", "PHOTO_NEW");
        assertEquals(seeded, items(list)); // Ben's GADGET_INSTALL is skipped

        // news of the own account since the feed was shown: refresh shows them, newest first, ten a page
        int[] posted = { 0 };
        for (int i = 1; i <= 8; i++) {
            new AddFeedController(app.tab("grapevine"), "u1").addStatusUpdate("Meldung " + i, false, false, new Posted(posted));
            // Each post is awaited before the next, so they go out in order and "Meldung 8" is the
            // newest.
            int sent = i;
            app.waitFor(() -> posted[0] == sent);
        }
        // The posts are not shown until the refresh.
        assertEquals(seeded, items(list));
        ((RefreshButton) app.view("grapevine", R.id.refresh)).findViewById(R.id.refresh_button).performClick();
        waitLoaded("grapevine");
        assertEquals(10, items(list).size());
        assertEquals("Meldung 8", items(list).get(0));
        // Worked example: the first page of 10 holds the 8 new posts and then the first two seeded
        // items at positions 8 and 9.
        assertEquals(seeded.subList(0, 2), items(list).subList(8, 10));

        // scrolled to the end: the page older than the last item's time, without the gadget item
        list.setSelection(9);
        // Selecting the last row loads the next page; 12 items means the two remaining seeded
        // items were added after the first 10.
        app.waitFor(() -> items(list).size() > 10 && !((RefreshButton) app.view("grapevine", R.id.refresh)).isLoading());
        assertEquals(seeded.subList(2, 4), items(list).subList(10, 12));
        assertEquals(12, items(list).size());
    }

    /**
     * An empty update is refused with a toast and starts nothing; a real one shows first in the
     * feed. Long-clicking offers delete only on the own item, and confirming it removes the item.
     */
    @Test
    public void statusUpdateShowsInTheFeedAndOnlyOwnUpdatesAreDeleted() {
        ListView list = openFeed();
        app.view("grapevine", R.id.write_status_update).performClick();
        app.next();
        Activity write = app.tab("write_status_update");
        write.findViewById(R.id.send).performClick();
        assertEquals(res.getString(R.string.invalid_status_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        send(write, "Neu hier: www.example.com");
        assertEquals(res.getString(R.string.status_updated), ShadowToast.getTextOfLatestToast());
        app.next();
        waitLoaded("grapevine");
        assertTrue(app.text("grapevine"), app.text("grapevine").contains("[Was machst du gerade?]\nFoto\nDu\nNeu hier: http://www.example.com\n"));
        assertEquals(5, items(list).size());

        // others' items offer no delete; the own status update goes after its confirmation
        Dialog actions = longClick(list, 2);
        assertEquals("Clara Vogel", ((JSONObject) list.getItemAtPosition(2)).optString("senderName"));
        assertEquals(View.GONE, actions.findViewById(R.id.btn_deleteFeed).getVisibility());
        actions.findViewById(R.id.btn_cancel).performClick();
        actions = longClick(list, 0);
        assertEquals(View.VISIBLE, actions.findViewById(R.id.btn_deleteFeed).getVisibility());
        actions.findViewById(R.id.btn_deleteFeed).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(res.getString(R.string.feed_confirm_delete), ((TextView) confirm.findViewById(android.R.id.text1)).getText().toString());
        confirm.findViewById(R.id.btn_ok).performClick();
        app.waitFor(() -> items(list).size() == 4);
        assertFalse(app.text("grapevine").contains("Neu hier"));
    }

    /**
     * Comments show in the item's details; back in the feed an item shows its two latest comments
     * and counts the rest, so three comments give "1 weiterer Kommentar". An item whose last two
     * comments are the user's takes no further comment, both from the actions and from the
     * details.
     */
    @Test
    public void commentsShowUnderTheItemAndInTheFeedsCount() {
        ListView list = openFeed();
        openDetails(list, 0);
        String details = app.text("feed_details");
        assertTrue(details, details.contains("Kommentieren\nBen Schulz\nViel Spaß!\n") && details.contains("\nClara Vogel\nSchöne Bilder\n"));
        // the status text's link goes through the network's dereferer
        assertEquals(List.of("http://www.obveno.net/Link/Dereferer/mobile/?http://www.example.org/ferien"), links());

        app.view("feed_details", R.id.write_comment).performClick();
        Activity write = commentScreen("Anna Berger");
        write.findViewById(R.id.send).performClick();
        assertEquals(res.getString(R.string.invalid_comment), ShadowToast.getTextOfLatestToast());
        send(write, "Danke euch!");
        app.next();
        waitLoaded("feed_details");
        assertTrue(app.text("feed_details"), app.text("feed_details").endsWith("\nAnna Berger\nDanke euch!\ngerade eben\n"));
        // Back is sent to the details screen directly, with no KeyEvent.
        app.tab("feed_details").onKeyDown(KeyEvent.KEYCODE_BACK, null);
        app.next();
        waitLoaded("grapevine");
        assertTrue(app.text("grapevine"), app.text("grapevine").contains("Clara Vogel\nSchöne Bilder\nAnna Berger\nDanke euch!\n1 weiterer Kommentar\n"));

        // commenting from the feed's item actions; after two own comments in a row the item takes no more
        Dialog actions = longClick(list, 1);
        // Item 1 already has one own comment, "Bin gleich da!", so commenting is still offered.
        assertEquals(View.VISIBLE, actions.findViewById(R.id.btn_commentFeed).getVisibility());
        actions.findViewById(R.id.btn_commentFeed).performClick();
        send(commentScreen("Clara Vogel"), "Bis gleich");
        app.next();
        waitLoaded("grapevine");
        assertTrue(app.text("grapevine"), app.text("grapevine").contains("Anna Berger\nBin gleich da!\nAnna Berger\nBis gleich\n"));
        // Two own comments in a row now, so the comment action is gone.
        actions = longClick(list, 1);
        assertEquals(View.GONE, actions.findViewById(R.id.btn_commentFeed).getVisibility());
        actions.findViewById(R.id.btn_cancel).performClick();
        openDetails(list, 1);
        assertEquals(View.GONE, app.view("feed_details", R.id.write_comment).getVisibility());
    }

    @Test
    public void checkInShowsItsPlacesMap() {
        ListView list = openFeed();
        openDetails(list, 1);
        // The map loads after the details, so the wait is for its progress view to hide.
        app.waitFor(() -> app.view("feed_details", R.id.map_progress).getVisibility() == View.GONE);
        ImageView map = app.view("feed_details", R.id.map);
        assertEquals(View.VISIBLE, map.getVisibility());
        // the stand-in's map is 200 wide; a screen wider than 240 asks for 300
        assertEquals(300, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
        assertEquals(List.of("http://www.obveno.net/Link/Dereferer/mobile/?http://www.studivz.net/Location/Place/17"), links());

        // a check-in text whose place has no http: or www.: the text, and no map
        showFeed();
        app.view("grapevine", R.id.write_status_update).performClick();
        app.next();
        // Posted as a status update, so the new check-in text is item 0.
        send(app.tab("write_status_update"), "Bin @ Mensa eingecheckt: studivz.net/Location/Place/3");
        app.next();
        waitLoaded("grapevine");
        openDetails(list, 0);
        assertTrue(app.text("feed_details").contains("\nBin @ Mensa eingecheckt: studivz.net/Location/Place/3\n"));
        assertEquals(View.GONE, app.view("feed_details", R.id.map).getVisibility());
        assertEquals(View.GONE, app.view("feed_details", R.id.map_progress).getVisibility());
    }

    /**
     * Once every session has ended, a Home refresh leads to the login screen with the
     * expired-session toast; after logging in again the feed shows its four items and takes a new
     * update.
     */
    @Test
    public void signedInAgainAfterTheSessionEndedTheFeedShowsAndTakesAStatusUpdate() throws Exception {
        openFeed();
        app.startStandIn(); // ends every session
        app.root.getTabWidget().getChildAt(0).performClick();
        app.view("home", R.id.refresh_button).performClick();
        app.waitStarted();
        // The refresh finds the session ended and starts the login screen, which app.next returns.
        LoginActivity login = (LoginActivity) app.next();
        assertEquals(res.getString(R.string.error_session_expired), ShadowToast.getTextOfLatestToast());
        app.logIn(login, "anna@example.org", "anna123");
        app.next();
        assertEquals(4, items(showFeed()).size());
        app.view("grapevine", R.id.write_status_update).performClick();
        app.next();
        send(app.tab("write_status_update"), "Wieder da");
        assertEquals(res.getString(R.string.status_updated), ShadowToast.getTextOfLatestToast());
    }

    /** Signs in and opens the Buschfunk. */
    private ListView openFeed() {
        app.signIn("anna@example.org", "anna123");
        return showFeed();
    }

    /** Opens the Buschfunk from the tab bar. */
    private ListView showFeed() {
        // Child 2 of the tab bar is the feed tab.
        app.root.getTabWidget().getChildAt(2).performClick();
        waitLoaded("grapevine");
        return app.view("grapevine", android.R.id.list);
    }

    /** Taps the feed's item: its details, loaded. */
    private void openDetails(ListView list, int position) {
        // The position is used for both position and id, so the list needs no ids.
        list.performItemClick(list.getChildAt(position), position, position);
        app.next();
        waitLoaded("feed_details");
    }

    /** The comment screen just started, with whom it addresses. */
    private Activity commentScreen(String to) {
        app.waitStarted();
        app.next();
        Activity write = app.tab("write_comment");
        // The header must name the author of the item being commented on.
        assertEquals("Kommentar zu " + to, ((TextView) write.findViewById(R.id.comment_to)).getText().toString());
        return write;
    }

    /** Writes the text into the screen's field and sends it; waits until the screen goes back. */
    private void send(Activity screen, String text) {
        ((TextView) screen.findViewById(R.id.et_content)).setText(text);
        screen.findViewById(R.id.send).performClick();
        app.waitStarted();
    }

    private void waitLoaded(String tag) {
        // The tab is checked for null first, since app.view is only read once the tab exists.
        app.waitFor(() -> app.tab(tag) != null && !((RefreshButton) app.view(tag, R.id.refresh)).isLoading());
    }

    /** The feed's items: a status update's text, else the type. */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        // Stops before the footer views, so the count is feed entries only.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            JSONObject item = (JSONObject) list.getItemAtPosition(i);
            // Falls back to the item's type when the first data entry has no text, as for
            // FRIEND_NEW.
            items.add(item.optJSONArray("data").optJSONObject(0).optString("text", item.optString("type")));
        }
        return items;
    }

    private static Dialog longClick(ListView list, int position) {
        // Calls the listener directly; the item actions dialog it shows is then the latest dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        return ShadowDialog.getLatestDialog();
    }

    /** The links of the status text in the item details. */
    private List<String> links() {
        // The status text view inside the details' feed view, not another view with the same id.
        TextView text = app.tab("feed_details").findViewById(R.id.feed).findViewById(R.id.text);
        List<String> links = new ArrayList<>();
        // Collects every URLSpan over the whole text, in the order getSpans returns them.
        for (URLSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)) {
            links.add(span.getURL());
        }
        return links;
    }

    /**
     * Counts each success into the shared array; any server or RPC error fails the test with an
     * AssertionError.
     */
    private static class Posted implements VZRpcCallback<Feed> {
        private final int[] count;

        Posted(int[] count) {
            this.count = count;
        }

        public void onSuccess(Feed result) {
            count[0]++;
        }

        public void onVZServerException(VZServerException e) {
            throw new AssertionError(e);
        }

        public void onRpcException(RpcException e) {
            throw new AssertionError(e);
        }
    }
}
