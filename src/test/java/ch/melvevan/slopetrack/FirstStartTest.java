/*
 * Robolectric tests drive the app's first launch through AppRun, which starts the launcher
 * activity, follows the activities it opens and looks up the app's managers. They check that
 * accepting the terms stores the flag and imports the bundled sample data, and that a second
 * import stores no run twice. They also check that the first-start screen refuses to go on without
 * the terms, that cancelling the terms request finishes the main activity, and that profile
 * choices land in the preferences. Notices at start are triggered by faking the last known
 * location or the active network before launch. A second launch then checks that each notice is
 * not shown again.
 */
package ch.melvevan.slopetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import ch.melvevan.slopetrack.data.IDataNotificationManager;
import ch.melvevan.slopetrack.data.ISlopeTrackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** First start, the profile, and the notices at start. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * Reads the text of a TextView in a dialog; the cast throws if the view with that id is of
     * another type.
     */
    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptingTheTermsStoresThemImportsTheSamplesAndGoesOn() {
        SlopeTrackActivity main = AppRun.startAccepted();

        assertTrue(AppRun.get(IPreferencesManager.class).areTermsAccepted());
        assertFalse(main.isFinishing());
        ISlopeTrackData data = AppRun.get(ISlopeTrackData.class);
        // After acceptance the sample import has left 32 resorts and 3 runs; the second test
        // compares its run count against this same 3.
        assertEquals(32, data.getResorts().size());
        assertEquals(3, data.getRunStartTimes(-1).length);
    }

    @Test
    public void importingTheSamplesASecondTimeStoresNoRunTwiceAndFinishes() {
        AppRun.startAccepted();
        ISlopeTrackData data = AppRun.get(ISlopeTrackData.class);
        // A one-element array serves as a counter the lambda can change, since a captured local
        // must be effectively final.
        final int[] finished = new int[1];
        AppRun.get(IDataNotificationManager.class).addOnDataChangedListener(() -> finished[0]++);

        data.importData();
        // Waits until the listener has fired at least once, then requires exactly one call, so the
        // re-import ends with a single change notice and leaves the run count at 3.
        AppRun.waitFor(() -> finished[0] > 0);
        assertEquals(1, finished[0]);
        assertEquals(3, data.getRunStartTimes(-1).length);
    }

    @Test
    public void startWithoutTheTermsTickedShowsTheTermsAlert() {
        SlopeTrackActivity main = AppRun.startLauncher();
        FirstStartActivity first = AppRun.follow(main, FirstStartActivity.class).get();

        // The terms box is left unticked, so the click must show the alert, keep the screen open
        // and leave the stored flag false.
        first.startButton.performClick();

        assertEquals("Bitte akzeptiere zuerst die Nutzungsbedingungen.", dialogText(ShadowDialog.getLatestDialog(), R.id.ok_dialog_textview));
        assertFalse(first.isFinishing());
        assertFalse(AppRun.get(IPreferencesManager.class).areTermsAccepted());
    }

    @Test
    public void backOnTheTermsScreenClosesTheAppAndTheTermsButtonShowsThem() {
        SlopeTrackActivity main = AppRun.startLauncher();
        // The terms request is peeked, not removed, before follow, so the same intent can be
        // answered later with receiveResult.
        Intent termsRequest = shadowOf((Activity) main).peekNextStartedActivityForResult().intent;
        FirstStartActivity first = AppRun.follow(main, FirstStartActivity.class).get();

        first.termsButton.performClick();
        TermsActivity terms = AppRun.follow(first, TermsActivity.class).get();
        // The second text found in the terms screen's view tree is expected to hold the start of
        // the terms text.
        assertTrue(AppRun.texts(terms.getWindow().getDecorView()).get(1).startsWith("Die App dient"));

        // Answering the terms request with RESULT_CANCELED, as back on that screen does, makes the
        // main activity finish.
        shadowOf((Activity) main).receiveResult(termsRequest, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theProfileIsChosenFromListsAndStored() {
        SlopeTrackActivity main = AppRun.startLauncher();
        FirstStartActivity first = AppRun.follow(main, FirstStartActivity.class).get();

        first.genderButton.performClick();
        ChooseFromListActivity chooser = AppRun.follow(first, ChooseFromListActivity.class).get();
        ListView list = (ListView) chooser.findViewById(R.id.list);
        // The gender list offers three entries; position 2 is expected to store GENDER_MAN and
        // show its label.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        // A pick both stores the value and closes the chooser.
        assertTrue(chooser.isFinishing());

        first.birthButton.performClick();
        ListView years = (ListView) AppRun.follow(first, ChooseFromListActivity.class).get().findViewById(R.id.list);
        // Position 61 of the year list is expected to give 1970, as asserted below.
        years.performItemClick(null, 61, 61);

        first.allowSendingCheckBox.setChecked(true);

        IPreferencesManager prefs = AppRun.get(IPreferencesManager.class);
        assertEquals(IPreferencesManager.GENDER_MAN, prefs.getGender());
        assertEquals("Mann", first.genderValue.getText().toString());
        assertEquals(1970, prefs.getBirthYear());
        assertEquals("1970", first.birthValue.getText().toString());
        assertTrue(prefs.isSendingAllowed());
    }

    @Test
    public void outsideSwitzerlandTheNoticeShowsOnceADay() {
        Context context = RuntimeEnvironment.getApplication();
        // A fix near Paris is set as the last known GPS location before launch, so the start sees
        // a position outside the country and shows the notice.
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
        AppRun.startAccepted();
        assertEquals("Ausserhalb der Schweiz", dialogText(ShadowDialog.getLatestDialog(), R.id.ok_dialog_titlebar));

        // reset clears the latest dialog, so null after the second launch means that launch showed
        // no dialog at all.
        ShadowDialog.reset();
        AppRun.startLauncher();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void onWifiTheVideoOfferShowsOnceAndYesStartsTheDownload() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Faking a connected Wi-Fi network before launch is what makes the video offer appear.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppRun.startAccepted();

        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Filme herunterladen", dialogText(offer, R.id.yesno_dialog_titlebar));
        offer.findViewById(R.id.yesno_dialog_yes_button).performClick();
        assertEquals(IVideoManager.DownloadStatus.DOWNLOADING, AppRun.get(IVideoManager.class).getDownloadStatus());
        // Answering yes also stores that the question was asked, which is why the next launch
        // shows no offer.
        assertTrue(AppRun.get(IPreferencesManager.class).askedToDownloadVideos());

        ShadowDialog.reset();
        AppRun.startLauncher();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
