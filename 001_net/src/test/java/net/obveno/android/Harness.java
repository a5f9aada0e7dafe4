package net.obveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.obveno.android.controllers.FriendsController;
import net.obveno.android.controllers.ProfileController;
import net.obveno.android.controllers.SignedObjectController;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.Flag;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.rules.ExternalResource;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Tls;
import stubs.ads.AdServer;
import stubs.api.ApiServer;
import stubs.api.User;
import stubs.chat.ChatServer;
import stubs.geo.GeoServer;
import stubs.ticker.TickerServer;

/**
 * The app under Robolectric against the stand-ins, as the tests and the start use it.
 *
 * <pre>
 * &#64;RunWith(Harness.Runner.class)
 * public class SomeTest {
 *     &#64;Rule public Harness app = new Harness();   // fresh stand-ins (API on 18080/18443), fresh app state
 *
 *     &#64;Test public void job() {
 *         SplashActivity root = app.signIn("anna@example.org", "anna123"); // tab container at home
 *         root.startActivity(Utils.getTabSwitchIntent("messages"));          // or click something
 *         app.next();                                    // hands the started intents on (here: to the root)
 *         app.waitFor(() -> app.tab("messages") != null); // idles the main looper until it holds
 *         TextView header = app.view("messages", R.id.header_text);
 *     }
 * }
 * </pre>
 *
 * {@link #launch()} starts the launcher with no one signed in (it shows the login screen);
 * {@link #logIn} works the login screen; {@link #next()} delivers what the app started: intents
 * to the tab container arrive there as on a device (pause, onNewIntent, resume), others create
 * their activity. {@link #api} is the API stand-in ({@link #startStandIn()} starts it afresh, e.g. to
 * end every session).
 */
public class Harness extends ExternalResource {

    /**
     * Robolectric's runner, but the stand-ins (package stubs) stay outside the sandbox: they are
     * built against org.json's jar, which Android's org.json replaces inside it. So does the Apache
     * HTTP client the app brings: the sandbox would mix in android-all's old classes of it.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("stubs.").doNotAcquirePackage("org.apache.http.").build();
        }
    }

    public ApiServer api;
    /** The other stand-ins: friend ticker (port 80), geocoder (443), ad server (127.0.0.2:80). */
    public TickerServer ticker;
    public GeoServer geo;
    public AdServer ads;
    /** The chat server, with the API stand-in's users, started per test after {@link #withChat()}. */
    public ChatServer chat;
    private boolean withChat;
    /** The tab container, once started. */
    public SplashActivity root;
    private ActivityController<SplashActivity> rootController;

    /**
     * BouncyCastle is registered once per JVM; later tests find "BC" present and skip adding it.
     */
    @Override
    protected void before() throws Exception {
        // Android has BouncyCastle (the login token's cipher), the JVM gets it here
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // The app's HTTPS calls to the local servers are checked against this trust store, so it
        // must be set before any connection is opened.
        System.setProperty("javax.net.ssl.trustStore", Tls.trustStore().toString());
        // the app's singletons and flags live as long as the class loader, not the test
        for (Class<?> c : new Class<?>[] { VZApiClient.class, ProfileController.class, SignedObjectController.class,
                FriendsController.class }) {
            // Each class must have a static field named instance, or setStaticField throws.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(ApplicationState.class, "running", 0);
        // getFields sees public fields only, so a non-public Flag keeps its state between tests.
        for (Field f : ApplicationState.class.getFields()) {
            if (f.getType() == Flag.class) {
                ((Flag) f.get(null)).clear();
            }
        }
        // The API server starts first because the chat server takes its users.
        startStandIn();
        ticker = bind(() -> TickerServer.start(80));
        geo = bind(() -> GeoServer.start(443));
        ads = bind(AdServer::start);
        if (withChat) {
            chat = bind(() -> ChatServer.start(api.users()));
        }
    }

    /** Starts the chat server too; only where needed: each one leaves its threads behind after stop(). */
    public Harness withChat() {
        withChat = true;
        return this;
    }

    @Override
    protected void after() {
        // requests still under way answer into this test, not the next one (failing ones retry for 3 s)
        for (long end = System.currentTimeMillis() + 60_000; requesting() && System.currentTimeMillis() < end; sleep()) {
            idle();
        }
        api.stop();
        ticker.stop();
        geo.stop();
        ads.stop();
        if (chat != null) {
            chat.stop();
        }
    }

    private static boolean requesting() {
        // startsWith also matches nested and anonymous classes of VZRpcClient, so a thread inside
        // any of them counts as a request under way.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith("net.obveno.api.client.VZRpcClient"));
    }

    /** Starts the API stand-in afresh on the app's ports. */
    public void startStandIn() throws Exception {
        // Stopping first frees 18080 and 18443 before they are bound again.
        if (api != null) {
            api.stop();
        }
        api = bind(() -> ApiServer.start(18080, 18443));
    }

    private interface Server<T> {
        T start() throws Exception;
    }

    /** Starts a stand-in, waiting while another run holds its ports. */
    private static <T> T bind(Server<T> server) throws Exception {
        // Only a BindException is retried, every 500 ms. Any other failure reaches the caller at
        // once, and after 120 s the last BindException does too.
        for (long end = System.currentTimeMillis() + 120_000;; Thread.sleep(500)) {
            try {
                return server.start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Starts the app as the launcher does; returns the activity shown (the login screen, if no one signed in). */
    public Activity launch() {
        // The splash is created, started and resumed here. Whatever it starts is delivered by
        // next().
        Activity splash = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
        Activity next = next();
        // With nothing started, the splash itself is what is shown.
        return next != null ? next : splash;
    }

    /** Launches the app, signs in with studiVZ and returns the tab container with home loaded. */
    public SplashActivity signIn(String email, String password) {
        // Throws ClassCastException if launch() does not end on the login screen, for example when
        // a session is still signed in.
        logIn((LoginActivity) launch(), email, password);
        next();
        waitFor(() -> tab("home") != null && ((HomeActivity) tab("home")).getLoadingCount() == 0);
        return root;
    }

    /** On the login screen: chooses studiVZ, enters e-mail and password and waits for the answer. */
    public void logIn(LoginActivity login, String email, String password) {
        logIn(login, R.id.btn_network_studi, email, password);
    }

    /** On the login screen: chooses the network by its button, enters e-mail and password and waits for the answer. */
    public void logIn(LoginActivity login, int network, String email, String password) {
        login.findViewById(network).performClick();
        // The click opens the credentials dialog, so the latest dialog is that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_email)).setText(email);
        ((TextView) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.findViewById(R.id.btn_ok).performClick();
        // Taken after OK so that it is the progress dialog of the request, not the credentials
        // dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /**
     * Delivers every activity intent the app has started so far; returns the activity shown by
     * the last one, or null if none was started.
     */
    public Activity next() {
        Activity shown = null;
        // getNextStartedActivity removes each intent it returns, so each is delivered once.
        // Intents started while one is opened are picked up in the same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            shown = open(intent);
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        Class<? extends Activity> cls;
        try {
            // an implicit intent (the app's own action) goes where the manifest's filters send it
            ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity shown;
        // A finishing container is not reused: a new one is built and replaces root and
        // rootController.
        if (cls == SplashActivity.class && root != null && !root.isFinishing()) {
            // Same order as a device for an activity already on top: onPause, onNewIntent,
            // onResume.
            rootController.pause().newIntent(intent).resume();
            shown = root;
        } else {
            // setup() takes the activity through create, start, postCreate, resume and makes it
            // visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            shown = controller.get();
            if (cls == SplashActivity.class) {
                rootController = (ActivityController<SplashActivity>) controller;
                root = rootController.get();
            }
        }
        // Runs what the lifecycle calls posted before the caller looks at the screen.
        idle();
        return shown;
    }

    /** Back as the window delivers it, down and up through the tab container's window; then {@link #next()}. */
    public void back() {
        // Sent through the decor view so the focused child and the window's callback get the keys
        // in the order they would on a device.
        View window = root.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        next();
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work on other threads: up to 30 s). */
    public void waitFor(BooleanSupplier condition) {
        // The condition is checked before the deadline, so one that already holds never fails.
        // fail throws AssertionError and ends the loop.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); sleep()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            idle();
        }
    }

    /** Idles the main looper until the app has started an activity (delivered by {@link #next()}). */
    public void waitStarted() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger's tap on the view at x, y (its own coordinates): down, then up, as the view's touch handling takes them. */
    public static void tap(View view, float x, float y) {
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // Both events carry downTime 0, so the view takes them as one gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        }
    }

    /** The API stand-in's user with this id. */
    public User user(String id) {
        // Throws NoSuchElementException for an unknown id.
        return api.users().stream().filter(u -> u.id().equals(id)).findFirst().orElseThrow();
    }

    /** The activity of the tab container's tab with this tag (null if not started). */
    public Activity tab(String tag) {
        // Needs the container started: root is null before that.
        return root.getTabHost().getActivityOfTab(tag);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(String tag, int id) {
        return (T) tab(tag).findViewById(id);
    }

    /** The text shown in the screen of the tab with this tag, as {@link #text(View)} gives it. */
    public String text(String tag) {
        return text(tab(tag).getWindow().getDecorView());
    }

    /** The latest dialog of that type that is showing. */
    public static Dialog shown(Class<? extends Dialog> type) {
        // Walks from the newest. Dismissed dialogs stay in the list, hence the isShowing check.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The page at the URL, which must answer 200. */
    public static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A status other than 200 fails the test with an AssertionError, which the IOException
            // handler does not catch.
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text shown in a view and its children, one a line; an empty field shows its [hint]. */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        // A hidden view adds no text, but its children are still walked. isShown is false for them
        // too, so they add nothing.
        if (view.isShown() && view instanceof TextView) {
            CharSequence s = ((TextView) view).getText();
            // An empty TextView that is not an EditText adds nothing; an EditText with no hint
            // adds "[null]".
            text.append(s.length() > 0 ? s + "\n" : view instanceof EditText ? "[" + ((EditText) view).getHint() + "]\n" : "");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
