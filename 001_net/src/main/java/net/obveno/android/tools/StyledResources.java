/*
 * Chooses resources and themes by the social network stored in Settings. Instance lookups build a
 * resource name from the network prefix, or a debug_ prefix for some config values in debug
 * builds, and resolve it by name through Resources.getIdentifier, reporting misses to
 * ExceptionController. Static helpers map a network id straight to a dialog or activity style. The
 * network is read from preferences on each call, so a newly saved network takes effect on the next
 * lookup without recreating this object.
 */
package net.obveno.android.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import net.obveno.android.R;
import net.obveno.android.controllers.ExceptionController;

public class StyledResources {
    /**
     * These ids are stored by Settings.setNetworkAndSave; NETWORK_ID_NULL is also the value read
     * when none is stored.
     */
    public static final int NETWORK_ID_NULL = 0;
    public static final int NETWORK_ID_STUDI = 1;
    public static final int NETWORK_ID_MEIN = 2;
    public static final int NETWORK_ID_SCHUELER = 3;
    public static final String NETWORK_NAME_STUDI = "studi";
    public static final String NETWORK_NAME_MEIN = "mein";
    public static final String NETWORK_NAME_SCHUELER = "schueler";


    private Context context;
    private Settings settings;

    public StyledResources(Context context) {
        this.context = context;
        settings = new Settings(context);
    }

    public int getStringId(String name) {
        return getResourceId(name, "string");
    }

    public String getString(String name) {
        return context.getResources().getString(getStringId(name));
    }

    public int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public Drawable getDrawableString(String name) {
        return context.getResources().getDrawable(getDrawableId(name));
    }

    public int getColorId(String name) {
        return getResourceId(name, "color");
    }

    public int getColor(String name) {
        return context.getResources().getColor(getColorId(name));
    }

    /**
     * Resolves a resource id by name, prefixed with the current network's name
     * (or "debug_" for platform/consumer config values in debug builds).
     */

    private int getResourceId(String name, String type) {
        int resourceId;
        String resName;

        // In debug builds, names starting with config_platform or config_consumer resolve to their
        // debug_ variant regardless of network, e.g. config_platform_url becomes
        // debug_config_platform_url. All other names get the network prefix, e.g. bg with network
        // MEIN becomes mein_bg.
        if (ApplicationState.isDebug() && (name.startsWith("config_platform") || name.startsWith("config_consumer"))){
            resName = "debug_" + name;
        } else{
            resName = getNetworkNamePrefix() + name;
        }
        try {
            resourceId = context.getResources().getIdentifier(resName, type, context.getPackageName());
            // getIdentifier reports a missing name as 0 rather than throwing, so the 0 is turned
            // into NotFoundException to share one handling path; callers then receive 0.
            if (resourceId == 0) {
                throw new Resources.NotFoundException("resource null");
            }
        } catch (Resources.NotFoundException e) {
            ExceptionController.handleDesignException(context, e);
            resourceId = 0;
        }
        return resourceId;
    }

    public int getNetwork() {
        return settings.getNetwork();
    }

    private String getNetworkNamePrefix() {
        String prefix;

        switch (settings.getNetwork()) {
            case NETWORK_ID_STUDI:
                prefix = NETWORK_NAME_STUDI + "_";
                break;
            case NETWORK_ID_MEIN:
                prefix = NETWORK_NAME_MEIN + "_";
                break;
            case NETWORK_ID_SCHUELER:
                prefix = NETWORK_NAME_SCHUELER + "_";
                break;
            // Unknown or unset networks use the studi prefix.
            default:
                prefix = NETWORK_NAME_STUDI + "_";
                break;
        }
        return prefix;
    }

    public static int getDialogTheme(Context context) {
        int themeId = R.style.studi_Theme_VZDialog;

        Settings settings = new Settings(context);
        // There is no default case: unset or unknown networks keep the studi dialog theme set
        // above.
        switch (settings.getNetwork()) {
            case NETWORK_ID_STUDI:
                break;
            case NETWORK_ID_MEIN:
                themeId = R.style.mein_Theme_VZDialog;
                break;
            case NETWORK_ID_SCHUELER:
                themeId = R.style.schueler_Theme_VZDialog;
                break;
        }
        return themeId;
    }

    public static int getActivityTheme(Context context) {
        Settings settings = new Settings(context);
        return getActivityTheme(context, settings.getNetwork());
    }

    public static int getActivityTheme(Context context, int network) {
        // return the activity theme for the given network

        int themeId;

        switch (network) {
            case NETWORK_ID_STUDI:
                themeId = R.style.studiTheme;
                break;
            case NETWORK_ID_MEIN:
                themeId = R.style.meinTheme;
                break;
            case NETWORK_ID_SCHUELER:
                themeId = R.style.schuelerTheme;
                break;
            // Unlike the prefix and dialog lookups, which fall back to studi, an unset or unknown
            // network gets the generic genTheme.
            default:
                themeId = R.style.genTheme;
                break;
        }
        return themeId;
    }
}
