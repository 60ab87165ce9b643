/*
 * Robolectric tests that open the settings screen from the main activity's fifth tab and check
 * what it stores, sends and downloads. A LocalServer rule per test serves the video files and
 * records the requests the app makes. One test changes settings and checks that switching back to
 * the first tab stores them and posts the profile. Others cover downloading, deleting and
 * cancelling the videos, a failed download against a stopped server, and a video link in the
 * instructions that opens the downloaded file.
 */
package ch.melvevan.slopetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Settings, and the instruction videos that it downloads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public LocalServer server = new LocalServer();

    /**
     * Directory the tests expect the downloaded videos in; they count its entries to see whether
     * files were written or removed.
     */
    private final File videoDir = new File(Environment.getExternalStorageDirectory(), "Android/data/ch.melvevan.slopetrack/videos");

    /**
     * Tab 4 is the fifth tab ("Mehr"). Its settings button replaces the tab's current child, so
     * the child is read again to get the SettingsActivity.
     */
    private SettingsActivity openSettings(SlopeTrackActivity main) {
        main.getTabHost().setCurrentTab(4);
        AppRun.currentChild(main).findViewById(R.id.button_settings).performClick();
        return (SettingsActivity) AppRun.currentChild(main);
    }

    /**
     * Serves three 200000-byte files of zeros under videos/, which is why the download test
     * expects exactly three files in videoDir.
     */
    private void serveVideos() throws Exception {
        for (String name : new String[] {"lift.m4v", "abfahrt.m4v", "sturz.m4v"}) {
            server.put("videos/" + name, new byte[200000]);
        }
    }

    @Test
    public void settingsAreStoredAndLeavingSendsTheChangedProfile() throws Exception {
        SlopeTrackActivity main = AppRun.startAccepted();
        SettingsActivity settings = openSettings(main);
        IPreferencesManager prefs = AppRun.get(IPreferencesManager.class);
        // Default power-save level before anything is changed.
        assertEquals(0.25f, prefs.getPowerSafeLevel(), 0.001f);

        settings.checkboxAutodetectRuns.setChecked(true);
        settings.seekBarAccuracy.setProgress(80);
        // setProgress does not end a touch, so onStopTrackingTouch is called by hand. Progress 80
        // is read back later as accuracy 0.8.
        shadowOf(settings.seekBarAccuracy).getOnSeekBarChangeListener().onStopTrackingTouch(settings.seekBarAccuracy);
        settings.allowSendingCheckBox.setChecked(true);
        prefs.setSports(IPreferencesManager.SPORTS_SNOWBOARD);
        // The info button opens the instructions at the "descent" chapter. It starts
        // InstructionsActivity through the main activity, which is where the test looks for the
        // intent.
        settings.iButton.performClick();
        Intent instructions = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), instructions.getComponent().getClassName());
        assertEquals("descent", instructions.getStringExtra("chapter"));

        // Leaving the settings tab stores the checkbox and accuracy and posts the profile, so the
        // asserts come only after this switch.
        main.getTabHost().setCurrentTab(0);
        assertTrue(prefs.isAutoRunRecognition());
        assertEquals(0.8f, prefs.getAccuracy(), 0.001f);
        // The first recorded post holds the path and the JSON profile, with sports 2 from the
        // earlier setSports call.
        assertEquals("/transfer/preferences {\"birthYear\":0,\"gender\":0,\"sports\":2}", server.posts(1).get(0));
    }

    @Test
    public void downloadShowsProgressThenTheDeleteButtonAndDeleteRemovesTheFiles() throws Exception {
        serveVideos();
        SettingsActivity settings = openSettings(AppRun.startAccepted());

        settings.buttonDownload.performClick();
        assertEquals(View.VISIBLE, settings.viewDownloading.getVisibility());
        // The download runs in the background, so the test polls until the delete button appears.
        AppRun.waitFor(() -> settings.buttonDelete.getVisibility() == View.VISIBLE);
        assertEquals(100, settings.progressBarDownload.getProgress());
        assertEquals(View.VISIBLE, settings.buttonDelete.getVisibility());
        assertEquals(View.GONE, settings.viewDownloading.getVisibility());
        assertEquals(3, videoDir.list().length);
        assertEquals("Die Filme wurden heruntergeladen.", ShadowToast.getTextOfLatestToast());

        settings.buttonDelete.performClick();
        assertEquals(0, videoDir.list().length);
        assertEquals(View.VISIBLE, settings.buttonDownload.getVisibility());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFiles() throws Exception {
        serveVideos();
        SettingsActivity settings = openSettings(AppRun.startAccepted());

        settings.buttonDownload.performClick();
        // Cancel is clicked right after the download starts. idle() then lets pending work finish,
        // so the asserts see the state after the cancel has settled.
        settings.buttonCancelDownload.performClick();
        assertEquals(View.VISIBLE, settings.buttonDownload.getVisibility());
        AppRun.idle();
        assertEquals(0, videoDir.list().length);
        assertEquals(IVideoManager.DownloadStatus.NOT_DOWNLOADED, AppRun.get(IVideoManager.class).getDownloadStatus());
    }

    @Test
    public void withTheServerDownTheDownloadFails() throws Exception {
        // The server is stopped before the app starts, so every video request fails.
        server.stop();
        SettingsActivity settings = openSettings(AppRun.startAccepted());

        settings.buttonDownload.performClick();
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Die Filme konnten nicht heruntergeladen werden.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, settings.buttonDownload.getVisibility());
        assertFalse(AppRun.get(IPreferencesManager.class).areVideosDownloaded());
    }

    @Test
    public void aVideoLinkInTheInstructionsPlaysTheDownloadedCopy() throws Exception {
        serveVideos();
        AppRun.startAccepted();
        // The download is started through IVideoManager directly rather than through the settings
        // screen.
        AppRun.get(IVideoManager.class).downloadVideos();
        AppRun.waitFor(() -> AppRun.get(IPreferencesManager.class).areVideosDownloaded());

        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class,
                new Intent().putExtra("chapter", "film")).setup().get();
        WebView webView = (WebView) instructions.findViewById(R.id.web_archive_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // onPageFinished is called by hand. The client answers by loading the changeNav call for
        // the requested chapter.
        client.onPageFinished(webView, "file:///android_asset/instructions.html");
        assertEquals("javascript:changeNav('film');", shadowOf(webView).getLastLoadedUrl());

        // A link to an asset video is caught and turned into an ACTION_VIEW intent on the copy of
        // the same name in videoDir.
        client.shouldOverrideUrlLoading(webView, "file:///android_asset/videos/sturz.m4v");
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(new File(videoDir, "sturz.m4v").getPath(), play.getData().getPath());
    }
}
