/*
 * Drives the coupons feature under Robolectric: signing in, answering the location question,
 * agreeing to targeting and giving the activity a simulated GPS fix near Alexanderplatz. The tests
 * then check the coupon list's text, order and colours, the map's markers and info panel,
 * redeeming with its confirmation and count, the age and gender put on the coupon session's user,
 * and the teaser on Home. couponsNearby chains openCoupons and position, and redeem waits for
 * loading, confirms and waits for the progress dialog to close. The tall screen qualifier lets all
 * five rows be laid out as children, which the row helpers rely on.
 */
package net.obveno.android;

import static net.obveno.android.Harness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import de.melterel.framework.beans.User;
import de.melterel.framework.session.UserSession;

import net.obveno.android.dialogs.ConfirmationDialog;
import net.obveno.android.dialogs.LocationProviderDialog;
import net.obveno.android.dialogs.LocationSettingsDialog;
import net.obveno.android.dialogs.MelterelSelectionDialog;
import net.obveno.android.dialogs.MelterelTargetingDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.melterel.MelterelClient;
import net.obveno.android.melterel.MelterelOverlay;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Coupons near the position (Alexanderplatz) from the coupon library's stand-in: the list, the map,
 * redeeming, targeting and the teaser on Home.
 */
@RunWith(Harness.Runner.class)
@Config(qualifiers = "w360dp-h1200dp") // room for the whole list
public class CouponsTest {

    /**
     * The plain harness, without chat.
     */
    @Rule
    public Harness app = new Harness();

    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    /**
     * Gives the stored age the targeting test expects on the coupon session's user.
     */
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    /**
     * Rows are ordered by distance, 417 m, 747 m, 747 m, 2,4 km and 14,2 km, and Harness.text
     * joins each row's texts line by line.
     */
    @Test
    public void listShowsTheCouponsNearbyNearestFirst() {
        ListView list = couponsNearby().findViewById(R.id.coupon_list);
        assertEquals("Pizzeria Bella\nZweite Pizza gratis\nunbegrenzt verfügbar\n417 m\nbis 30.06.\n"
                + "Kaffeebohne\nCappuccino für 1 Euro\nnoch 5 Gutscheine\n747 m\nbis 31.03.\n"
                + "Kaffeebohne\nMuffin zum Kaffee gratis\nletzter Gutschein\n747 m\nbis 15.04.\n"
                + "Kino Oranien\nPopcorn gratis\nvergriffen\n2,4 km\nbis 01.05.\n"
                + "Buchhandlung Seitenweise\n10 % auf alle Bücher\nnur noch 3 Gutscheine\n14,2 km\nbis 24.12.\n",
                Harness.text(list));
        // few left: the network's colour; plenty or no limit: gray
        assertEquals(res.getColor(R.color.studi_main_color), remaining(list, 2).getCurrentTextColor());
        // Row 0 has no limit and row 1 has five left, so both are gray, while row 2, the last
        // coupon, takes the main colour.
        assertEquals(res.getColor(R.color.gray_color), remaining(list, 0).getCurrentTextColor());
        assertEquals(res.getColor(R.color.gray_color), remaining(list, 1).getCurrentTextColor());

        // Row 3 is used up ("vergriffen"); tapping it starts no activity, so nothing is queued.
        list.performItemClick(list.getChildAt(3), 3, 3); // used up: stays
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * Cancelling the location question at the start leads to the provider message on the coupons
     * tab, and no location listener is registered; checking the coupon location box in the
     * settings and returning makes the list fill.
     */
    @Test
    public void locationSwitchedOffInTheSettingsShowsTheMessage() {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        openCoupons(root, R.id.btn_cancel);
        Dialog message = shown(LocationProviderDialog.class);
        assertEquals(res.getString(R.string.melterel_no_position_in_app_settings), text(message.findViewById(R.id.message)));
        // Nothing listens for positions yet, which is why position is only called after the
        // settings change.
        assertTrue(locationService(app.tab("coupons")).getLocationUpdateListeners().isEmpty());

        message.findViewById(R.id.btn_yes).performClick();
        app.next();
        CheckBox coupons = app.view("settings", R.id.targeting_checkbox_melterel);
        assertFalse(coupons.isChecked());
        // Checking the coupon location box; switching back to coupons then registers the listener
        // that position feeds.
        coupons.performClick();
        root.startActivity(Utils.getTabSwitchIntent("coupons"));
        app.next();
        position(app.tab("coupons"));
        ListView list = app.view("coupons", R.id.coupon_list);
        // getCount reads the adapter, so this waits for the data, not for laid-out rows.
        app.waitFor(() -> list.getCount() == 5);
    }

    /**
     * The map's third overlay holds one marker per location: five markers, two for Pizzeria Bella
     * at different addresses, while Kaffeebohne's one marker stands for its two coupons.
     */
    @Test
    public void mapShowsTheLocationsNearbyAndTheirCoupons() {
        couponsNearby().findViewById(R.id.mapbar).performClick();
        app.next();
        MapView map = app.view("coupons_map", R.id.map);
        app.waitFor(() -> map.getOverlays().size() == 3);
        MelterelOverlay markers = (MelterelOverlay) map.getOverlays().get(2);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < markers.size(); i++) {
            titles.append(markers.getItem(i).getTitle()).append(", ").append(markers.getItem(i).getSnippet()).append('\n');
        }
        assertEquals("Pizzeria Bella, Rathausstraße 5, 10178 Berlin\nKaffeebohne, Hackescher Markt 2, 10178 Berlin\n"
                + "Pizzeria Bella, Schönhauser Allee 40, 10435 Berlin\nKino Oranien, Oranienstraße 20, 10999 Berlin\n"
                + "Buchhandlung Seitenweise, Carl-Schurz-Straße 10, 13597 Berlin\n", titles.toString());

        // drawn first, as the screen shows it: a tap on each of two locations shows that one
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        View panel = app.view("coupons_map", R.id.information);
        // Markers 3 and then 1 are each tapped 10 px above their projected point; after each tap
        // the panel starts with that marker's title, so the panel ends on Kaffeebohne.
        for (int i : new int[] { 3, 1 }) {
            Point at = map.getProjection().toPixels(markers.getItem(i).getPoint(), null);
            Harness.tap(map, at.x, at.y - 10);
            assertTrue(Harness.text(panel).startsWith(markers.getItem(i).getTitle() + "\n"));
        }
        // The panel gives the distance and the location's coupon count, 2, matching the two
        // Kaffeebohne rows in the list.
        assertEquals("Kaffeebohne\n747 m, 2 Gutscheine\n", Harness.text(panel));
        panel.performClick();
        app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MelterelSelectionDialog);
        ListView choice = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Lets the selection dialog lay out its rows before their text is read.
        app.idle();
        assertEquals("Kaffeebohne\nCappuccino für 1 Euro\nnoch 5 Gutscheine\nKaffeebohne\nMuffin zum Kaffee gratis\nletzter Gutschein\n",
                Harness.text(choice));
        // Row 1 is the Muffin coupon, so the redeem screen must show that title.
        choice.performItemClick(choice.getChildAt(1), 1, 1);
        app.next();
        app.waitFor(() -> text(app.view("coupons_redeem", R.id.coupon_title)).equals("Muffin zum Kaffee gratis"));
    }

    @Test
    public void redeemShowsTheCodeAndCountsDown() {
        ListView list = couponsNearby().findViewById(R.id.coupon_list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        app.next();
        MelterelRedeemActivity coupon = (MelterelRedeemActivity) app.tab("coupons_redeem");
        // Reads the screen only after every load has finished, so the description and address are
        // in place.
        app.waitFor(() -> coupon.getLoadingCount() == 0);
        String shown = Harness.text(coupon.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Kaffeebohne\nCappuccino für 1 Euro\nnoch 5 Gutscheine\ngültig bis 31.03.2031\n"
                + "Ein Cappuccino in jeder Größe für nur 1 Euro. Einfach den Gutschein an der Theke vorzeigen.\nmehr\n"
                + "Gutschein einlösen\nKaffeebohne\nHackescher Markt 2, 10178 Berlin, 747 m\n"));
        redeem(coupon);
        app.waitFor(() -> text(coupon.findViewById(R.id.coupon_count)).equals("nur noch 4 Gutscheine"));
        // The first coupon's code comes as an image: the barcode view gets a drawable, the text
        // code stays hidden and the redeem button is disabled.
        ImageView barcode = coupon.findViewById(R.id.coupon_barcode);
        app.waitFor(() -> barcode.getDrawable() != null);
        assertFalse(coupon.findViewById(R.id.coupon_code).isShown());
        assertFalse(coupon.findViewById(R.id.coupon_redeem_button).isEnabled());

        app.root.startActivity(Utils.getMainTabSwitchToCouponRedeemIntent(3)); // the last one, a text code
        app.next();
        MelterelRedeemActivity last = (MelterelRedeemActivity) app.tab("coupons_redeem");
        redeem(last);
        app.waitFor(() -> text(last.findViewById(R.id.coupon_count)).equals("vergriffen"));
        assertEquals("MUFFIN-1", text(last.findViewById(R.id.coupon_code)));
        // The Muffin coupon's code is text, so the code view is shown and the barcode is hidden.
        assertTrue(last.findViewById(R.id.coupon_code).isShown());
        assertFalse(last.findViewById(R.id.coupon_barcode).isShown());

        app.root.startActivity(Utils.getMainTabSwitchToCouponRedeemIntent(3)); // used up now: refused
        app.next();
        MelterelRedeemActivity usedUp = (MelterelRedeemActivity) app.tab("coupons_redeem");
        redeem(usedUp);
        assertEquals(res.getString(R.string.melterel_redeem_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(usedUp.findViewById(R.id.coupon_code).isShown());
        // After a refusal the button is enabled again, so the user can retry.
        assertTrue(usedUp.findViewById(R.id.coupon_redeem_button).isEnabled());
    }

    @Test
    public void targetingSendsAgeAndGenderOnceTheUserAgrees() {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        MelterelClient melterel = ((VZApplication) root.getApplication()).getMelterel();
        UserSession session = (UserSession) melterel.getMelterelSession();
        assertNull(session.getUser().getAge());
        openCoupons(root, R.id.btn_ok);
        // Compared as strings, since the stored age is a string.
        assertEquals(settings.getOmnitureAge(), String.valueOf(session.getUser().getAge()));
        assertEquals(User.Gender.FEMALE, session.getUser().getGender());

        root.startActivity(Utils.getTabSwitchIntent("settings"));
        app.next();
        CheckBox targeting = app.view("settings", R.id.targeting_checkbox);
        assertTrue(targeting.isChecked());
        targeting.performClick();
        root.startActivity(Utils.getTabSwitchIntent("home"));
        app.next();
        // Clearing happens after the tab switch, not with the click, so it is waited for.
        app.waitFor(() -> session.getUser().getAge() == null);
        assertNull(session.getUser().getGender());
    }

    @Test
    public void homeTeasesHighlightedCoupons() {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        shown(LocationSettingsDialog.class).findViewById(R.id.btn_ok).performClick();
        HomeActivity home = (HomeActivity) app.tab("home");
        position(home);
        home.findViewById(R.id.refresh_button).performClick();
        View teaser = home.findViewById(R.id.melterel_teaser);
        app.waitFor(() -> teaser.isShown());
        assertEquals("Gutscheine\nZweite Pizza gratis\n417 m\nCappuccino für 1 Euro\n747 m\n", Harness.text(teaser));
        teaser.findViewById(R.id.coupon1).performClick();
        app.next();
        assertTrue(app.tab("coupons") instanceof MelterelActivity);
    }

    /** Signs in, allows the location, opens the coupons tab, agrees to targeting, sets the position. */
    private MelterelActivity couponsNearby() {
        // Waits on getChildCount rather than getCount, so all five rows are laid out before
        // callers read them by index.
        openCoupons(app.signIn("anna@example.org", "anna123"), R.id.btn_ok);
        MelterelActivity coupons = (MelterelActivity) app.tab("coupons");
        position(coupons);
        ListView list = coupons.findViewById(R.id.coupon_list);
        app.waitFor(() -> list.getChildCount() == 5);
        return coupons;
    }

    /** Answers the location question of the start, opens the coupons tab and agrees to targeting. */
    private void openCoupons(SplashActivity root, int locationAnswer) {
        // locationAnswer is the id of the button to press, btn_ok or btn_cancel; the cancel path
        // leads to the provider message.
        shown(LocationSettingsDialog.class).findViewById(locationAnswer).performClick();
        root.startActivity(Utils.getTabSwitchIntent("coupons"));
        app.next();
        shown(MelterelTargetingDialog.class).findViewById(R.id.btn_yes).performClick();
        Dialog progress = shown(ProgressDialog.class);
        // The progress dialog closes once the targeting request is done, so callers start from a
        // settled session.
        app.waitFor(() -> !progress.isShowing());
    }

    private void redeem(Activity coupon) {
        // The button is only clicked once loading has finished; the confirmation's OK then starts
        // the request, and the method returns once its progress dialog closes, whether redeeming
        // worked or was refused.
        app.waitFor(() -> ((MelterelRedeemActivity) coupon).getLoadingCount() == 0);
        coupon.findViewById(R.id.coupon_redeem_button).performClick();
        shown(ConfirmationDialog.class).findViewById(R.id.btn_ok).performClick();
        Dialog progress = shown(ProgressDialog.class);
        app.waitFor(() -> !progress.isShowing());
    }

    private static ShadowLocationManager locationService(Activity activity) {
        // Shadow of this activity's own location manager, as the comment on position explains.
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Each context has its own location service under Robolectric: gives the activity's the position. */
    private static void position(Activity activity) {
        // Accuracy 20 m and the current time, so the fix is recent when the activity reads it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5219);
        here.setLongitude(13.4132);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        locationService(activity).simulateLocation(here);
    }

    private static TextView remaining(ListView list, int row) {
        // The index counts laid-out children, which matches list positions only while the list is
        // not scrolled.
        return list.getChildAt(row).findViewById(R.id.remaining);
    }

    private static String text(View view) {
        // Casts without a check, so the view must be a TextView.
        return ((TextView) view).getText().toString();
    }
}
