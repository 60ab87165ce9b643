/*
 * Each test serves a small weather feed and a webcam PNG through the LocalServer rule, starts the
 * app with the terms accepted, switches to the Check tab and waits until the list shows a refresh
 * time. The tests read the list through its adapter, matching rows by label and icons by drawable
 * resource. They drive the screens with menu items, clicks and built context menus, then reach the
 * detail, webcam and ski map screens through AppRun.currentChild. Later feed changes are made with
 * server.put, loaded through the refresh menu item and polled with AppRun.waitFor.
 */
package ch.melvevan.slopetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The Check tab: conditions from the weather feed, favourites, resort detail and ski map. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own server
     * field.
     */
    @Rule
    public LocalServer server = new LocalServer();

    /**
     * One day in milliseconds, 86 400 000; the L makes the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** A resort of the feed; condition is today's weather code. */
    private static String resort(int id, int snow, int open, int condition, boolean hasMap) {
        // Forecast dates are written as eight digits, year, month and day, with no separators.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        StringBuilder forecasts = new StringBuilder();
        // Three forecast days, starting today: day d has min -8+d, max 2+d and rain 0.5*d, so
        // today shows min -8 and max 2.
        for (int d = 0; d < 3; d++) {
            forecasts.append(d == 0 ? "" : ",").append(String.format(
                    "{\"date\":\"%s\",\"minTemperature\":%d,\"maxTemperature\":%d,\"conditions\":%d,\"rain\":%.1f}",
                    f.format(new Date(System.currentTimeMillis() + d * DAY)), -8 + d, 2 + d, condition, 0.5 * d));
        }
        // The placeholders take id, snow condition, open slopes, hasMap as 1 or 0, the cam number
        // and the forecasts; other values are fixed, for example top depth 120 with 15 new snow,
        // and 40 facilities with 30 open.
        return String.format("{\"id\":\"%d\",\"I7SnowCondition\":%d,\"WTDailyDepthSnowOrtArenaHigh\":120,\"WTDailyNewFallenSnowHeightArenaHigh\":15,"
                + "\"WTDailyDepthSnowOrtResort\":40,\"WTDailyNewFallenSnowHeightResort\":5,\"SKBasisSlopesLength\":200,\"SKDailySlopesOpen\":%d,"
                + "\"IWBasisFacilitiesTotal\":40,\"SKDailyNumberOfOpenFacilities\":30,\"SKDailyRunCondition\":\"gut\",\"hasMap\":\"%s\","
                + "\"cams\":[\"http://127.0.0.1:8765/cam%d.png\"],\"meteomedia\":{\"forecasts\":[%s]}}",
                id, snow, open, hasMap ? 1 : 0, id, forecasts);
    }

    private CheckActivity openCheck() throws Exception {
        // The feed holds resorts 1, 3 and 26; only resort 1 has a map, and its cam1.png is the
        // image served below.
        server.put("weather.json", ("{\"data\":[" + resort(1, 4, 150, 1, true) + "," + resort(3, 2, 50, 5, false) + ","
                + resort(26, 5, 190, 12, false) + "]}").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 x 6 PNG is enough for the detail screen to decode a webcam bitmap.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.put("cam1.png", png.toByteArray());
        // Starts the app with the terms accepted and the sample runs imported, so the tabs are
        // ready.
        SlopeTrackActivity main = AppRun.startAccepted();
        // Tab 1 is the Check tab; currentChild descends through its group to the activity shown.
        main.getTabHost().setCurrentTab(1);
        CheckActivity check = (CheckActivity) AppRun.currentChild(main);
        // A non-empty refresh time shows that the first feed load is done.
        AppRun.waitFor(() -> check.refreshTimeTextView.getText().length() > 0);
        return check;
    }

    /** The list's rows below its header view, as their labels. */
    private static List<String> rows(CheckActivity check) {
        Adapter adapter = check.resortList.getAdapter();
        List<String> rows = new ArrayList<String>();
        // Position 0 is the header view and the last position is left out too, so only the rows
        // between them are read.
        for (int i = 1; i < adapter.getCount() - 1; i++) {
            rows.add(((TextView) adapter.getView(i, null, check.resortList).findViewById(R.id.list_item_label)).getText().toString());
        }
        return rows;
    }

    private static View row(CheckActivity check, String name) {
        Adapter adapter = check.resortList.getAdapter();
        // Searches the same range as rows; if the name is missing, the error lists the labels that
        // were found.
        for (int i = 1; i < adapter.getCount() - 1; i++) {
            View row = adapter.getView(i, null, check.resortList);
            if (((TextView) row.findViewById(R.id.list_item_label)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(check));
    }

    private static int icon(View row, int id) {
        // The shadow reports the resource the drawable was created from, so icons can be compared
        // as R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theListShowsTheResortsWithTheirConditionsInLetterSections() throws Exception {
        CheckActivity check = openCheck();

        // The refresh label starts with the app's German prefix.
        assertTrue(check.refreshTimeTextView.getText().toString().startsWith("Aktualisiert vor"));
        List<String> rows = rows(check);
        // Rows are sorted by name, and a letter row opens each section.
        assertEquals(List.of("A", "Adelboden", "Andermatt", "Arosa", "C", "Crans-Montana"), rows.subList(0, 6));
        // The 32 resort rows that the weather sort shows below, plus 15 more, the letter rows.
        assertEquals(32 + 15, rows.size());
        View adelboden = row(check, "Adelboden");
        // Adelboden is resort 1 of the feed, so its icons come from that entry; condition 1 gives
        // weather icon 1.
        assertEquals(R.drawable.check_open_facilities_icon_4, icon(adelboden, R.id.icon_0));
        assertEquals(R.drawable.check_weather_condition_1, icon(adelboden, R.id.icon_3));
        // Davos has no entry in the first feed, so it shows the no-data drawable.
        assertEquals(R.drawable.keine_daten, icon(row(check, "Davos"), R.id.icon_0));

        // The new feed holds only resort 5 with condition 13; the asserts below show that this is
        // Davos.
        server.put("weather.json", ("{\"data\":[" + resort(5, 1, 10, 13, false) + "]}").getBytes(StandardCharsets.UTF_8));
        check.onOptionsItemSelected(new RoboMenuItem(R.id.check_refresh));
        // Refresh loads in the background, so the wait polls until the Davos icon changes.
        AppRun.waitFor(() -> icon(row(check, "Davos"), R.id.icon_3) != R.drawable.keine_daten);
        assertEquals(R.drawable.check_weather_condition_13, icon(row(check, "Davos"), R.id.icon_3));
    }

    @Test
    public void theClosestResortHeadsTheListOnceAndTheSortsWork() throws Exception {
        CheckActivity check = openCheck();
        // near Davos, which the feed has no weather for
        Location near = new Location(LocationManager.GPS_PROVIDER);
        near.setLatitude(46.8);
        near.setLongitude(9.83);
        near.setTime(System.currentTimeMillis());
        // The shadow location manager returns this fix as the last known GPS location, which the
        // list uses to find the closest resort.
        shadowOf((LocationManager) check.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, near);

        check.onOptionsItemSelected(new RoboMenuItem(R.id.check_sort_alphabetically));
        // After the second selection, the rows checked next are alphabetical with the location
        // rows on top.
        check.onOptionsItemSelected(new RoboMenuItem(R.id.check_sort_alphabetically));
        List<String> rows = rows(check);
        assertEquals(List.of("Aktueller Standort", "Davos", "A", "Adelboden", "Andermatt"), rows.subList(0, 5));
        // Davos appears twice: once as the closest resort under the location row, and once in its
        // letter section.
        assertEquals(2, rows.stream().filter("Davos"::equals).count());

        check.onOptionsItemSelected(new RoboMenuItem(R.id.check_sort_by_weather));
        // The three feed resorts lead; this sort shows 32 rows, with no letter rows and no
        // location rows.
        assertEquals(List.of("Adelboden", "Zermatt", "Arosa"), rows(check).subList(0, 3));
        assertEquals(32, rows(check).size());
        // new weather keeps the chosen sort
        server.put("weather.json", ("{\"data\":[" + resort(3, 2, 50, 1, false) + "]}").getBytes(StandardCharsets.UTF_8));
        check.onOptionsItemSelected(new RoboMenuItem(R.id.check_refresh));
        AppRun.waitFor(() -> rows(check).get(0).equals("Arosa"));
        assertEquals("Arosa", rows(check).get(0));
        assertEquals(32, rows(check).size());

        check.onOptionsItemSelected(new RoboMenuItem(R.id.check_sort_by_distance));
        // The distance sort starts with the resort nearest the fix, Davos, then Klosters.
        assertEquals(List.of("Davos", "Klosters"), rows(check).subList(0, 2));
    }

    @Test
    public void aLongPressAddsOrDeletesAFavouriteAndTheToggleShowsOnlyThem() throws Exception {
        CheckActivity check = openCheck();
        for (String name : new String[] {"Arosa", "Davos"}) {
            View button = row(check, name).findViewById(R.id.check_list_item_button_left);
            // The menu is built as a long press on the row's left button would build it, with no
            // menu info; item 0 is the add entry.
            ContextMenuBuilder menu = AppRun.contextMenu(check, button, null);
            assertEquals("Zu Favoriten hinzufügen", menu.getItem(0).getTitle().toString());
            check.onContextItemSelected(menu.getItem(0));
        }
        // Checking the toggle limits the list to the favourites, in list order.
        check.buttonFavs.setChecked(true);
        assertEquals(List.of("Arosa", "Davos"), rows(check));

        ContextMenuBuilder menu = AppRun.contextMenu(check, row(check, "Arosa").findViewById(R.id.check_list_item_button_left), null);
        // Item 1 of the same menu removes the favourite, and the filtered list updates at once.
        check.onContextItemSelected(menu.getItem(1));
        assertEquals(List.of("Davos"), rows(check));
    }

    @Test
    public void theDetailShowsSnowForecastAndWebcamsAndOpensAWebcamLarge() throws Exception {
        CheckActivity check = openCheck();
        // The left button opens the detail inside the tab group, which the main activity from
        // getInstance leads to.
        row(check, "Adelboden").findViewById(R.id.check_list_item_button_left).performClick();
        CheckDetailActivity detail = (CheckDetailActivity) AppRun.currentChild(SlopeTrackActivity.getInstance());
        // Waits until the first webcam image has been fetched and set.
        AppRun.waitFor(() -> ((ImageView) detail.webcamGallery.getAdapter().getItem(0)).getDrawable() != null);

        assertEquals("Adelboden", detail.titleBar.getText().toString());
        // Top snow shows as depth / new snow, 120 and 15 from the feed entry.
        assertEquals("120 / 15", detail.textViewSnowTop.getText().toString());
        assertEquals("gut", detail.textViewSlopeCondition.getText().toString());
        assertEquals(3, detail.weatherGallery.getAdapter().getCount());
        View today = (View) detail.weatherGallery.getAdapter().getItem(0);
        // %tA formats today's weekday in the default locale, the label expected on the first
        // forecast day.
        assertEquals(String.format("%tA", System.currentTimeMillis()), ((TextView) today.findViewById(R.id.check_detail_date)).getText().toString());
        // Day 0 has a max temperature of 2 + 0.
        assertEquals("2", ((TextView) today.findViewById(R.id.check_detail_max_t)).getText().toString());
        ImageView cam = (ImageView) detail.webcamGallery.getAdapter().getItem(0);
        assertNotNull(((BitmapDrawable) cam.getDrawable()).getBitmap());

        // Clicking the cam opens WebImageActivity in the group, which loads the cam url of resort
        // 1.
        detail.webcamGallery.performItemClick(cam, 0, 0);
        Activity large = AppRun.currentChild(SlopeTrackActivity.getInstance());
        assertTrue(large instanceof WebImageActivity);
        assertEquals("http://127.0.0.1:8765/cam1.png", shadowOf((WebView) large.findViewById(R.id.web_archive_webview)).getLastLoadedUrl());
    }

    @Test
    public void theDetailsRefreshShowsTheNewValues() throws Exception {
        CheckActivity check = openCheck();
        row(check, "Adelboden").findViewById(R.id.check_list_item_button_left).performClick();
        CheckDetailActivity detail = (CheckDetailActivity) AppRun.currentChild(SlopeTrackActivity.getInstance());
        assertEquals("120 / 15", detail.textViewSnowTop.getText().toString());

        // The top snow depth in resort 1's entry changes from 120 to 230.
        server.put("weather.json", ("{\"data\":[" + resort(1, 4, 150, 1, true).replace("120", "230") + "]}").getBytes(StandardCharsets.UTF_8));
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.check_refresh));
        AppRun.waitFor(() -> detail.textViewSnowTop.getText().toString().startsWith("230"));
        assertEquals("230 / 15", detail.textViewSnowTop.getText().toString());
    }

    @Test
    public void aResortWithoutDataShowsTheNoDataState() throws Exception {
        CheckActivity check = openCheck();
        // The right button also opens the detail; Davos has no feed entry.
        row(check, "Davos").findViewById(R.id.check_list_item_button_right).performClick();
        CheckDetailActivity detail = (CheckDetailActivity) AppRun.currentChild(SlopeTrackActivity.getInstance());

        // Missing values show as dashes, the snow icon shows the no-data drawable, and the webcam
        // section is hidden.
        assertEquals("- / -", detail.textViewSnowTop.getText().toString());
        assertEquals(R.drawable.keine_daten, shadowOf(detail.imageViewSnowIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, detail.webcamSection.getVisibility());
    }

    @Test
    public void theSkiMapShowsTheMapOrTheNoMapTextAndOffersSnowReport() throws Exception {
        CheckActivity check = openCheck();
        row(check, "Adelboden").findViewById(R.id.check_list_item_button_left).performClick();
        ((CheckDetailActivity) AppRun.currentChild(SlopeTrackActivity.getInstance())).skimapButton.setChecked(true);
        // Checking skimapButton shows the map screen in place of the detail.
        CheckSkimapActivity map = (CheckSkimapActivity) AppRun.currentChild(SlopeTrackActivity.getInstance());
        // Resort 1 has hasMap 1, so the full map for its id is loaded.
        assertEquals("http://127.0.0.1:8765/snow/maps/1_full.jpg", shadowOf(map.webView).getLastLoadedUrl());
        // Facilities show the total and then the open count, 40 and 30 from the feed, after a
        // leading space.
        assertEquals(" 40 / 30", map.textViewFacilities.getText().toString());

        // The more button offers another app in a yes/no dialog, and yes starts a store link.
        map.moreButton.performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.yesno_dialog_yes_button).performClick();
        assertEquals("market://details?id=com.SnowReport.screens", shadowOf((Activity) SlopeTrackActivity.getInstance()).getNextStartedActivity().getDataString());
        // Finishing the map and then the detail returns the group to the list, so Arosa's row can
        // be clicked.
        map.finish();

        ((CheckDetailActivity) AppRun.currentChild(SlopeTrackActivity.getInstance())).finish();
        row(check, "Arosa").findViewById(R.id.check_list_item_button_left).performClick();
        ((CheckDetailActivity) AppRun.currentChild(SlopeTrackActivity.getInstance())).skimapButton.setChecked(true);
        map = (CheckSkimapActivity) AppRun.currentChild(SlopeTrackActivity.getInstance());
        // Arosa has hasMap 0, so the no-map text shows and the web view is not visible.
        assertEquals(View.VISIBLE, map.textViewNoSkimap.getVisibility());
        assertFalse(map.webView.getVisibility() == View.VISIBLE);
    }
}
