/*
 * Robolectric tests record tracks as the app does: the new-track screen asks to start
 * SlopeTrackService, and the test builds that service by hand with a ServiceController from the
 * requested intent. The feed helper plays back GPS fixes 5 s apart, on a line where latitude
 * follows altitude, so that climbs and descents read as lift rides and runs. Recorded runs are
 * checked through ISlopeTrackData, the data change listener and the run posts that reach the
 * LocalServer rule. Ending a track must store the last run, remove the notification and reset the
 * button text.
 */
package ch.melvevan.slopetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.melvevan.slopetrack.data.IDataNotificationManager;
import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.data.ISlopeTrackData;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Recording a track: the new-track screen, the service with GPS fixes, run splitting, ending. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    @Rule
    public LocalServer server = new LocalServer();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fixes start one hour in the past and advance 5 s each, so even the 102 fixes of the longest
     * test, 510 s, stay before now.
     */
    private long time = System.currentTimeMillis() - 3600 * 1000L;
    private double altitude = 1500;

    /**
     * Sets a last known GPS fix for the app, from which the new-track screen presets the closest
     * resort.
     */
    private static void lastKnown(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** Fixes every 5 s, climbing or descending by the given metres each. */
    private void feed(SlopeTrackService service, int count, double climb) {
        for (int i = 0; i < count; i++) {
            time += 5000;
            altitude += climb;
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            // Latitude goes up by 0.00001 for each metre below 1500 m: at 1380 m it is 46.4912.
            loc.setLatitude(46.49 - (altitude - 1500) * 0.00001);
            loc.setLongitude(7.55);
            loc.setAltitude(altitude);
            loc.setAccuracy(5);
            // Speed is 3 m/s while climbing and 12 m/s while descending.
            loc.setSpeed(climb > 0 ? 3 : 12);
            loc.setBearing(180);
            loc.setTime(time);
            // The elapsed realtime is the fix time converted from milliseconds to nanoseconds.
            loc.setElapsedRealtimeNanos(time * 1000000L);
            shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
            AppRun.idle(1);
        }
    }

    private static NewTrackActivity openNewTrack(SlopeTrackActivity main) {
        ((TracksMapActivity) AppRun.currentChild(main)).buttonNew.performClick();
        return (NewTrackActivity) AppRun.currentChild(main);
    }

    @Test
    public void newTrackPresetsTheClosestResortAndShowsItsPage() {
        lastKnown(46.48, 7.55);
        SlopeTrackActivity main = AppRun.startAccepted();
        NewTrackActivity newTrack = openNewTrack(main);

        // The last known fix at 46.48 / 7.55 presets Adelboden, and with the default run
        // recognition setting the text says the whole track is stored as one run.
        assertEquals("Adelboden", ((TextView) newTrack.findViewById(R.id.new_track_resort_textView)).getText().toString());
        assertEquals("Der ganze Track wird als eine Abfahrt gespeichert.", newTrack.runSeparationTextView.getText().toString());
        WebView webView = newTrack.webView;
        assertEquals("file:///android_asset/new_track.html", shadowOf(webView).getLastLoadedUrl());
        // Finishing the page load makes the screen call randomImg in it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/new_track.html");
        assertEquals("javascript:randomImg();", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "info://warmup");
        assertEquals(3, main.getTabHost().getCurrentTab());
    }

    @Test
    public void theResortIsChosenFilteredOrAddedAndOwnResortsCanBeDeleted() {
        SlopeTrackActivity main = AppRun.startAccepted();
        NewTrackActivity newTrack = openNewTrack(main);
        // With no last known position set, the resort stays unknown.
        assertEquals("Unbekanntes Skigebiet", ((TextView) newTrack.findViewById(R.id.new_track_resort_textView)).getText().toString());

        newTrack.resortButton.performClick();
        ChooseResortActivity choose = (ChooseResortActivity) AppRun.currentChild(main);
        ((EditText) choose.findViewById(R.id.resortTextEdit)).setText("Zer");
        AppRun.idle();
        final ListView list = (ListView) choose.findViewById(R.id.resortList);
        // Typing Zer filters the list down to the one entry Zermatt.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("Zermatt", ((TextView) newTrack.findViewById(R.id.new_track_resort_textView)).getText().toString());

        newTrack.resortButton.performClick();
        choose = (ChooseResortActivity) AppRun.currentChild(main);
        EditText name = (EditText) choose.findViewById(R.id.resortTextEdit);
        name.setText("Hausberg");
        // Confirming a name that matches no resort with the editor action adds it as an own resort
        // and selects it.
        choose.onEditorAction(name, EditorInfo.IME_ACTION_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Hausberg", ((TextView) newTrack.findViewById(R.id.new_track_resort_textView)).getText().toString());

        newTrack.resortButton.performClick();
        choose = (ChooseResortActivity) AppRun.currentChild(main);
        ((EditText) choose.findViewById(R.id.resortTextEdit)).setText("Haus");
        AppRun.idle();
        // Item 1 of the context menu on the first filtered entry, Hausberg, deletes that own
        // resort.
        ContextMenuBuilder menu = AppRun.contextMenu(choose, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        choose.onContextItemSelected(menu.getItem(1));
        assertFalse(AppRun.get(ISlopeTrackData.class).getResorts().stream().anyMatch(r -> r.getName().equals("Hausberg")));
    }

    @Test
    public void aServiceThatTheSystemRestartsWithoutItsIntentRecordsAtAnUnknownResort() {
        AppRun.startLauncher();
        ServiceController<SlopeTrackService> controller = Robolectric.buildService(SlopeTrackService.class).create();
        // A null intent, as after a restart by the system; the service still reports itself
        // running.
        controller.get().onStartCommand(null, 0, 1);
        assertTrue(SlopeTrackService.isRunning());
        feed(controller.get(), 5, -5);
        controller.destroy();

        // After 5 fixes going down 25 m in all, exactly one run is stored in the hour before the
        // last fix, with resort id 0 since no resort came with an intent.
        List<ISlopeTrackData.Run> runs = AppRun.get(ISlopeTrackData.class).getRuns(time - 3600 * 1000L, time + 1, -1);
        assertEquals(1, runs.size());
        assertEquals(0, runs.get(0).getResortId());
    }

    @Test
    public void recordingSplitsRunsAtTheLiftAndEndingStoresTheLastRun() throws Exception {
        lastKnown(46.48, 7.55);
        SlopeTrackActivity main = AppRun.startAccepted();
        AppRun.get(IPreferencesManager.class).setAutoRunRecognition(true);
        NewTrackActivity newTrack = openNewTrack(main);
        newTrack.recordButton.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // The service is built from the intent the record button asked to start, then created and
        // started.
        ServiceController<SlopeTrackService> controller = Robolectric.buildService(SlopeTrackService.class, start).create().startCommand(0, 1);
        SlopeTrackService service = controller.get();
        // Recording shows one notification and requests GPS updates at a 1000 ms interval.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertTrue(shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE))
                .getLegacyLocationRequests(LocationManager.GPS_PROVIDER).stream().anyMatch(r -> r.getIntervalMillis() == 1000));
        TracksMapActivity map = (TracksMapActivity) AppRun.currentChild(main);
        assertEquals("Track beenden", map.buttonNew.getText().toString());

        final int[] heard = new int[1];
        AppRun.get(IDataNotificationManager.class).addOnDataChangedListener(() -> heard[0]++);
        // 30 fixes climb 60 m, 36 fixes drop 180 m to 1380 m and 12 fixes climb 24 m; the second
        // climb closes the descent as a run, the fourth after the three samples, with one data
        // change notice.
        feed(service, 30, 2);
        feed(service, 36, -5);
        feed(service, 12, 2);
        ISlopeTrackData data = AppRun.get(ISlopeTrackData.class);
        assertEquals(4, data.getRunStartTimes(-1).length);
        // The window starts two hours back, before the fixes that begin one hour back; the first
        // run found must be the 180 m descent at resort id 1, and its start time leads the first
        // run post.
        ISlopeTrackData.Run first = data.getRuns(System.currentTimeMillis() - 2 * 3600 * 1000L, Long.MAX_VALUE - 1, -1).get(0);
        assertEquals(1, heard[0]);
        assertEquals(180, first.getRunData().getHeightDifference(), 1);
        assertEquals(1, first.getResortId());
        assertTrue(server.posts(1).get(0).startsWith("/transfer/run {\"startTime\":" + first.getStartTime()));

        // A last descent of 120 m is still open when the track is ended; confirming the end stores
        // it as run 5, sends the second run post, removes the notification and restores the button
        // text.
        feed(service, 24, -5);
        map.buttonNew.performClick();
        EndTrackActivity end = (EndTrackActivity) AppRun.currentChild(main);
        // The end screen's info line closes with the preset resort name.
        assertTrue(end.infoTextView.getText().toString().endsWith(", Adelboden"));
        assertEquals("file:///android_asset/end_track.html", shadowOf(end.webView).getLastLoadedUrl());
        end.recordButton.performClick();
        controller.destroy();
        assertEquals(5, data.getRunStartTimes(-1).length);
        assertEquals(2, server.posts(2).stream().filter(p -> p.startsWith("/transfer/run")).count());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals("Neuer Track", ((TracksMapActivity) AppRun.currentChild(main)).buttonNew.getText().toString());
    }
}
