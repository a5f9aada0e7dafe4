/*
 * Static wrapper around one AppMeasurement tracker. createInstance, or createInstanceFromSettings,
 * which feeds it the values already stored in Settings, must run before track; the profile values
 * are both saved to Settings and copied into the tracker's prop and eVar slots. track does nothing
 * until enableOmniture is called. Once enabled it builds a page name from the network prefix and
 * the sections, fills the shared trackData map and sends it, skipping a repeat of the same page
 * name within three seconds. All state is static, so every caller shares one tracker, one map and
 * one duplicate record.
 */
package net.obveno.android.tools;

import android.app.Application;
import android.os.Build;

import com.omniture.android.AppMeasurement;

import java.util.HashMap;

/**
 * Platform interface class for the external Omniture API.
 */
public class Omniture {

    private final static String TAG = Omniture.class.getSimpleName();
    
    private final static String DEVICE_OS = "Android";
    /**
     * Milliseconds within which a repeated page name is dropped by isDuplicateTrackRequest.
     */
    private static final long DUPLICATE_REQUEST_THRESHOLD = 3000;

    private static AppMeasurement measurement = null;
    private static String networkPrefix = "";
    /**
     * Reused for every track call. put() removes a key whose value is null, so a null events
     * argument does not leave the previous call's events in the map.
     */
    private static HashMap<String, String> trackData = new HashMap<String, String>();
    private static boolean enabled = false;

    private static String lastPageName;
    private static long lastTrackTimestamp;

    /**
     * Throws IllegalStateException only while enabled with no tracker; when disabled it returns
     * before that check. The duplicate check runs before the map is touched, and the timestamp is
     * recorded only for requests that are actually sent.
     */
    public static void track(String siteSection, String subSection, String events) {
        
        if (enabled) {
            
            if (measurement == null) {
                throw new IllegalStateException("createInstance() must be called first!");
            }
    
            final String pageName = createPageName(siteSection, subSection);
    
            if (!isDuplicateTrackRequest(pageName)) {
    
                put("pageName", pageName);
                put("channel", siteSection);
                put("events", events);
                measurement.track(trackData);
                
                logTrackRequest(pageName);                
            }
        }
    }

    /**
     * Tracking is off by default. The switch is checked only in track, so createInstance works
     * whether it is on or off.
     */
    public static void enableOmniture() {
        enabled = true;
    }
    public static void disableOmniture() {
        enabled = false;
    }

    /**
     * True only if the same non-null page name was sent less than 3000 ms ago: a second
     * "home_feed" 2500 ms after the first is dropped, while one at 3100 ms is sent.
     */
    private static boolean isDuplicateTrackRequest(final String pageName) {
        return pageName != null
                && lastPageName != null
                && pageName.equals(lastPageName)
                && (System.currentTimeMillis() - lastTrackTimestamp < DUPLICATE_REQUEST_THRESHOLD);
    }

    private static void logTrackRequest(final String pageName) {
        lastTrackTimestamp = System.currentTimeMillis();
        lastPageName = pageName;
    }

    /**
     * Builds prefix + siteSection + '_' + subSection and repeats siteSection when subSection is
     * null. With prefix "avz_", ("profile", null) gives "avz_profile_profile" and ("profile",
     * "edit") gives "avz_profile_edit". A null siteSection is appended as the text "null".
     */
    private static String createPageName(String siteSection, String subSection) {
        final StringBuilder result = new StringBuilder(networkPrefix);
        result.append(siteSection).append('_');
        if (subSection == null) {
            result.append(siteSection);
        } else {
            result.append(subSection);
        }
        return result.toString();
    }
    
    private static void put(String key, String value) {
        if (value == null) {
            trackData.remove(key);
        } else {
            trackData.put(key, value);
        }
    }
    
    /**
     * Replaces any earlier tracker, then saves the profile values to Settings before copying them
     * into the tracker, so createInstanceFromSettings can rebuild the same state later. The user
     * ID also serves as visitorID. The network prefix comes from the network already stored in
     * Settings, not from an argument.
     */
    public static void createInstance(Application application, String gender, String age, String userID,
            String registrationDate, String location) {
        
        measurement = new AppMeasurement(application);
        
        setBasicProps(application);
        Settings settings = new Settings(application);
        settings.setOmnitureGender(gender);
        settings.setOmnitureAge(age);
        settings.setOmnitureUserID(userID);
        settings.setOmnitureRegistrationDate(registrationDate);
        settings.setOmnitureLocation(location);
        settings.save();
        
        measurement.prop13 = location;
        measurement.eVar13 = location;
        
        measurement.prop17 = gender;
        measurement.eVar17 = gender;
        
        measurement.prop16 = age;
        measurement.eVar16 = age;
      
        measurement.prop18 = userID;
        measurement.eVar18 = userID;
        
        measurement.visitorID = userID;
        
        measurement.prop22 = registrationDate;
        measurement.eVar22 = registrationDate;
        
        measurement.prop28 = getUserAgent(application);
        measurement.eVar28 = getUserAgent(application);

        measurement.prop30 = DEVICE_OS;
        measurement.eVar30 = DEVICE_OS;

        final int network = settings.getNetwork();
        setNetwork(network);     
    }
    
    public static void createInstanceFromSettings(final Application application) {
        final Settings settings = new Settings(application);
        createInstance(application, 
                settings.getOmnitureGender(),
                settings.getOmnitureAge(),
                settings.getOmnitureUserID(),
                settings.getOmnitureRegistrationDate(),
                settings.getOmnitureLocation()
            );
    }

    /**
     * Sets the fixed account, currency and tracking server values. pageName and pageURL start
     * empty; track passes its page name through trackData.
     */
    private static void setBasicProps(Application application) {
        measurement.account = "OMNITURE_ACCOUNT_ID";
        
        measurement.pageName = "";
        measurement.pageURL = "";
        measurement.currencyCode = "EUR";
        measurement.debugTracking = false;

        measurement.trackingServer = "tracking.example";
        measurement.trackingServerSecure = "secure.tracking.example";
    }

    /**
     * Joins three parts with '/': the device model, "Android " plus the OS release, and a fixed
     * app label followed by the version from Utils.getVersion.
     */
    public static String getUserAgent(Application application) {
        StringBuilder uaSb = new StringBuilder();
        uaSb.append(Build.MODEL);
        uaSb.append("/");
        uaSb.append(DEVICE_OS + " " + Build.VERSION.RELEASE);
        uaSb.append("/");
        uaSb.append("ExampleNetworks " + Utils.getVersion(application));
        return uaSb.toString();
    }

    /**
     * Each known network id gets its own page-name prefix and a numeric code in prop5 and eVar5.
     * Any other id clears the prefix and does not touch prop5 or eVar5.
     */
    private static void setNetwork(int network) {
        switch (network) {
            case StyledResources.NETWORK_ID_STUDI:
                networkPrefix = "svz_";
                measurement.prop5 = "1";
                measurement.eVar5 = "1";
                break;
            case StyledResources.NETWORK_ID_MEIN:
                networkPrefix = "avz_";
                measurement.prop5 = "3";
                measurement.eVar5 = "3";
                break;
            case StyledResources.NETWORK_ID_SCHUELER:
                networkPrefix = "pvz_";
                measurement.prop5 = "2";
                measurement.eVar5 = "2";
                break;
            default:
                networkPrefix = "";
                break;
        }
    }
}
