/*
 * Robolectric tests for the Tracks tab. storeRun writes a 20-fix descent into ISlopeTrackData, and
 * the sample season 2009/2010 with its three Adelboden runs is also present. Tests move through
 * the tab by reading and clicking the current child of the main activity, and call touch, draw and
 * configuration methods by hand where Robolectric does not. They cover the resort map, the list by
 * date and by resort, deleting, a track's tips and data graph, sharing, the date slider, the
 * statistics view and its sums, polyline encoding and date period bounds.
 */
package ch.melvevan.slopetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.melvevan.slopetrack.activitygroup.TrackActivityGroup;
import ch.melvevan.slopetrack.activitygroup.TracksActivityGroup;
import ch.melvevan.slopetrack.data.AggregatedRunData;
import ch.melvevan.slopetrack.data.ISlopeTrackData;
import ch.melvevan.slopetrack.util.Formatting;
import ch.melvevan.slopetrack.util.GMapsUtils;
import ch.melvevan.slopetrack.util.SuvaDateUtils;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The Tracks tab: the map of visited resorts, the lists, a track's map and data, statistics, sharing. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    /**
     * Serves the static map image for sharing and records the app's posts.
     */
    @Rule
    public LocalServer server = new LocalServer();

    /** Stores a descent of 20 fixes, 5 s apart, at the resort, at the given speed in its middle. */
    private static long storeRun(ISlopeTrackData data, long start, int resortId, double lat, double lon, float speed) {
        // Each fix is 5 s after the one before and lies 0.0004 degrees further south. The altitude
        // falls from 2000 m to 1810 m, the 190 m height difference the graph and share text show.
        // Fixes 7 to 12 move at the given speed and all others at 8 m/s. The stored run spans
        // start to start + 95 s.
        for (int i = 0; i < 20; i++) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setTime(start + i * 5000L);
            loc.setLatitude(lat - i * 0.0004);
            loc.setLongitude(lon);
            loc.setAltitude(2000 - i * 10);
            loc.setSpeed(i >= 7 && i <= 12 ? speed : 8);
            loc.setBearing(180);
            data.storeLocation(loc);
        }
        data.storeRun(start, start + 19 * 5000L, resortId);
        return start;
    }

    private static SlopeTrackActivity start() {
        return AppRun.startAccepted();
    }

    /**
     * Reads each adapter item's name in order, so tests can find rows by their label.
     */
    private static List<String> rows(TracksActivity list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.listView.getAdapter().getCount(); i++) {
            rows.add(((TracksActivity.ListItem) list.listView.getAdapter().getItem(i)).name);
        }
        return rows;
    }

    private static void click(TracksActivity list, String row) {
        int pos = rows(list).indexOf(row);
        // The same index serves as both the position and the id of the click.
        list.listView.performItemClick(null, pos, pos);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A single ACTION_UP at the pixel is what these tests use as a tap on the map.
     */
    private static void tap(MapView map, int x, int y) {
        long now = SystemClock.uptimeMillis();
        map.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static TracksActivity openList(SlopeTrackActivity main) {
        ((TracksMapActivity) AppRun.currentChild(main)).buttonList.performClick();
        return (TracksActivity) AppRun.currentChild(main);
    }

    /** Stores a run at Zermatt ten minutes ago and opens it from the list's "today" row. */
    private static void openTodaysRun(SlopeTrackActivity main, float speed) {
        // Resort 26 at these coordinates is shown as Zermatt. Ten minutes ago puts the run under
        // "Heute", and the first row of that day opens its track.
        storeRun(AppRun.get(ISlopeTrackData.class), System.currentTimeMillis() - 600000, 26, 46.02, 7.75, speed);
        TracksActivity list = openList(main);
        click(list, "Heute");
        list = (TracksActivity) AppRun.currentChild(main);
        click(list, rows(list).get(0));
    }

    @Test
    public void theMapShowsVisitedResortsInTheDateRangeAndATapOpensTheirRuns() {
        SlopeTrackActivity main = start();
        TracksMapActivity map = (TracksMapActivity) AppRun.currentChild(main);
        // Before any change, the button shows the slider's full range.
        String imported = Formatting.formatDateRangeButtonText(map.dateRangeSlider.getStartDate(), map.dateRangeSlider.getEndDate());
        assertEquals(imported, map.buttonDateRange.getText().toString());
        map.buttonDateRange.performClick();
        // A second click brings the button text back to that range.
        map.buttonDateRange.performClick();
        assertEquals(imported, map.buttonDateRange.getText().toString());

        // The map is drawn once so the projection has a size before pixels are computed.
        map.mapView.draw(new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        // GeoPoint takes microdegrees; this point is Adelboden at 46.4927 N, 7.56 E, tapped 5 px
        // above it.
        Point adelboden = map.mapView.getProjection().toPixels(new GeoPoint(46492700, 7560000), null);
        tap(map.mapView, adelboden.x, adelboden.y - 5);

        TrackMapActivity runs = (TrackMapActivity) AppRun.currentChild(main);
        TrackActivityGroup group = TrackActivityGroup.getInstance();
        assertEquals("Abfahrt 1", text(group, R.id.track_title_run_number));
        assertTrue(text(group, R.id.track_title_run_date).startsWith("Adelboden, "));
        group.findViewById(R.id.track_button_next).performClick();
        group.findViewById(R.id.track_button_next).performClick();
        group.findViewById(R.id.track_button_next).performClick();
        // Three clicks from run 1 end on run 3, so next stops at the last run of the three
        // samples.
        assertEquals("Abfahrt 3", text(group, R.id.track_title_run_number));
        assertEquals(3, ((TrackMapActivity.TracksOverlay) runs.mapView.getOverlays().get(0)).tracks.length);
    }

    @Test
    public void theListGoesFromRecentAndSeasonsToMonthsDaysRunsAndATrack() {
        ISlopeTrackData data;
        SlopeTrackActivity main = start();
        data = AppRun.get(ISlopeTrackData.class);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // One hour before the same time a month ago, so this run falls outside today and its row.
        storeRun(data, lastMonth.getTimeInMillis() - 3600000, 26, 46.02, 7.75, 10);
        long today = storeRun(data, System.currentTimeMillis() - 600000, 26, 46.02, 7.75, 10);
        TracksActivity list = openList(main);

        List<String> rows = rows(list);
        assertEquals("Zuletzt", rows.get(0));
        int todayRow = rows.indexOf("Heute");
        // The "Heute" row carries the start time of today's run.
        assertEquals(today, ((TracksActivity.ListItem) list.listView.getAdapter().getItem(todayRow)).time);
        assertTrue(rows.indexOf("Saisons") > todayRow);
        // The sample season is the last row and is marked SAMPLE, while today's row is NORMAL.
        assertEquals("2009 / 2010", rows.get(rows.size() - 1));
        assertEquals(TracksActivity.ListItem.Type.SAMPLE, ((TracksActivity.ListItem) list.listView.getAdapter().getItem(rows.size() - 1)).type);
        assertEquals(TracksActivity.ListItem.Type.NORMAL, ((TracksActivity.ListItem) list.listView.getAdapter().getItem(todayRow)).type);

        click(list, "2009 / 2010");
        list = (TracksActivity) AppRun.currentChild(main);
        assertEquals("2009 / 2010", list.titleBar.getText().toString());
        // The samples' season has one month, the month of 1266228000000L formatted with %tB.
        assertEquals(List.of(String.format("%tB", 1266228000000L)), rows(list));
        click(list, rows(list).get(0));
        list = (TracksActivity) AppRun.currentChild(main);
        // That month has two rows; the second opens a list of three runs, the first labelled "1.
        // Abfahrt, Adelboden".
        assertEquals(2, rows(list).size());
        click(list, rows(list).get(1));
        list = (TracksActivity) AppRun.currentChild(main);
        assertEquals(3, rows(list).size());
        assertTrue(rows(list).get(0).startsWith("1. Abfahrt, Adelboden"));
        click(list, rows(list).get(1));
        assertTrue(AppRun.currentChild(main) instanceof TrackMapActivity);
        // The second run row opens the track view at run 2.
        assertEquals("Abfahrt 2", text(TrackActivityGroup.getInstance(), R.id.track_title_run_number));
    }

    @Test
    public void theListByResortListsResortsThenTheirMonthsAndDeletingRemovesRuns() {
        SlopeTrackActivity main = start();
        ISlopeTrackData data = AppRun.get(ISlopeTrackData.class);
        storeRun(data, System.currentTimeMillis() - 600000, 26, 46.02, 7.75, 10);
        // A new resort with an empty name is added and gets a run.
        storeRun(data, System.currentTimeMillis() - 1200000, data.addResort("", 46.5, 7.5), 46.5, 7.5, 10);
        // Resort 1 is Adelboden, shared with the samples.
        storeRun(data, System.currentTimeMillis() - 1800000, 1, 46.48, 7.55, 10);
        TracksActivity list = openList(main);
        list.findViewById(R.id.tracks_button_place).performClick();
        list = (TracksActivity) AppRun.currentChild(main);
        // Expected by-place rows in order, including the empty-named resort and a letter row ahead
        // of Adelboden and Zermatt.
        assertEquals(List.of("", "A", "Adelboden", "Z", "Zermatt"), rows(list));

        int zermatt = rows(list).indexOf("Zermatt");
        ContextMenuBuilder menu = AppRun.contextMenu(list, list.listView, new AdapterView.AdapterContextMenuInfo(null, zermatt, zermatt));
        assertEquals("Löschen", menu.getItem(1).getTitle().toString());
        // Item 1 of the row's context menu is "Löschen". Deleting Zermatt removes its row and its
        // letter row.
        list.onContextItemSelected(menu.getItem(1));
        assertEquals(List.of("", "A", "Adelboden"), rows(list));
        // Five runs remain: the three samples, the empty-named resort's run and the new Adelboden
        // run.
        assertEquals(5, data.getRunStartTimes(-1).length);

        click(list, "Adelboden");
        list = (TracksActivity) AppRun.currentChild(main);
        assertEquals("Adelboden", list.titleBar.getText().toString());
        // Adelboden lists two months: the samples' month and the current one.
        assertEquals(2, rows(list).size());
        // deleting the month of the samples keeps this month's run
        int february = rows(list).indexOf(String.format("%tB", 1266228000000L));
        menu = AppRun.contextMenu(list, list.listView, new AdapterView.AdapterContextMenuInfo(null, february, february));
        list.onContextItemSelected(menu.getItem(1));
        assertEquals(1, rows(list).size());
        // After the samples' month is deleted, resort 1 keeps only the run stored by this test.
        assertEquals(1, data.getRunStartTimes(1).length);
    }

    @Test
    public void aTracksMapShowsTipsThatOpenTheSafetyTipAndItsDataReadsOutWhereTouched() {
        SlopeTrackActivity main = start();
        // 18 m/s is 64.8 km/h, so the middle fixes trigger the over-60 tip.
        openTodaysRun(main, 18);
        TrackMapActivity map = (TrackMapActivity) AppRun.currentChild(main);

        TrackMapActivity.TracksOverlay overlay = (TrackMapActivity.TracksOverlay) map.mapView.getOverlays().get(0);
        int tipIndex = SecurityTips.Tip.SPEED_OVER_60.ordinal();
        // locIndexs holds, per tip, the index of the fix where its icon sits, and it must be past
        // the first fix.
        assertTrue(overlay.sTips[0].locIndexs[tipIndex] > 0);
        Point icon = map.mapView.getProjection().toPixels(overlay.tracks[0][overlay.sTips[0].locIndexs[tipIndex]], null);
        tap(map.mapView, icon.x + 3, icon.y - 9);   // the upper half of the 24 px icon, centred on its point
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("Über 60 km/h", ((TextView) tip.findViewById(R.id.dialog_titlebar)).getText().toString());
        tip.findViewById(R.id.tip_dialog_more_button).performClick();
        // The tip's more button switches to tab 3, the "Info" tab.
        assertEquals(3, main.getTabHost().getCurrentTab());

        main.getTabHost().setCurrentTab(0);
        // all runs of the date range: each run keeps its own tips
        TrackActivityGroup group = TrackActivityGroup.getInstance();
        group.findViewById(R.id.track_show_date_range_button).performClick();
        // Two clicks on the date range button switch to all runs of the range, which takes in the
        // three samples as well.
        group.findViewById(R.id.track_show_date_range_button).performClick();
        for (int i = 0; i < 3; i++) group.findViewById(R.id.track_button_next).performClick();
        // The map is redrawn so the overlay builds tips for every track. Index 3 is today's run
        // after the three samples.
        map.mapView.draw(new Canvas(Bitmap.createBitmap(320, 370, Bitmap.Config.ARGB_8888)));
        assertTrue(overlay.sTips[3].locIndexs[tipIndex] > 0);
        ((android.widget.ToggleButton) TrackActivityGroup.getInstance().findViewById(R.id.tracks_jump_data)).setChecked(true);
        TrackGraphActivity graph = (TrackGraphActivity) AppRun.currentChild(main);
        AppRun.idle();
        // The graph shows 190 m (2000 m down to 1810 m). Non-digits are stripped so units and
        // separators don't matter.
        assertEquals("190", graph.heightDifferenceValueView.getText().toString().replaceAll("[^0-9]", ""));
        // Half the width is about 47 s into the 95 s run, near fix 9, one of the fixes at 18 m/s.
        graph.onTouch(graph.speedGraph.getWidth() / 2);
        assertEquals(View.VISIBLE, graph.heightValueView.getVisibility());
        assertEquals(Formatting.formatSpeed(18), graph.speedValueView.getText().toString());
    }

    @Test
    public void sharingARunWritesTheImageWithTheMapAndSendsTheText() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 320x370 PNG served as the static map, so the shared image can be built without
        // the real map service.
        Bitmap.createBitmap(320, 370, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.put("staticmap.png", png.toByteArray());
        SlopeTrackActivity main = start();
        openTodaysRun(main, 10);
        ((android.widget.ToggleButton) TrackActivityGroup.getInstance().findViewById(R.id.tracks_jump_data)).setChecked(true);
        TrackGraphActivity graph = (TrackGraphActivity) AppRun.currentChild(main);
        AppRun.idle();

        graph.buttonShare.performClick();
        // Sharing completes in the background; the test waits until an activity is queued.
        AppRun.waitFor(() -> shadowOf((Activity) main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf((Activity) main).getNextStartedActivity();
        // The started intent is a chooser wrapping the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Meine Abfahrt in Zermatt"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(" 190 Höhenmeter"));
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.length() > 0);
        // Sharing also posts to the tracking endpoint as its first request.
        assertTrue(server.posts(1).get(0).startsWith("/transfer/tracking"));
    }

    @Test
    public void aDayWithoutRunsOpensAnEmptyTrackView() {
        SlopeTrackActivity main = start();
        TracksActivity list = openList(main);
        // 86400000 ms is one day after the epoch, a day with no stored runs.
        list.startActivity(new Intent(list, TrackActivityGroup.class).putExtra("showMap", true).putExtra("startTime", 86400000L));
        TrackMapActivity map = (TrackMapActivity) AppRun.currentChild(main);
        assertEquals("", text(TrackActivityGroup.getInstance(), R.id.track_title_run_number));
        map.mapView.draw(new Canvas(Bitmap.createBitmap(320, 370, Bitmap.Config.ARGB_8888)));
        // With no runs, the title is empty and no overlay is added even after a draw.
        assertTrue(map.mapView.getOverlays().isEmpty());
    }

    @Test
    public void theDateSliderWorksWhereverItStandsInItsParent() {
        DateRangeSlider slider = new DateRangeSlider(start());
        long day = 24 * 3600 * 1000L, end = 1266228000000L;
        // The full range is 20 days; the selection is the last 10 of them.
        slider.setDateRange(end - 20 * day, end, end - 10 * day, end);
        // Laid out 100 px from the parent's left edge, 500 px wide, to check that drawing and
        // touches use the view's own coordinates.
        slider.layout(100, 0, 600, 90);
        long now = SystemClock.uptimeMillis();
        slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 65, 0));
        // A down and up at x 400 of the view hit the right slider, and the tap steps the end date
        // back one day.
        slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 65, 0));
        assertEquals(end - day, slider.getEndDate());   // a tap on the right slider steps it back a day

        Canvas canvas = new Canvas(Bitmap.createBitmap(500, 90, Bitmap.Config.ARGB_8888));
        slider.draw(canvas);
        ShadowCanvas.LinePaintHistoryEvent timeline = shadowOf(canvas).getDrawnLine(0);
        assertEquals(8, timeline.startX, 0.5);
        // The timeline runs from 8 to 492, 8 px in from each edge of the 500 px width, whatever
        // the offset in the parent.
        assertEquals(492, timeline.stopX, 0.5);
    }

    @Test
    public void aTapOnAProfileSelectsItsGroupAlsoWhenTheFrontGroupsAreScrolledAway() {
        StatisticsView sv = new StatisticsView(start());
        AggregatedRunData stats = new AggregatedRunData();
        stats.type = AggregatedRunData.GroupType.MONTH;
        for (int i = 0; i < 7; i++) {
            AggregatedRunData group = stats.addRunGroup("M" + i, i, -1, 0);
            group.type = AggregatedRunData.GroupType.MONTH;
            // Each group equals the maximum distance and altitude difference, so every profile is
            // drawn at full size.
            group.distance = 1;
            group.altitudeDifference = 100;
        }
        stats.maxSectionDistance = 1;
        stats.maxSectionAltitudeDifference = 100;
        sv.configuration.aggregatedRunData = stats;
        sv.dataDidUpdate();
        // A draw offset of -2 scrolls groups 0 and 1 out of sight. The tap must still map to group
        // 2's own index.
        sv.configuration.zDrawOffset = -2;   // groups 0 and 1 are out of sight
        sv.layout(0, 0, 800, 450);
        sv.draw(new Canvas(Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888)));
        final int[] selected = {-1};
        // The listener is set after drawing; it records the position it receives.
        sv.onGroupSelectedListener = position -> selected[0] = position;

        long now = SystemClock.uptimeMillis();
        // One pixel right of and above group 2's point (0, 2) on screen.
        sv.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, sv.pxsc(0, 2) + 1, sv.pysc(0, 2) - 1, 0));
        assertEquals(2, selected[0]);
    }

    @Test
    public void theSharedMapsTrackKeepsItsBendsAndLeavesOutStraightStretches() {
        List<Location> points = new ArrayList<Location>();
        // 401 points going north, 0.00001 degrees (about 1.1 m) apart.
        for (int i = 0; i <= 400; i++) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(46 + i * 0.00001);
            // straight on, within a centimetre, but for one fix 8 m aside
            loc.setLongitude(7 + (i == 200 ? 0.0001 : (i % 2) * 0.0000001));
            points.add(loc);
        }
        // Only the ends and the three fixes around the offset point are expected to remain.
        List<Location> bend = List.of(points.get(0), points.get(199), points.get(200), points.get(201), points.get(400));
        // The result of the two-argument call is URL-encoded, so it is compared with the encoded
        // plain polyline of the kept points.
        assertEquals(URLEncoder.encode(GMapsUtils.encodePolyline(bend)), GMapsUtils.encodePolyline(points, 1900));
    }

    @Test
    public void landscapeShowsTheStatisticsOfTheListsGroupsAndTheirShareAndTap() {
        SlopeTrackActivity main = start();
        TracksMapActivity map = (TracksMapActivity) AppRun.currentChild(main);
        // Robolectric changes the qualifiers but does not call onConfigurationChanged, so the test
        // calls it.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = main.getResources().getConfiguration();
        map.onConfigurationChanged(land);
        StatisticsView sv = (StatisticsView) map.findViewById(R.id.statisticsView);
        AggregatedRunData stats = sv.configuration.aggregatedRunData;
        assertEquals(View.VISIBLE, map.findViewById(R.id.layout_tracks_statistics).getVisibility());
        assertEquals(1, stats.groups.size());
        // Only the three sample runs exist, in one group.
        assertEquals(3, stats.numberOfRuns);

        map.findViewById(R.id.button_details).performClick();
        assertTrue(sv.configuration.showDetails);
        map.findViewById(R.id.button_share).performClick();
        // The share button starts a chooser whose wrapped intent sends a PNG.
        Intent share = shadowOf((Activity) main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());

        RuntimeEnvironment.setQualifiers("+port");
        map.onConfigurationChanged(main.getResources().getConfiguration());
        TracksActivity list = openList(main);
        // Landscape again from the list, so the list's own statistics view is built.
        RuntimeEnvironment.setQualifiers("+land");
        list.onConfigurationChanged(main.getResources().getConfiguration());
        sv = (StatisticsView) list.findViewById(R.id.statisticsView);
        // The list's statistics are grouped by season, matching its top-level rows.
        assertEquals(AggregatedRunData.GroupType.SEASON, sv.configuration.aggregatedRunData.type);
        // Selecting group 0 opens that season's list, as a row click would.
        sv.onGroupSelectedListener.groupSelected(0);
        assertEquals("2009 / 2010", ((TracksActivity) AppRun.currentChild(main)).titleBar.getText().toString());
    }

    @Test
    public void statisticsSumTheRunsOfEachGroupBetweenTheBoundsOfItsPeriod() {
        start();
        ISlopeTrackData data = AppRun.get(ISlopeTrackData.class);
        AggregatedRunData stats = new AggregatedRunData();
        // Two groups over the samples' period: the month and the season that contain
        // 1266228000000L.
        stats.addRunGroup("Feb", 1, -1, 1266228000000L).type = AggregatedRunData.GroupType.MONTH;
        stats.addRunGroup("Saison", 2, -1, 1266228000000L).type = AggregatedRunData.GroupType.SEASON;
        stats.calculate(data);

        assertEquals(3, stats.groups.get(0).numberOfRuns);
        assertEquals(3, stats.groups.get(1).numberOfRuns);
        // The total sums the groups, so the same three runs count twice.
        assertEquals(6, stats.numberOfRuns);
        float sum = 0;
        // After start() only the three samples exist, so their summed height difference must equal
        // the month group's.
        for (ISlopeTrackData.Run run : data.getRuns(0, Long.MAX_VALUE - 1, -1)) sum += run.getRunData().getHeightDifference();
        assertEquals(sum, stats.groups.get(0).altitudeDifference, 0.5f);
    }

    @Test
    public void periodsAreLocalDaysMonthsAndSeasonsFromJune() {
        Calendar cal = Calendar.getInstance();
        // The milliseconds are left as getInstance set them; this only affects may31, a point
        // inside the day.
        cal.set(2011, Calendar.MAY, 31, 23, 30, 0);
        long may31 = cal.getTimeInMillis();
        cal.set(2010, Calendar.JUNE, 1, 0, 0, 0);
        // MILLISECOND is cleared once here and stays zero for the later set calls, which change
        // only the fields they name.
        cal.set(Calendar.MILLISECOND, 0);
        // Seasons start on 1 June local time, so 31 May 2011 belongs to the season from 1 June
        // 2010.
        assertEquals(cal.getTimeInMillis(), SuvaDateUtils.startTimeOfSeason(may31));
        // One millisecond before a season's start falls in the previous season, whose end is one
        // millisecond before this start.
        assertEquals(cal.getTimeInMillis() - 1, SuvaDateUtils.endTimeOfSeason(SuvaDateUtils.startTimeOfSeason(may31) - 1));
        cal.set(2011, Calendar.JUNE, 1, 0, 0, 0);
        // The season, the month and the day of 31 May 2011 all end one millisecond before 1 June
        // 2011.
        assertEquals(cal.getTimeInMillis() - 1, SuvaDateUtils.endTimeOfSeason(may31));
        assertEquals(cal.getTimeInMillis() - 1, SuvaDateUtils.endTimeOfMonth(may31));
        assertEquals(cal.getTimeInMillis() - 1, SuvaDateUtils.endTimeOfDay(may31));
        cal.set(2011, Calendar.MAY, 31, 0, 0, 0);
        assertEquals(cal.getTimeInMillis(), SuvaDateUtils.startTimeOfDay(may31));
        cal.set(2011, Calendar.MAY, 1, 0, 0, 0);
        assertEquals(cal.getTimeInMillis(), SuvaDateUtils.startTimeOfMonth(may31));
        // Long.MAX_VALUE - 1 is returned unchanged. The tests use it as an open upper bound
        // elsewhere too.
        assertEquals(Long.MAX_VALUE - 1, SuvaDateUtils.endTimeOfDay(Long.MAX_VALUE - 1));
    }
}
