/*
 * Sets up the Webtrends data collector and reports an application start when the process starts.
 * Also registers SlopeTrackModule so RoboGuice can resolve the app's injected fields.
 */
package ch.melvevan.slopetrack;

import com.google.inject.Module;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.List;

import roboguice.application.RoboApplication;

public class SlopeTrackApplication extends RoboApplication {
    @Override
    public void onCreate() {
        WebtrendsConfigurator.ConfigureDC(this);

        WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
        // A rejected start parameter is only printed, and startup continues.
        try {
            wtEvent.onApplicationStart(getClass().getSimpleName(), null);
        } catch (IllegalWebtrendsParameterValueException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void addApplicationModules(List<Module> modules)
    {
        modules.add(new SlopeTrackModule());
    }
}
