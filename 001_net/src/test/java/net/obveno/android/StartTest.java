/*
 * Covers signing in and what follows it: login refusals and what gets stored after a successful
 * login, the first tab and its teasers, the theme after signing in to the second network, chat
 * listener cleanup when a tab container is destroyed, and the error screen followed by an ended
 * session. Each test starts from the Harness rule, and a Settings over the same application reads
 * back what the app has persisted.
 */
package net.obveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.List;

import net.obveno.android.chat.ChatManager;
import net.obveno.android.model.Pair;
import net.obveno.android.tools.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start: sign-in, the home tab, the error screen and an ended session. */
@RunWith(Harness.Runner.class)
public class StartTest {

    @Rule
    public Harness app = new Harness();

    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    /**
     * Reads the same stored values the app writes: tokens, chat credentials and the chosen
     * network.
     */
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    @Test
    public void signInFromTheLauncher() {
        LoginActivity login = (LoginActivity) app.launch();
        // The refusal text has the product name filled into its format string.
        String refused = String.format(res.getString(R.string.studi_error_action_login), res.getString(R.string.config_product_name));

        // An empty user name gets the same refusal toast as a wrong password.
        app.logIn(login, "", "anna123");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        app.logIn(login, "anna@example.org", "wrong");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // No token is stored after either refusal, and a dialog is still showing.
        assertNull(settings.getAccessTokenAndSecret());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        app.logIn(login, "anna@example.org", "anna123");
        // Only a successful login finishes the login screen.
        assertTrue(login.isFinishing());
        assertNotNull(settings.getAccessTokenAndSecret());
        Pair<String, String> chat = settings.getChatCredentials();
        // Worked case: the '@' of the e-mail is escaped as \40, and then '@' plus the chat domain
        // for network 1 is appended.
        assertEquals("anna\\40example.org@" + ChatManager.getChatServerDomain(1), chat.getValue1());
        assertEquals("anna123", chat.getValue2());
        // next() delivers the root container that the login started.
        SplashActivity root = (SplashActivity) app.next();
        app.waitFor(() -> app.tab("home") != null);
        assertEquals(0, root.getTabHost().getCurrentTab());
        assertTrue(app.tab("home") instanceof HomeActivity);
    }

    /** Signed in to meinVZ, the tab screens show meinVZ's look, whatever the container's first theme held. */
    @Test
    public void signedInToMeinVZ() {
        // The second network's button is chosen before the credentials are sent.
        app.logIn((LoginActivity) app.launch(), R.id.btn_network_mein, "ben@example.org", "ben123");
        app.next();
        app.waitFor(() -> app.tab("home") != null);
        TypedValue header = new TypedValue();
        app.tab("home").getTheme().resolveAttribute(R.attr.srcRelativeHeaderBackground, header, true);
        // The header attribute must resolve to that network's header color.
        assertEquals(R.color.mein_header_color, header.resourceId);
    }

    /** A tab container that ends, as on rotation or relaunch, takes its chat listener with it. */
    @Test
    public void anEndedTabContainerLeavesNoChatListener() {
        app.signIn("anna@example.org", "anna123");
        // The IO's private listener list is read by reflection so it can be counted.
        List<?> listeners = ReflectionHelpers.getField(
                ((VZApplication) RuntimeEnvironment.getApplication()).getChatManager().getIO(), "listeners");
        int before = listeners.size();
        // A second container is set up and destroyed; an unchanged count means destroying it
        // removed the listener that setup added.
        Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        assertEquals(before, listeners.size());
    }

    @Test
    public void homeTeasesTheUsersNews() {
        app.signIn("anna@example.org", "anna123");
        // Collects the whole text of the home tab, so the checks below can match lines that follow
        // one another.
        String home = app.text("home");
        assertTrue(home, home.contains("Du hast eine neue Nachricht."));
        assertTrue(home, home.contains("Du wurdest 1 mal gegruschelt."));
        assertTrue(home, home.contains("Neue Einladungen (1)\nEva Lang\n"));
        assertTrue(home, home.contains("Besucher\nDavid Krüger\nEva Lang\n"));
        assertTrue(home, home.contains("2 Freunde haben bald Geburtstag.\nClara Vogel"));
        assertTrue(home, home.contains("1 Verlinkungen"));
    }

    @Test
    public void errorScreenAndEndedSession() throws Exception {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        HomeActivity home = (HomeActivity) app.tab("home");

        // With the backend stopped, the refresh requests fail and open the error screen.
        app.api.stop();
        home.findViewById(R.id.refresh_button).performClick();
        // Waits until that error screen has been started, so next() can deliver it.
        app.waitStarted();
        Activity error = app.next();
        String generic = String.format(res.getString(R.string.error_rpc_generic), res.getString(R.string.config_product_name));
        // The generic error message comes last, after a blank line.
        assertTrue(((TextView) error.findViewById(R.id.tv_error)).getText().toString().endsWith("\n\n" + generic));
        error.findViewById(R.id.btn_ok).performClick();
        assertTrue(error.isFinishing());

        app.startStandIn(); // the refresh's next requests: the session ended with the last stand-in
        // The ended session clears the stored tokens, returns to the login screen, finishes the
        // root container and resets the network to 0.
        app.waitFor(() -> settings.getAccessTokenAndSecret() == null);
        assertTrue(app.next() instanceof LoginActivity);
        assertTrue(root.isFinishing());
        assertEquals(res.getString(R.string.error_session_expired), ShadowToast.getTextOfLatestToast());
        assertEquals(0, settings.getNetwork());
    }
}
