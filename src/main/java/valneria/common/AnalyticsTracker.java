package valneria.common;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's analytics (screen-view) tracker. No analytics service is available to
 * this app, so a screen view is only recorded in the device log; nothing is sent anywhere.
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    public static void trackScreen(Context context, String screenPath) {
        Log.i(TAG, "screen " + screenPath);
    }
}
