package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the crash-reporting service's client, which no registry here serves: it writes the breadcrumb to the log. */
public class Crashlytics {

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
