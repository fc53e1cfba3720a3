// Stand-in for com.google.firebase.analytics.FirebaseAnalytics, which Maven Central does not serve.
// The app only asks for the instance (to start analytics) and logs nothing, so there is nothing to record.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }
}
