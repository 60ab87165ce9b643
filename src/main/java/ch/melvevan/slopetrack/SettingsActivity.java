/*
 * Settings screen that gets its views and managers through RoboGuice injection and keeps each
 * control in step with the stored preferences or the video manager. The video section shows the
 * download button, the progress view or the delete button according to the current download
 * status. That status is refreshed after every button press and when the manager reports that a
 * download has finished. Toggles and sliders read their starting values from preferencesManager
 * and write back on change. Leaving the screen pushes the preferences out through the transfer
 * manager.
 */
package ch.melvevan.slopetrack;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class SettingsActivity extends StatsActivity {

    @InjectView(R.id.settings_button_download_videos)
    Button buttonDownload;

    @InjectView(R.id.settings_button_delete_videos)
    Button buttonDelete;

    @InjectView(R.id.settings_button_cancel_download)
    Button buttonCancelDownload;

    @InjectView(R.id.settings_view_downloading_videos)
    View viewDownloading;

    @InjectView(R.id.settings_downloading_progressbar)
    ProgressBar progressBarDownload;

    @InjectView(R.id.settings_checkbox_autodetect)
    ToggleButton checkboxAutodetectRuns;

    @InjectView(R.id.settings_seekbar_powersafe)
    SeekBar seekBarPowersafe;

    @InjectView(R.id.settings_seekbar_accuracy)
    SeekBar seekBarAccuracy;

    @InjectView(R.id.i_button)
    View iButton;

    @Inject
    ITransferManager transferManager;

    @Inject
    IVideoManager videoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackingId = "einstellungen";
        setContentView(R.layout.settings);
        StyleManager.customizeStyleForActivity(this, R.string.button_settings);

        // Sets the initial video section before the listener is attached; onFinished refreshes it
        // again when a download ends.
        updateDownloadVideosView();
        videoManager.setProgressListener(new IVideoManager.IProgressListener() {
            public void onProgressChanged(int progress) {
                progressBarDownload.setProgress(progress);
            }

            public void onFinished() {
                updateDownloadVideosView();
            }
        });

        buttonDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Tracking.trackButtonTap(SettingsActivity.this, "Filme herunterladen");
                // Resets the bar so a new download does not start from the previous run's
                // progress.
                progressBarDownload.setProgress(0);
                videoManager.downloadVideos();
                updateDownloadVideosView();
            }
        });
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Tracking.trackButtonTap(SettingsActivity.this, "Filme löschen");
                videoManager.clearVideos();
                updateDownloadVideosView();
            }
        });

        buttonCancelDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Tracking.trackButtonTap(SettingsActivity.this, "Filme herunterladen abbrechen");
                // Cancelling uses the same clearVideos call as deleting; the view then follows
                // whatever status the manager reports.
                videoManager.clearVideos();
                updateDownloadVideosView();
            }
        });

        checkboxAutodetectRuns.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferencesManager.setAutoRunRecognition(isChecked);
            }
        });
        // The listener is attached first, so this call may fire it and store the value that was
        // just read.
        checkboxAutodetectRuns.setChecked(preferencesManager.isAutoRunRecognition());

        // The preference holds a fraction and the bar a percent; adding 0.5 rounds, so 0.257 shows
        // as 26. The value is saved back only when the user lets go of the bar, as progress ×
        // 0.01.
        seekBarAccuracy.setProgress((int) (preferencesManager.getAccuracy() * 100 + 0.5f));
        seekBarAccuracy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                preferencesManager.setAccuracy(0.01f * seekBar.getProgress());
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        iButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InstructionsActivity.show("descent");

            }
        });

        // On the first visit, power saving defaults to 0.25 (bar at 25) and the flag is set, so
        // later visits keep the user's choice.
        if (!preferencesManager.getPowerSafeLevelSet()){
            preferencesManager.setPowerSafeLevelSet(true);
            preferencesManager.setPowerSafeLevel(0.25f);
        }
        // Unlike accuracy, this value is truncated without adding 0.5.
        seekBarPowersafe.setProgress((int) (preferencesManager.getPowerSafeLevel() * 100));
        seekBarPowersafe.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                preferencesManager.setPowerSafeLevel(0.01f * seekBar.getProgress());
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Called only after the layout and all listeners are in place.
        initializeStatsActivity();
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause, so changes made here are sent every time the screen is left.
        transferManager.sendPreferences(false);
        super.onPause();
    }

    private void updateDownloadVideosView() {
        switch (videoManager.getDownloadStatus()) {
            case DOWNLOADED:
                buttonDownload.setVisibility(View.GONE);
                viewDownloading.setVisibility(View.GONE);
                buttonDelete.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADING:
                buttonDownload.setVisibility(View.GONE);
                viewDownloading.setVisibility(View.VISIBLE);
                buttonDelete.setVisibility(View.GONE);
                break;
            case NOT_DOWNLOADED:
                buttonDownload.setVisibility(View.VISIBLE);
                viewDownloading.setVisibility(View.GONE);
                buttonDelete.setVisibility(View.GONE);
                break;
        }
    }
}
