/*
 * Main tabbed screen of the app, which other classes reach through the static getInstance.
 * onCreate builds five tabs, stores the instance, sends pending data and refreshes the weather. It
 * then either opens FirstStartActivity for the terms or runs the location and video checks.
 * onActivityResult continues that flow once the terms are accepted and finishes the activity
 * otherwise. onResume hides the tabs in landscape and reports the resort nearest the last known
 * location.
 */
package ch.melvevan.slopetrack;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import ch.melvevan.slopetrack.activitygroup.CheckActivityGroup;
import ch.melvevan.slopetrack.activitygroup.FisActivityGroup;
import ch.melvevan.slopetrack.activitygroup.InfoActivityGroup;
import ch.melvevan.slopetrack.activitygroup.MoreActivityGroup;
import ch.melvevan.slopetrack.activitygroup.TracksActivityGroup;
import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.data.ISlopeTrackData;
import ch.melvevan.slopetrack.data.WeatherData;
import ch.melvevan.slopetrack.location.ILocationUtils;

import com.google.inject.Inject;

import java.util.concurrent.Callable;

import roboguice.activity.RoboTabActivity;

public class SlopeTrackActivity extends RoboTabActivity {
    /**
     * Set in onCreate and never cleared here, so it holds the most recently created main activity,
     * or null before the first onCreate.
     */
    private static SlopeTrackActivity instance = null;

    @Inject
    private ISlopeTrackData data;
    @Inject
    private IPreferencesManager preferencesManager;
    @Inject
    private IVideoManager videoManager;
    @Inject
    private ConnectivityManager connectivityManager;
    @Inject
    private ILocationUtils locationUtils;
    @Inject
    private WeatherData wd;
    @Inject
    private TransferManager transferManager;

    public static SlopeTrackActivity getInstance() {
        return instance;
    }

    /**
     * Shows the info tab of the main activity and stores the sub tab and chapter for the InfoActivity.
     */
    public void showInfoTab(String subTab, String chapter) {
        InfoActivity.tabToMakeActive = subTab;
        InfoActivity.chapterToMakeActive = chapter;
        // Index 3 is the info tab because onCreate adds the tabs as tracks, check, fis, info,
        // more; reordering those calls would change which tab this opens.
        getTabHost().setCurrentTab(3);
    }

    private void addTabSpec(String tag, int titleResource, int iconResource, Class<?> intentClass) {
        // Each tab gets its own inflated indicator view, with the icon drawn above the title and
        // the app styling applied.
        View v = getLayoutInflater().inflate(R.layout.tab, null);
        TextView textView = (TextView) v.findViewById(R.id.tab_textview);
        textView.setText(titleResource);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, iconResource, 0, 0);
        StyleManager.customizeStyleForViewAndSubviews(v);

        final Intent mIntent = new Intent().setClass(this, intentClass);
        // Only the tracks tab forwards the ShowEndTrackActivity flag from the intent that launched
        // this activity; the other tabs get a plain intent.
        if (intentClass.equals(TracksActivityGroup.class) && getIntent().getBooleanExtra("ShowEndTrackActivity", false)) {
            mIntent.putExtra("ShowEndTrackActivity", true);
        }

        getTabHost().addTab(getTabHost().newTabSpec(tag).setIndicator(v).setContent(mIntent));
    }

    /**
     * Request code for FirstStartActivity, matched in onActivityResult to tell the terms result
     * apart from any other result.
     */
    static final int TERMS_ACTIVITY_REQUEST = 19830404;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Comes after requestWindowFeature, which Android accepts only before any content is
        // added.
        setContentView(R.layout.main);
        StyleManager.customizeStyleForActivity(this, 0);

        addTabSpec("tracks", R.string.tab_name_tracks, R.drawable.tab_tracks, TracksActivityGroup.class);
        addTabSpec("check", R.string.tab_name_check, R.drawable.tab_check, CheckActivityGroup.class);
        addTabSpec("fis", R.string.tab_name_fis, R.drawable.tab_fis, FisActivityGroup.class);
        addTabSpec("info", R.string.tab_name_info, R.drawable.tab_info, InfoActivityGroup.class);
        addTabSpec("more", R.string.tab_name_more, R.drawable.tab_more, MoreActivityGroup.class);

        // Reports a switch to the info tab to the transfer manager as a user-tracking URL.
        getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                if(tabId == "info") {
                    transferManager.sendUserTracking("track://tab/info");
                } else if (tabId == "help") {
                    transferManager.sendUserTracking("track://tab/firstAid");
                }
            }
        });

        // store the main activity instance for further access
        SlopeTrackActivity.instance = this;

        // send data that was stored locally
        transferManager.sendPendingData();

        wd.refreshWeatherData(false);

        // Until the terms are accepted, the location and video checks wait for onActivityResult.
        if (!preferencesManager.areTermsAccepted()) {
            startActivityForResult(new Intent(this, FirstStartActivity.class), TERMS_ACTIVITY_REQUEST);
        } else {
            checkIfInSwitzerlandAndVideosDownload();
        }
    }

    /**
     * Hides the tabs if the orientation is landscape or undefined, shows them otherwise.
     */
    public void setTabsVisibility(Configuration config) {
        LinearLayout tabs = (LinearLayout) findViewById(android.R.id.tabs);
        if (tabs != null) {
            // Any orientation value other than these two, such as portrait, shows the tabs.
            if (config.orientation == Configuration.ORIENTATION_UNDEFINED ||
                    config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tabs.setVisibility(View.GONE);
                tabs.invalidate();
            } else {
                tabs.setVisibility(View.VISIBLE);
                tabs.invalidate();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTabsVisibility(getResources().getConfiguration());

        // Nothing is reported when there is no last known location.
        Location loc = locationUtils.getLastKnownLocation();
        if (loc != null) {
            ISkiResortData.Resort resort = data.getClosestResort(loc.getLatitude(), loc.getLongitude());
            Tracking.trackLocation(resort.getName(), loc.getLatitude(), loc.getLongitude());
        }
    }

    private void checkIfInSwitzerlandAndVideosDownload() {
        // Remind user daily that is not in Switzerland.
        if (!locationUtils.isInSwitzerland()) {
            final long currentTime = System.currentTimeMillis();
            final long lastWarningTime = preferencesManager.getLastOutOfSwitzerlandWarningTime();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. With the last warning at time
            // t, a start at t + 90,000,000 warns again and stores the new time, while a start at t
            // + 3,600,000 does not.
            if (currentTime - lastWarningTime > 24 * 60 * 60 * 1000) {
                OkDialog.show(SlopeTrackActivity.this, R.string.first_start_out_of_ch_dilog_message, R.string.first_start_out_of_ch_dilog_title);
                preferencesManager.setLastOutOfSwitzerlandWarningTime(currentTime);
            }
        }

        // if the user never was asked to download the videos and is on wifi we ask her
        if (!preferencesManager.askedToDownloadVideos()) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Off wifi the asked flag stays unset, so the prompt is tried again on a later start.
            // Either answer sets the flag, so the question is not repeated.
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                YesNoDialog.show(this, R.string.first_start_download_videos_message, R.string.first_start_download_videos_title, new Callable<Void>() {
                    public Void call() throws Exception {
                        Tracking.trackButtonTap(SlopeTrackActivity.this, "Hinweis Filme herunterladen: Ja");
                        preferencesManager.setAskedToDownloadVideos();
                        videoManager.downloadVideos();
                        return null;
                    }
                }, new Callable<Void>() {
                    public Void call() throws Exception {
                        Tracking.trackButtonTap(SlopeTrackActivity.this, "Hinweis Filme herunterladen: Nein");
                        preferencesManager.setAskedToDownloadVideos();
                        return null;
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TERMS_ACTIVITY_REQUEST) {
            // Any result other than RESULT_OK, including backing out with RESULT_CANCELED, closes
            // the main activity.
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                checkIfInSwitzerlandAndVideosDownload();
            }
        } else {
            // Other request codes go to the tab activity's default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
