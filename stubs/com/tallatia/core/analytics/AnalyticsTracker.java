/*
 * Stand-in for the maker's analytics library, which no registry serves: each event is written to
 * the log, tag AnalyticsTracker, as its name and its properties, in place of sending it to the
 * analytics server.
 */
package com.tallatia.core.analytics;

import android.content.Context;
import android.util.Log;

public class AnalyticsTracker {

    public static final String TAG = "AnalyticsTracker";

    public static void trackEvent(Context context, String eventName) {
        trackEvent(new ActionData(eventName));
    }

    public static void trackEvent(ActionData actionData) {
        Log.i(TAG, actionData.eventName + " " + actionData.properties);
    }
}
