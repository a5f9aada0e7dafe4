/*
 * Global static application state: compile-time switches, a count of running instances, one-shot
 * Flag objects, and shortcuts that read or reset login data kept in Settings. Each helper that
 * takes a Context builds a new Settings from it on every call.
 */
package net.obveno.android.tools;

import android.content.Context;

import net.obveno.android.model.Pair;

/**
 * Sets and retrieves general application state.
 */
public class ApplicationState {
    private static final String TAG = ApplicationState.class.getSimpleName();

    /** Define whether the platform API should be the test or production server. */
    public static final boolean TEST_API = false;

    public static final boolean TRACE_ENABLED = false;

    public static final boolean LOGGING_ENABLED = false;

    /** Should we target the debug server? */
    public static final boolean USE_DEBUG_SERVER = false;

    /**
     * Number of running instances; the app counts as running while this is above zero.
     */
    private static int running = 0;

    /**
     * Each Flag starts cleared. Being static, the same instance is seen by every caller in the
     * process.
     */
    public static final Flag NEW_INBOX_MESSAGES_AVAILABLE = new Flag(false);
    public static final Flag INBOX_MESSAGE_HAS_BEEN_READ = new Flag(false);
    public static final Flag PHOTO_WAS_UPLOADED_OVERVIEW = new Flag(false);
    public static final Flag PHOTO_WAS_UPLOADED_THUMBNAILS = new Flag(false); 
    public static final Flag MESSAGE_WAS_WRITTEN = new Flag(false);
    public static final Flag CLEARING_SPLASH_ACTIVITY_INTENT = new Flag(false);

    public static boolean isRunning() {
        return running > 0;
    }
    /**
     * A negative count is clamped back to 0 before the increment, so extra decRunning calls cannot
     * keep isRunning false after the next increment: running -2 becomes 0, then 1.
     */
    public static void incRunning() {
        if (running <= 0) {
            running = 0;
        }
        running++;
    }
    /**
     * There is no lower bound here; the clamp happens only in incRunning.
     */
    public static void decRunning() {
        running--;
    }
    
    /**
     * True for any stored network id other than NETWORK_ID_NULL.
     */
    public static boolean isNetworkSelected(Context c) {
        return new Settings(c).getNetwork() != StyledResources.NETWORK_ID_NULL;
    }
    
    public static boolean isAccessTokenAndSecretStored(Context c) {
        return new Settings(c).getAccessTokenAndSecret() != null;
    }
    
    public static boolean isChatCredentialsStored(Context c) {
        return new Settings(c).getChatCredentials() != null;
    }
    
    public static boolean isDebug() {
        return false;
    }
    
    /**
     * Nulls the stored token pair, the chat credentials and four tracking profile values, then
     * resets the network to NETWORK_ID_NULL, the same value isNetworkSelected compares against.
     */
    public static void clearLoginData(Context c) {
        Settings settings = new Settings(c);
        settings.setAccessTokenAndSecret(null);
        settings.setChatCredentials(null);
        settings.setOmnitureAge(null);
        settings.setOmnitureGender(null);
        settings.setOmnitureRegistrationDate(null);
        settings.setOmnitureUserID(null);
        settings.setNetworkAndSave(StyledResources.NETWORK_ID_NULL);
    }
    
    public static Pair<String, String> getAccessTokenAndSecret(Context c) {
        return new Settings(c).getAccessTokenAndSecret();
    }
}
