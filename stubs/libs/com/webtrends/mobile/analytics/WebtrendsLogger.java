/*
 * Stand-in for the Webtrends analytics SDK: its log, written to Android's log.
 */
package com.webtrends.mobile.analytics;

import android.util.Log;

public class WebtrendsLogger {
    private static final String TAG = "Webtrends";

    public void d(String message) {
        Log.d(TAG, message);
    }

    public void e(String message) {
        Log.e(TAG, message);
    }
}
