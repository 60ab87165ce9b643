/*
 * Guice bindings for the app. They map each manager and data interface to its implementation and
 * make TelephonyManager injectable from the Android system service. Every interface binding is an
 * eager singleton, so its instance is built when the injector is created rather than on first
 * injection.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.telephony.TelephonyManager;

import ch.melvevan.slopetrack.data.DataNotificationManager;
import ch.melvevan.slopetrack.data.IDataNotificationManager;
import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.data.ISlopeTrackData;
import ch.melvevan.slopetrack.data.IWeatherData;
import ch.melvevan.slopetrack.data.SlopeTrackData;
import ch.melvevan.slopetrack.data.WeatherData;
import ch.melvevan.slopetrack.location.ILocationUtils;
import ch.melvevan.slopetrack.location.LocationUtils;

import roboguice.config.AbstractAndroidModule;
import roboguice.inject.SystemServiceProvider;

/**
 * Guice config module
 */
public class SlopeTrackModule extends AbstractAndroidModule {
  @Override
  protected void configure() {
    // The provider looks up the telephony system service, so TelephonyManager fields can be
    // injected like any other dependency.
    bind(TelephonyManager.class).toProvider(new SystemServiceProvider<TelephonyManager>(Context.TELEPHONY_SERVICE));

    // classes that are implemented as singleton for easy (and inject-able) access
    bind(ISkiResortData.class).to(SlopeTrackData.class).asEagerSingleton();
    // The same implementation class also backs ISkiResortData on the line above.
    bind(ISlopeTrackData.class).to(SlopeTrackData.class).asEagerSingleton();
    bind(ILocationUtils.class).to(LocationUtils.class).asEagerSingleton();
    bind(IPreferencesManager.class).to(PreferencesManager.class).asEagerSingleton();
    bind(ITransferManager.class).to(TransferManager.class).asEagerSingleton();
    bind(IVideoManager.class).to(VideoManager.class).asEagerSingleton();
    bind(IActivityRecognitionManager.class).to(ActivityRecognitionManager.class).asEagerSingleton();
    bind(IDataNotificationManager.class).to(DataNotificationManager.class).asEagerSingleton();
    bind(IWeatherData.class).to(WeatherData.class).asEagerSingleton();

    // use static injection in BaseWebViewClient and TracksMapActivity
    requestStaticInjection(BaseWebViewClient.class, TracksMapActivity.class);
  }
}
