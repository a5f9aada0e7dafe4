/*
 * Drives the signed-in app through its more tab, its settings and information screens, the
 * long-click editing of the tab bar, and its ads and tracking. Each test starts from
 * Harness.signIn. Helpers locate a tab widget child by the tab's position in bar(), which keeps
 * only specs with an indicator, so indices line up with the visible bar. Clicks are followed by
 * idle() or next(), so posted work and started intents are delivered before the assertions run.
 * restart() ends the app with back on home and launches it again, which lets tests check what
 * outlives the app.
 */
package net.obveno.android;

import static net.obveno.android.Harness.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obveno.android.model.SimpleListItem;
import net.obveno.android.tools.Settings;
import net.obveno.android.view.GifView;
import net.obveno.android.view.tabs.VZTabHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The more tab, settings, information, the tab bar's layout, ads and tracking. */
@RunWith(Harness.Runner.class)
public class MoreTest {

    @Rule
    public Harness app = new Harness();

    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    /**
     * Read by the tests to see what the app stored (token, chat credentials, tab bar) and written
     * once to preset tracking before sign-in.
     */
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    @Test
    public void moreListsHiddenTabsOpensInformationAndLogsOut() throws Exception {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        String token = settings.getAccessTokenAndSecret().getValue1();
        clickTab(root, "more");
        List<String> items = moreItems();
        assertEquals(Arrays.asList("Einstellungen", "Informationen", "Abmelden"), items.subList(4, 7));
        // Only the last three entries have a fixed order; for the first four, the hidden tabs,
        // only their presence is asserted.
        assertTrue(items.toString(), items.subList(0, 4).containsAll(Arrays.asList("Freunde", "Suche", "Ticker", "Gutscheine")));

        clickMore("Freunde");
        assertTrue(app.tab("friends") instanceof FriendsActivity);
        // The current tab is found by taking the spec at getCurrentTab() and reading its tag.
        assertEquals("friends", root.getTabHost().getTabSpecs().get(root.getTabHost().getCurrentTab()).getTag());

        clickTab(root, "more");
        clickMore("Informationen");
        InformationActivity info = (InformationActivity) app.tab("information");
        info.findViewById(R.id.information_item_about).performClick();
        assertEquals("Version 2.0", Harness.text(info.findViewById(R.id.information_about)).split("\n")[1]);
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        WebView web = info.findViewById(R.id.information_webview);
        int[] entries = { R.id.information_impressum, R.id.information_agb, R.id.information_privacy, R.id.information_code_of_conduct };
        String[] titles = { "Impressum", "AGB", "Datenschutz", "Verhaltenskodex" };
        for (int i = 0; i < entries.length; i++) {
            info.findViewById(entries[i]).performClick();
            assertEquals(View.VISIBLE, web.getVisibility());
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, fetch(url).contains("studiVZ: " + titles[i]));
            info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(View.GONE, web.getVisibility());
            assertEquals(View.VISIBLE, info.findViewById(R.id.information_main).getVisibility());
        }

        clickTab(root, "more");
        assertTrue(app.api.tokens().contains(token));
        clickMore("Abmelden");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(res.getString(R.string.studi_really_logout), Harness.text(confirm.findViewById(android.R.id.text1)).trim());
        confirm.findViewById(R.id.btn_ok).performClick();
        // Logging out finishes asynchronously, so the test waits until an activity has been
        // started and only then delivers it with next().
        app.waitStarted();
        assertTrue(app.next() instanceof LoginActivity);
        // After logout the server has dropped the token, both stored credentials are null and the
        // tab container is finishing.
        assertFalse(app.api.tokens().contains(token));
        assertNull(settings.getAccessTokenAndSecret());
        assertNull(settings.getChatCredentials());
        assertTrue(root.isFinishing());
    }

    @Test
    public void settingsAreKeptAndFollowedByTickerAndCoupons() {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        clickTab(root, "more");
        clickMore("Einstellungen");
        // Targeting on, places and coupons off; the restart that follows proves these choices are
        // stored, not only held by the screen.
        check(true, false, false);
        root = restart(root);

        clickTab(root, "more");
        clickMore("Einstellungen");
        SettingsActivity screen = (SettingsActivity) app.tab("settings");
        assertTrue(((CheckBox) screen.findViewById(R.id.targeting_checkbox)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.targeting_checkbox_places)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.targeting_checkbox_melterel)).isChecked());

        clickTab(root, "more");
        clickMore("Gutscheine");
        // With coupon targeting off, Gutscheine asks about it; btn_no declines and next() delivers
        // whatever was started.
        assertTrue(dialogText(), dialogText().contains(res.getString(R.string.melterel_no_position_in_app_settings)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        app.next();

        clickTab(root, "more");
        clickMore("Ticker");
        assertTrue(dialogText(), dialogText().contains(res.getString(R.string.ticker_no_position_in_app_settings)));
        // Accepting the ticker prompt must switch the bar to the settings tab; once places are
        // switched on, a second Ticker click shows no prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        app.next();
        assertEquals("settings", root.getTabHost().getTabSpecs().get(root.getTabHost().getCurrentTab()).getTag());
        check(true, true, false);
        clickTab(root, "more");
        clickMore("Ticker");
        assertEquals("", dialogText());
    }

    /**
     * Sets the three checkboxes in the order targeting, places, third checkbox.
     */
    private void check(boolean targeting, boolean places, boolean coupons) {
        SettingsActivity screen = (SettingsActivity) app.tab("settings");
        ((CheckBox) screen.findViewById(R.id.targeting_checkbox)).setChecked(targeting);
        ((CheckBox) screen.findViewById(R.id.targeting_checkbox_places)).setChecked(places);
        ((CheckBox) screen.findViewById(R.id.targeting_checkbox_melterel)).setChecked(coupons);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed yields "" rather than its stale text, so an absent
        // prompt reads as empty.
        return dialog.isShowing() ? Harness.text(dialog.getWindow().getDecorView()) : "";
    }

    @Test
    public void tabBarLayoutIsEditedByLongClickAndKept() {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        assertEquals(Arrays.asList("home", "profile", "grapevine", "messages", "chat_roster", "more"), bar(root));

        // Removing profile, adding friends at grapevine and replacing messages with search gives
        // the edited list below, with friends right after grapevine and search where messages was.
        edit(root, "profile", "Entfernen", null);
        edit(root, "grapevine", "Hinzufügen", "Freunde");
        edit(root, "messages", "Ersetzen", "Suche");
        List<String> edited = Arrays.asList("home", "grapevine", "friends", "search", "chat_roster", "more");
        assertEquals(edited, bar(root));
        assertEquals(edited, Arrays.asList(settings.getTabbarLayout()));

        longClick(root, "home");
        // On the edited six-tab bar, long-clicking home enables the first operation and disables
        // the second.
        ListAdapter step = ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).getAdapter();
        assertTrue(((SimpleListItem) step.getItem(0)).isEnabled());
        assertFalse(((SimpleListItem) step.getItem(1)).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();
        Dialog last = ShadowDialog.getLatestDialog();
        longClick(root, "more");
        // Long-clicking more opens no dialog, so the latest dialog is still the one dismissed
        // above.
        assertTrue(last == ShadowDialog.getLatestDialog());

        assertEquals(edited, bar(restart(root)));
    }

    @Test
    public void adsShowBannersOpenTheirLinkAndTrackingRuns() {
        // Set before sign-in so the app has tracking configured from its start; the log check at
        // the end relies on it.
        settings.setOmniture("u1", 1);
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        View teaser = app.view("home", R.id.ad_teaser);
        GifView banner = teaser.findViewById(R.id.addview);
        // The banner loads in the background, so the test idles until the teaser is shown.
        app.waitFor(() -> teaser.isShown());
        banner.performClick();
        // Taken directly from the queue rather than through next(), which would try to open the
        // intent as one of the app's activity classes.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://obveno.adfarm1.adition.com/click?sid=422336", link.getDataString());

        clickTab(root, "profile");
        View adView = app.tab("profile").findViewById(R.id.txtad);
        app.waitFor(() -> adView.getVisibility() == View.VISIBLE);
        GifView profileBanner = ((View) adView.getParent()).findViewById(R.id.addview);
        assertEquals(320, ((BitmapDrawable) profileBanner.getDrawable()).getBitmap().getWidth());

        clickTab(root, "messages");
        ListView inbox = app.tab("messages").findViewById(android.R.id.list);
        // The inbox adapter is wrapped for list headers; unwrapping it lets row indices be used
        // without a header offset.
        ListAdapter rows = ((HeaderViewListAdapter) inbox.getAdapter()).getWrappedAdapter();
        app.waitFor(() -> rows.getCount() > 0);
        // The ad row is the one whose item is null; if several are null the last wins, and if none
        // is, ad stays -1.
        int ad = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == null) {
                ad = i;
            }
        }
        // The row is built outside the list, and the test waits until its banner becomes visible.
        View row = rows.getView(ad, null, inbox);
        app.waitFor(() -> row.findViewById(R.id.addview).getVisibility() == View.VISIBLE);

        assertTrue(ShadowLog.getLogsForTag("AppMeasurement").stream().anyMatch(l -> l.msg.contains("pageName=svz_Start_Start")));
    }

    private void clickTab(SplashActivity root, String tag) {
        // Tab widget children follow bar() order, so the tag's index there picks the right child.
        root.getTabWidget().getChildAt(bar(root).indexOf(tag)).performClick();
        app.idle();
    }

    private void longClick(SplashActivity root, String tag) {
        root.getTabWidget().getChildAt(bar(root).indexOf(tag)).performLongClick();
        app.idle();
    }

    /** Long click on a tab, an operation, then (for add and replace) a tab to add. */
    private void edit(SplashActivity root, String tab, String operation, String added) {
        longClick(root, tab);
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick((ListView) dialog.findViewById(android.R.id.list), operation);
        if (added != null) {
            pick((ListView) dialog.findViewById(android.R.id.list), added);
        }
        // Picking the operation, plus the added tab where one is given, must close the dialog.
        assertFalse(dialog.isShowing());
    }

    private static void pick(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SimpleListItem) list.getAdapter().getItem(i)).getText().equals(text)) {
                // Clicks the first item whose text matches, with a null view and the position used
                // as the id; no match throws with the missing text.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(text);
    }

    private static List<String> bar(SplashActivity root) {
        List<String> tags = new ArrayList<>();
        for (VZTabHost.TabSpec spec : root.getTabHost().getTabSpecs()) {
            // Specs without an indicator are tabs not on the bar, such as the screens opened from
            // more.
            if (spec.getIndicator() != null) {
                tags.add(spec.getTag());
            }
        }
        return tags;
    }

    private List<String> moreItems() {
        ListAdapter adapter = ((ListView) app.view("more", R.id.more_list)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(((SimpleListItem) adapter.getItem(i)).getText());
        }
        return items;
    }

    private void clickMore(String text) {
        pick(app.view("more", R.id.more_list), text);
        // Delivers the intent the picked entry started, usually to the tab container.
        app.next();
    }

    /** Back on the home tab ends the app; the launcher starts it again. */
    private SplashActivity restart(SplashActivity root) {
        clickTab(root, "home");
        // Back on home must finish the tab container; launch() then has to build a new one, not
        // hand back the old instance.
        app.tab("home").onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.next();
        assertTrue(root.isFinishing());
        SplashActivity again = (SplashActivity) app.launch();
        assertFalse(again == root);
        return again;
    }
}
