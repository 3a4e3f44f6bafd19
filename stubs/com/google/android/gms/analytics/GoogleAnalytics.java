// Stand-in for Google Analytics' GoogleAnalytics (the real library is not served here): hands out trackers
// that keep what they are sent; nothing goes to the network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /** The context is what the real library reads its settings from; this stand-in sends nothing, so needs none. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
