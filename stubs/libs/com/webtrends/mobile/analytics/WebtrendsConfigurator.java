/*
 * Stand-in for the Webtrends analytics SDK, an outside service that is not rebuilt here: it
 * configures nothing and sends nothing.
 */
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {
    public static void ConfigureDC(Context context) {
        WebtrendsDataCollector.getLog().d("configured for " + context.getPackageName());
    }
}
