/*
 * Stand-in for the Omniture tracking library (com.omniture.android.AppMeasurement), which is not
 * served: a plain stand-in that keeps the values the app sets and sends no beacon; track() only
 * writes the tracked page to the log.
 */
package com.omniture.android;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;

public class AppMeasurement {

    private static final String TAG = "AppMeasurement";

    public String account;
    public String pageName;
    public String pageURL;
    public String currencyCode;
    public String trackingServer;
    public String trackingServerSecure;
    public String visitorID;
    public boolean debugTracking;
    public String prop5, eVar5, prop13, eVar13, prop16, eVar16, prop17, eVar17, prop18, eVar18;
    public String prop22, eVar22, prop28, eVar28, prop30, eVar30;

    public AppMeasurement(Application application) {
    }

    public void track(HashMap<String, String> data) {
        Log.i(TAG, "track " + data);
    }
}
