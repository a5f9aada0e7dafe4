/*
 * Runs the ticker screens end to end: each test signs in through the Harness rule, answers the
 * location question, feeds simulated GPS fixes, then checks the screens against the records the
 * ticker server exposes as app.ticker. The private helpers build on each other. openTicker opens
 * the tab, openTickerAt adds a fix and waits for the first page, and openCafe then opens the first
 * place's details. search types a query, answers the position request the search makes and returns
 * the list footer. A fix has to go to the context that made the request, and only after it has
 * made one. places() reads rows from the list adapter, skipping header and footer.
 */
package net.obveno.android;

import static net.obveno.android.Harness.fetch;
import static net.obveno.android.Harness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obveno.android.dialogs.LocationProviderDialog;
import net.obveno.android.dialogs.LocationSettingsDialog;
import net.obveno.android.places.FtItem;
import net.obveno.android.places.FtPoiItem;
import net.obveno.android.tools.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubs.ticker.TickerServer;

/** The friend ticker: places, details and check-in, the ticker card, a new place, item of the day. */
@RunWith(Harness.Runner.class)
public class TickerTest {

    /**
     * A rule field on the test instance, so each test gets its own Harness; tests reach the server
     * records through app.ticker and the current screen through app.root.
     */
    @Rule
    public Harness app = new Harness();

    /**
     * The application's resources, so shown texts are compared with the app's own strings and not
     * with copied literals.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** Signs in as Anna, answers the start's location question and opens the ticker tab. */
    private void openTicker(boolean allowPosition) {
        // signIn returns the root activity; tab switches are started from it with the intent built
        // by Utils.getTabSwitchIntent.
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        // OK allows positions and Cancel refuses them; tickerWithoutPosition relies on Cancel to
        // get the provider dialog instead of a GPS request.
        shown(LocationSettingsDialog.class).findViewById(allowPosition ? R.id.btn_ok : R.id.btn_cancel).performClick();
        root.startActivity(Utils.getTabSwitchIntent("ticker"));
        app.next();
    }

    /** The ticker tab around a position, its first page loaded. */
    private void openTickerAt(double latitude, double longitude) {
        // Positions must be allowed here, or the ticker never requests the GPS fix that the next
        // line answers.
        openTicker(true);
        fix(app.tab("ticker"), latitude, longitude);
        // The first page holds ten places, so later reads of places() see a full page and not a
        // partly filled list.
        app.waitFor(() -> places().size() == 10);
    }

    /** The details of the nearest place at Ernst-Reuter-Platz, Café Campus, once loaded. */
    private Activity openCafe() {
        // In the item click below, position 1 is the first place, because the list's header takes
        // position 0.
        openTickerAt(52.5120, 13.3250);
        ((ListView) app.view("ticker", android.R.id.list)).performItemClick(null, 1, 0);
        app.next();
        // The details tab fills in its title only once loading is done, so a non-empty title marks
        // that the details can be read.
        Activity details = app.tab("ticker_details");
        app.waitFor(() -> ((TextView) details.findViewById(R.id.title)).length() > 0);
        return details;
    }

    /** A GPS fix for the screen's location requests, once it has made one (each context has its own manager). */
    private void fix(Activity screen, double latitude, double longitude) {
        // Each context has its own LocationManager, so the shadow must come from the screen that
        // requested updates; a fix simulated on another context's manager would not reach that
        // screen.
        ShadowLocationManager locations = shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE));
        // Waiting for the GPS request first matters: a location simulated before any request
        // exists is not delivered to the screen.
        app.waitFor(() -> !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
    }

    /** Searches the ticker's list for a text at a position; returns the list's footer. */
    private View search(String text, double latitude, double longitude) {
        // Setting the text and sending IME_ACTION_SEARCH plays a press of the keyboard's search
        // key; the search then asks for a position, which the fix below answers.
        EditText field = app.view("ticker", R.id.search_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        fix(app.tab("ticker"), latitude, longitude);
        // The test treats the field becoming enabled again as the end of the search, so the list
        // and footer are read only after the results are in.
        app.waitFor(field::isEnabled);
        // The footer carries the no-results text, the connection error or the add-place button,
        // depending on the outcome.
        return listView(-1);
    }

    /** The ticker list's header (0) or footer (-1). */
    private View listView(int position) {
        // A negative position maps to getCount() - 1, the last row. Example: one header, ten
        // places and one footer give a count of 12, so -1 reads row 11 and 0 reads the header.
        ListView list = app.view("ticker", android.R.id.list);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        return adapter.getView(position < 0 ? adapter.getCount() - 1 : position, null, list);
    }

    /**
     * Only rows from getHeadersCount() up to getCount() - getFootersCount() are places. With one
     * header, ten places and one footer, i runs from 1 to 10. With no results the list returned is
     * empty.
     */
    private List<FtPoiItem> places() {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) ((ListView) app.view("ticker", android.R.id.list)).getAdapter();
        List<FtPoiItem> places = new ArrayList<>();
        for (int i = adapter.getHeadersCount(); i < adapter.getCount() - adapter.getFootersCount(); i++) {
            places.add((FtPoiItem) adapter.getItem(i));
        }
        return places;
    }

    /**
     * A dialog's text is read from its window's decor view, the same way a screen's text is read.
     */
    private static String text(Dialog dialog) {
        return Harness.text(dialog.getWindow().getDecorView());
    }

    /**
     * Covers the first page around a position, paging on to 16 places, a search whose results
     * survive a visit to the details and Back without a new position request, and a search with
     * the ticker server stopped.
     */
    @Test
    public void placesAroundAndSearch() {
        openTickerAt(52.5120, 13.3250);
        String screen = app.text("ticker");
        assertTrue(screen, screen.contains("Hardenbergstraße 34, 10623 Berlin\n")); // the geocoder's address of the position
        FtPoiItem nearest = places().get(0);
        assertEquals("Café Campus", nearest.getTitle());
        // The distance is the app's formatting of the gap between the fix and the place.
        assertEquals("142 m", nearest.getDist());
        assertEquals("Hardenbergstraße 34", nearest.getStreet());
        assertNotNull(nearest.getItem()); // the picture of its first item
        assertEquals("Imbiss Knesebeck", places().get(1).getTitle());
        assertNull(places().get(1).getItem()); // no items, no picture

        // Ten scrolls of 500 each reach the end of the list, which loads the second page; the two
        // pages together hold 16 places.
        for (int i = 0; i < 10; i++) {
            ((ListView) app.view("ticker", android.R.id.list)).scrollListBy(500); // the next page at the list's end
        }
        app.waitFor(() -> places().size() == 16);
        assertEquals("Strandbar Holzmarkt", places().get(15).getTitle());

        // The search results replace the paged list: two places match.
        search("café", 52.5120, 13.3250);
        assertEquals(2, places().size());
        assertEquals("Café am Alex", places().get(1).getTitle());
        // a place, then Back: the same results, and no position asked again
        ((ListView) app.view("ticker", android.R.id.list)).performItemClick(null, 2, 0);
        app.next();
        TextView title = app.view("ticker_details", R.id.title);
        app.waitFor(() -> title.length() > 0); // shown once loaded; before that Back shows the details
        // After Back, the ticker tab must be current again, with the same results still in its
        // list.
        app.back();
        assertSame(app.tab("ticker"), app.root.getCurrentActivity());
        assertEquals("Café am Alex", places().get(1).getTitle());
        // An empty GPS request list on the ticker's own manager shows that returning did not ask
        // for a position again.
        assertTrue(shadowOf((LocationManager) app.tab("ticker").getSystemService(Context.LOCATION_SERVICE))
                .getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // With the ticker server stopped, the same search fails: the footer starts with the
        // no-connection error and the list holds no places.
        app.ticker.stop();
        assertTrue(Harness.text(search("café", 52.5120, 13.3250)).startsWith(res.getString(R.string.error_places_no_connection)));
        assertTrue(places().isEmpty());
    }

    /**
     * The details list two items; the terms open in the web view and Back returns from them. A
     * check-in with a status message then reaches the ticker server and the feed.
     */
    @Test
    public void detailsTermsAndCheckIn() {
        Activity details = openCafe();
        ListView items = details.findViewById(R.id.itemlist);
        // The item list loads apart from the title, so it gets its own wait.
        app.waitFor(() -> items.getCount() == 2);
        assertEquals("Milchkaffee", ((FtItem) items.getItemAtPosition(0)).getTitle());
        assertEquals("10 % auf jedes Stück Kuchen.", ((FtItem) items.getItemAtPosition(1)).getText());
        String screen = Harness.text(details.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Café Campus\nHardenbergstraße 34, 10623 Berlin\nCafés & Coffee Shops\n"));

        WebView web = details.findViewById(R.id.ticker_information_webview);
        details.findViewById(R.id.information_terms).performClick();
        // The terms are loaded as HTML data, not from a URL, so getLastLoadData holds them.
        assertTrue(shadowOf(web).getLastLoadData().data.startsWith("<h3>AGB</h3>"));
        assertEquals(View.VISIBLE, web.getVisibility());
        // Back is sent straight to onKeyDown; here it hides the terms and shows the main
        // information again.
        details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, details.findViewById(R.id.information_main).getVisibility());

        ((EditText) details.findViewById(R.id.write_status_update)).setText("Mit Kuchen");
        details.findViewById(R.id.btn_check_in).performClick();
        // After the check-in the web view loads the check-in's page, so any loaded URL marks that
        // the server has answered.
        app.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The newest check-in is the last one the server recorded.
        TickerServer.Checkin checkin = app.ticker.checkins().get(app.ticker.checkins().size() - 1);
        assertEquals("17", checkin.place());
        assertEquals("Mit Kuchen", checkin.message());
        // u1 is the user signed in by openTicker.
        assertEquals(app.ticker.user("u1").id(), checkin.user());
        assertEquals("http://friendticker.com/mobileclient/checkins/" + checkin.id() + "#checkins", shadowOf(web).getLastLoadedUrl());
        // fetch loads the page from the server, so the confirmation text comes from the server's
        // own page.
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("Du bist bei Café Campus eingecheckt: Mit Kuchen"));

        // the status update went to the feed at the API stand-in
        app.waitFor(() -> res.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        app.root.startActivity(Utils.getTabSwitchIntent("grapevine"));
        app.next();
        // The feed entry links to place 17, the same id the check-in recorded.
        app.waitFor(() -> app.text("grapevine").contains("@ Café Campus eingecheckt: Mit Kuchen http://www.network-one.example/Location/Place/17"));
    }

    /**
     * A guest registers for the ticker card. The test accepts the terms through the web view, sees
     * two refused forms and a successful registration, and finally the ticker list without the
     * guest header.
     */
    @Test
    public void tickerCard() {
        Activity details = openCafe();

        // the card's terms in the web view; the test plays the browser: accept, whose page loads the accept call
        WebView web = details.findViewById(R.id.ticker_information_webview);
        // Clicking the ad header loads the card's terms into the web view from a URL.
        details.findViewById(R.id.adheader).performClick();
        // The shadow web view does not follow links, so the test fetches the accept link itself.
        // The href is HTML-escaped, so "&amp;" is turned back into "&" before it is fetched.
        Matcher accept = Pattern.compile("href=\"([^\"]*accepted=1)\"").matcher(fetch(shadowOf(web).getLastLoadedUrl()));
        assertTrue(accept.find());
        String accepted = accept.group(1).replace("&amp;", "&");
        // The accept page's picture is what carries the accept call; fetching it is what sets
        // termsAccepted at the server.
        Matcher picture = Pattern.compile("src=\"([^\"]+)\"").matcher(fetch(accepted));
        assertTrue(picture.find());
        fetch(picture.group(1));
        assertTrue(app.ticker.user("u1").termsAccepted());
        // The client's callbacks are called by hand with the picture and the accepted page, giving
        // the app the load events a browser would, so it moves on to the card.
        WebViewClient browser = shadowOf(web).getWebViewClient();
        browser.onLoadResource(web, picture.group(1));
        browser.onPageFinished(web, accepted);
        app.next();

        Activity card = app.tab("ticker_card");
        TextView birthday = card.findViewById(R.id.birthday_edit);
        app.waitFor(() -> birthday.length() > 0);
        // The profile's birthday is shown as day, month, year; the server receives it as
        // 1990-03-14.
        assertEquals("14.03.1990", birthday.getText().toString()); // from the profile
        // The dialog count before two refused registrations; the same count afterwards means
        // neither refusal opened a dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        card.findViewById(R.id.btn_register).performClick(); // no name, no e-mail: refused
        ((EditText) card.findViewById(R.id.name_edit)).setText("Anna");
        ((EditText) card.findViewById(R.id.mail_edit)).setText("anna@example");
        card.findViewById(R.id.btn_register).performClick(); // an e-mail without domain: refused
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        ((EditText) card.findViewById(R.id.mail_edit)).setText("anna@example.org");
        card.findViewById(R.id.btn_register).performClick();
        // The latest dialog shows the registration result once the server has answered.
        Dialog info = ShadowDialog.getLatestDialog();
        app.waitFor(() -> text(info).contains(res.getString(R.string.register_success)));
        TickerServer.User user = app.ticker.user("u1"); // its card: the auth code of the vcard chain and the form
        assertFalse(user.guest());
        // The card holds a 32-hex-digit code followed by the form's values, in this order, inside
        // the user's string form.
        assertTrue(user.toString(), user.toString().matches(".*card=\\{\"code\":\"[0-9a-f]{32}\",\"date_of_birth\":\"1990-03-14\","
                + "\"sex\":\"female\",\"platform\":\"obveno\",\"email\":\"anna@example.org\",\"username\":\"Anna\"}.*"));

        // Dismissing the info dialog leads back to the ticker, whose header hides the ad once the
        // user is no longer a guest.
        info.dismiss();
        app.idle();
        app.next();
        assertTrue(app.root.getCurrentActivity() == app.tab("ticker"));
        app.waitFor(() -> listView(0).findViewById(R.id.adheader).getVisibility() == View.GONE); // no longer a guest
    }

    /**
     * A search without results offers a new place. Adding it runs through the map, an edited
     * address and a category, then the details open; a repeated search finds the place at zero
     * distance.
     */
    @Test
    public void newPlace() {
        openTickerAt(52.5120, 13.3250);
        View footer = search("Eisdiele", 52.5120, 13.3250);
        assertTrue(places().isEmpty());
        assertTrue(Harness.text(footer).startsWith(res.getString(R.string.ticker_new_place)));
        footer.findViewById(R.id.addPlace).performClick();
        app.next();

        Activity add = app.tab("ticker_add");
        assertEquals("Eisdiele", ((TextView) add.findViewById(R.id.search_edit)).getText().toString());
        add.findViewById(R.id.btn_next).performClick(); // no place of that name nearby: the map
        app.waitFor(() -> add.findViewById(R.id.tab_place_map).isShown());
        // The prefilled address is the geocoder's address for the fix.
        assertEquals("Hardenbergstraße 34, 10623 Berlin", ((TextView) add.findViewById(R.id.placeadresstext)).getText().toString());
        add.findViewById(R.id.btn_edit_address).performClick();
        ((EditText) add.findViewById(R.id.street_edit)).setText("Kantstr.");
        ((EditText) add.findViewById(R.id.number_edit)).setText("50");
        ((EditText) add.findViewById(R.id.postal_code_edit)).setText("10625");
        // The edited street comes back in its full form with number and postal code, so the shown
        // address is not the raw input.
        add.findViewById(R.id.btn_edit_next).performClick();
        app.waitFor(() -> add.findViewById(R.id.tab_place_map).isShown());
        assertEquals("Kantstraße 50, 10625 Berlin", ((TextView) add.findViewById(R.id.placeadresstext)).getText().toString());
        add.findViewById(R.id.btn_map_next).performClick();
        ListView categories = add.findViewById(R.id.category_list);
        app.waitFor(() -> categories.getAdapter() != null);
        // Thirteen categories; position 2 is stored at the server as category "3", as the check on
        // the saved place shows.
        assertEquals(13, categories.getCount());
        assertEquals("Cafés & Coffee Shops", categories.getItemAtPosition(2));
        categories.performItemClick(null, 2, 0);
        app.waitStarted();
        app.next();

        // The newest place is the last one in the server's list.
        TickerServer.Place place = app.ticker.places().get(app.ticker.places().size() - 1);
        assertEquals("Eisdiele", place.title());
        assertEquals("Kantstraße", place.street());
        assertEquals("50", place.housenumber());
        assertEquals("3", place.category());
        Activity details = app.tab("ticker_details");
        app.waitFor(() -> ((TextView) details.findViewById(R.id.title)).length() > 0);
        assertTrue(Harness.text(details.getWindow().getDecorView()).contains("Eisdiele\nKantstraße 50, 10625 Berlin\n"));

        app.root.startActivity(Utils.getTabSwitchIntent("ticker")); // found around its position
        app.next();
        search("Eisdiele", 52.5120, 13.3250);
        assertEquals(1, places().size());
        // A distance of 0 m shows that the place is stored at the searched position.
        assertEquals("0 m", places().get(0).getDist());
    }

    /**
     * A position without an address, special characters, a blank name, an unknown street and an
     * emptied title are each refused with a dialog, and no place is added.
     */
    @Test
    public void newPlaceRefusals() {
        openTickerAt(52.5400, 13.3700); // no known address within reach
        assertTrue(app.text("ticker").contains(res.getString(R.string.ticker_no_address)));
        EditText field = app.view("ticker", R.id.search_text);
        field.setText("Eis%");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // refused before any search
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(res.getString(R.string.error_special_character)));
        // A valid search still runs here, and its footer still offers adding a place.
        search("Eisdiele", 52.5400, 13.3700).findViewById(R.id.addPlace).performClick();
        app.next();

        Activity add = app.tab("ticker_add");
        EditText name = add.findViewById(R.id.search_edit);
        // A name of only a space counts as missing.
        name.setText(" ");
        add.findViewById(R.id.btn_next).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(res.getString(R.string.ticker_missing_place)));
        name.setText("Eis%");
        add.findViewById(R.id.btn_next).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(res.getString(R.string.error_special_character)));
        name.setText("Eisdiele");
        add.findViewById(R.id.btn_next).performClick();
        app.waitFor(() -> add.findViewById(R.id.tab_place_map).isShown());
        add.findViewById(R.id.btn_map_next).performClick(); // the position has no street
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(res.getString(R.string.ticker_no_address)));
        assertTrue(add.findViewById(R.id.tab_edit_address).isShown());

        ((EditText) add.findViewById(R.id.street_edit)).setText("Gibtsnichtweg");
        ((EditText) add.findViewById(R.id.number_edit)).setText("1");
        Dialog before = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.btn_edit_next).performClick();
        // The unknown street is refused only after an answer comes back, so the test waits for a
        // new dialog instead of reading the latest one at once.
        app.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(res.getString(R.string.ticker_no_address)));
        assertTrue(add.findViewById(R.id.tab_edit_address).isShown());
        ((EditText) add.findViewById(R.id.place_title_edit)).setText("");
        add.findViewById(R.id.btn_edit_next).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(res.getString(R.string.ticker_missing_place)));
        // The server still holds 16 places, as many as the two pages of placesAroundAndSearch, so
        // no refused attempt created one.
        assertEquals(16, app.ticker.places().size());
    }

    /**
     * The home tab's teaser shows the item of the day near a fix; tapping it opens the web tab at
     * the item's page.
     */
    @Test
    public void itemOfTheDayAndWebView() {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        // The home tab requests its own position, so the fix goes to its location manager and not
        // to the ticker's.
        fix(app.tab("home"), 52.5120, 13.3250);
        View teaser = app.tab("home").findViewById(R.id.ft_teaser);
        app.waitFor(() -> Harness.text(teaser).contains("Feierabendbier\nHappy Hour bis 20 Uhr.\n"));
        assertTrue(Harness.text(teaser).contains(res.getString(R.string.ticker_item_of_the_day)));
        teaser.findViewById(R.id.main).performClick();
        app.next();
        assertTrue(root.getCurrentActivity() == app.tab("ticker_web"));
        String url = shadowOf((WebView) app.view("ticker_web", R.id.webview)).getLastLoadedUrl();
        assertEquals("http://friendticker.com/mobileclient/items/104#items/", url);
        assertTrue(fetch(url).contains("Kneipe Uhland, Uhlandstraße 194"));
    }

    /**
     * With positions refused, the ticker shows the provider dialog and makes no GPS request; its
     * Yes button opens the settings tab.
     */
    @Test
    public void tickerWithoutPosition() {
        openTicker(false);
        Dialog dialog = shown(LocationProviderDialog.class);
        assertTrue(text(dialog).contains(res.getString(R.string.ticker_no_position_in_app_settings)));
        ShadowLocationManager locations = shadowOf((LocationManager) app.tab("ticker").getSystemService(Context.LOCATION_SERVICE));
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        dialog.findViewById(R.id.btn_yes).performClick();
        app.next();
        assertTrue(app.root.getCurrentActivity() == app.tab("settings"));
    }
}
