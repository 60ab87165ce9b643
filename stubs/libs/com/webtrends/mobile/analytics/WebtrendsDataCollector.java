/*
 * Stand-in for the Webtrends analytics SDK, an outside service that is not rebuilt here: each
 * event is written to the log and nothing is sent. A null event path is refused, as the app's
 * callers expect the SDK to check its parameters.
 */
package com.webtrends.mobile.analytics;

import java.util.Map;

public class WebtrendsDataCollector {
    private static final WebtrendsDataCollector INSTANCE = new WebtrendsDataCollector();
    private static final WebtrendsLogger LOG = new WebtrendsLogger();

    public static WebtrendsDataCollector getInstance() {
        return INSTANCE;
    }

    public static WebtrendsLogger getLog() {
        return LOG;
    }

    private void log(String event, String path, Object... values) throws IllegalWebtrendsParameterValueException {
        if (path == null) {
            throw new IllegalWebtrendsParameterValueException(event + ": no path");
        }
        StringBuilder sb = new StringBuilder(event).append(' ').append(path);
        for (Object value : values) {
            sb.append(" | ").append(value);
        }
        LOG.d(sb.toString());
    }

    public void onApplicationStart(String appName, Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
        log("applicationStart", appName, customData);
    }

    public void onScreenView(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
            String contentGroup) throws IllegalWebtrendsParameterValueException {
        log("screenView", eventPath, eventDesc, eventType, customData, contentGroup);
    }

    public void onButtonClick(String eventPath, String eventDesc, String eventType, Map<String, String> customData)
            throws IllegalWebtrendsParameterValueException {
        log("buttonClick", eventPath, eventDesc, eventType, customData);
    }

    public void onConversionEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
            String contentGroup, String conversionName) throws IllegalWebtrendsParameterValueException {
        log("conversion", eventPath, eventDesc, eventType, customData, contentGroup, conversionName);
    }

    public void onCustomEvent(String eventPath, String eventDesc, Map<String, String> customData)
            throws IllegalWebtrendsParameterValueException {
        log("custom", eventPath, eventDesc, customData);
    }

    public void onMediaEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
            String contentGroup, String mediaName, String mediaType, String mediaEventType)
            throws IllegalWebtrendsParameterValueException {
        log("media", eventPath, eventDesc, eventType, customData, contentGroup, mediaName, mediaType, mediaEventType);
    }
}
