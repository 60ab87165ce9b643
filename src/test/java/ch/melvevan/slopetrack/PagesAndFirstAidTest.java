/*
 * Robolectric tests open the app's web pages and first-aid screens and check what they load and
 * what links in them do. A LocalServer rule serves a temporary folder on port 8765, and its
 * posts() polls the server's log so tests can check the tracking and emergency reports the app
 * sends. Screens in tabs are reached through the main activity's tab host and AppRun.currentChild.
 * Location fixes are fed through Robolectric's shadow location manager with a chosen provider and
 * accuracy. The first-aid screens are expected to keep the more accurate fix and to show it in
 * degrees or in the Swiss grid format.
 */
package ch.melvevan.slopetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ch.melvevan.slopetrack.util.CH1903;

import com.google.android.maps.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The FIS, Info and instructions pages, their links, first aid and the More tab. */
@RunWith(RobolectricTestRunner.class)
public class PagesAndFirstAidTest {
    /**
     * Each test gets its own temporary folder and a server started before it and stopped after it.
     */
    @Rule
    public LocalServer server = new LocalServer();

    /**
     * Reads the last URL loaded into the activity's web archive view, as recorded by the shadow.
     */
    private static String loaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_archive_webview)).getLastLoadedUrl();
    }

    /**
     * Switches to tab index 4, the More tab, clicks the given button there and returns whatever
     * activity is then current in that tab.
     */
    private static Activity openMore(SlopeTrackActivity main, int buttonId) {
        main.getTabHost().setCurrentTab(4);
        AppRun.currentChild(main).findViewById(buttonId).performClick();
        return AppRun.currentChild(main);
    }

    /** The location manager that the activity listens to, with the network provider on. */
    private static ShadowLocationManager locationsOf(Activity activity) {
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Enabling the network provider lets the simulated network fixes below reach the
        // activity's listeners.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locations;
    }

    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(accuracy);
        // Stamped with the current time so each fix is recent when it arrives.
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    @Test
    public void fisAndInfoTabsShowTheirPagesAndShowInfoTabOpensAChapter() throws Exception {
        SlopeTrackActivity main = AppRun.startAccepted();
        main.getTabHost().setCurrentTab(2);
        assertEquals("file:///android_asset/fis.html", loaded(AppRun.currentChild(main)));
        // Opening the FIS tab also logs a screen view for /fis under the tracking log tag.
        assertTrue(ShadowLog.getLogsForTag("Webtrends").stream().anyMatch(l -> l.msg.startsWith("screenView /fis |")));
        main.getTabHost().setCurrentTab(3);
        assertEquals("file:///android_asset/info.html", loaded(AppRun.currentChild(main)));

        main.getTabHost().setCurrentTab(0);
        // showInfoTab moves to tab 3 and passes the chapter and section to the page as a changeNav
        // JavaScript call.
        main.showInfoTab("tips", "speed");
        assertEquals(3, main.getTabHost().getCurrentTab());
        assertEquals("javascript:changeNav('tips', 'speed');", loaded(AppRun.currentChild(main)));

        // changeNav leaves one part shown; each page's navigation then still reaches every part.
        for (String page : new String[] {"info", "fis", "instructions"}) {
            // Each element with class chapter and a word id must have a matching show('id') link;
            // the check is a plain text search in the page source.
            String html = new String(main.getAssets().open(page + ".html").readAllBytes(), StandardCharsets.UTF_8);
            Matcher part = Pattern.compile("class=\"chapter\" id=\"(\\w+)\"").matcher(html);
            while (part.find()) {
                assertTrue(page + " " + part.group(1), html.contains("onclick=\"show('" + part.group(1) + "');return false\""));
            }
        }
    }

    @Test
    public void usageNoticeOpensTheInstructionsPageInTheMoreTab() {
        SlopeTrackActivity main = AppRun.startAccepted();
        Activity page = openMore(main, R.id.more_button_usage_notice);
        assertTrue(page instanceof WebArchiveActivity);
        assertEquals("file:///android_asset/instructions.html", loaded(page));
        assertEquals("hilfe", ((WebArchiveActivity) page).getTrackingId());
    }

    @Test
    public void linksInThePagesFollowTheirSchemes() throws Exception {
        SlopeTrackActivity main = AppRun.startAccepted();
        main.getTabHost().setCurrentTab(3);
        WebView webView = (WebView) AppRun.currentChild(main).findViewById(R.id.web_archive_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Opening the Info tab sends a tracking post; the JSON escapes each slash of the track URL
        // as \/.
        assertTrue(server.posts(1).contains("/transfer/tracking {\"id\":\"track:\\/\\/tab\\/info\"}"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "track://info/link"));
        client.shouldOverrideUrlLoading(webView, "help://tracks");
        Intent instructions = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), instructions.getComponent().getClassName());
        assertEquals("tracks", instructions.getStringExtra("chapter"));

        client.shouldOverrideUrlLoading(webView, "notruf://144");
        assertEquals("tel:144", shadowOf((Activity) main).getNextStartedActivity().getDataString());

        // Both http and https links go out as ACTION_VIEW intents with the unchanged URL.
        client.shouldOverrideUrlLoading(webView, "http://www.suva.ch");
        Intent browser = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.suva.ch", browser.getDataString());
        client.shouldOverrideUrlLoading(webView, "https://www.suva.ch");
        assertEquals("https://www.suva.ch", shadowOf((Activity) main).getNextStartedActivity().getDataString());

        // For an app scheme with no app to handle it, a yes/no dialog is shown, and yes opens that
        // app's store page.
        client.shouldOverrideUrlLoading(webView, "slfwhiterisk://");
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Die App White Risk ist nicht installiert.", ((TextView) offer.findViewById(R.id.yesno_dialog_textview)).getText().toString());
        offer.findViewById(R.id.yesno_dialog_yes_button).performClick();
        assertEquals("market://details?id=ch.slf.whiteriskmobile", shadowOf((Activity) main).getNextStartedActivity().getDataString());

        assertEquals("/transfer/tracking {\"id\":\"track:\\/\\/info\\/link\"}", server.posts(3).get(1));
        assertTrue(server.posts(3).get(2).startsWith("/transfer/emergency {\"url\":\"tel:\\/\\/144\""));
    }

    @Test
    public void firstAidShowsThePositionInBothFormatsAndKeepsTheMoreAccurateFix() {
        SlopeTrackActivity main = AppRun.startAccepted();
        HelpActivity help = (HelpActivity) openMore(main, R.id.button_firstaid);
        // Before any fix the screen shows the unknown-position text.
        assertEquals("Position unbekannt", help.coordinatesTextView.getText().toString());

        ShadowLocationManager locations = locationsOf(help);
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46.95108, 7.43864, 40));
        AppRun.idle();
        // Degrees are shown with six decimals, latitude first, joined by two spaces around a
        // slash.
        assertEquals("46.951080  /  7.438640", help.coordinatesTextView.getText().toString());
        assertEquals("Genauigkeit: ± 40 m", help.accuracyTextView.getText().toString());

        // The GPS fix at 8 m replaces the network fix at 40 m, while the later network fix at 300
        // m is ignored because it is less accurate than the kept one.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.95, 7.44, 8));
        AppRun.idle();
        assertEquals("Genauigkeit: ± 8 m", help.accuracyTextView.getText().toString());
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46.9, 7.4, 300));
        AppRun.idle();
        assertEquals("Genauigkeit: ± 8 m", help.accuracyTextView.getText().toString());

        // The format button switches to CH1903 and shows the kept GPS fix, 46.95 / 7.44, as 600
        // 104 east and 199 880 north.
        help.formatButton.performClick();
        assertEquals("CH1903", help.formatTextView.getText().toString());
        assertEquals("600 104  /  199 880", help.coordinatesTextView.getText().toString());
    }

    @Test
    public void swissGridCoordinatesOfBern() {
        // These coordinates of Bern map within 5 m of 600 000 / 200 000, the origin values of the
        // Swiss grid.
        CH1903.Point p = CH1903.LatLonToCH1903(46.95108, 7.43864);
        assertEquals(600000, p.y, 5);
        assertEquals(200000, p.x, 5);
        // formatCH1903 takes the north value first but prints the east value first, each padded to
        // six digits in two groups of three: (7, 46005) gives 046 005 / 000 007.
        assertEquals("600 000  /  200 000", HelpActivity.formatCH1903(200000, 600000));
        assertEquals("046 005  /  000 007", HelpActivity.formatCH1903(7, 46005));
    }

    @Test
    public void firstAidMapPagesAndTheGpsOffer() {
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // With GPS turned off before launch, opening first aid shows the GPS-off notice.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SlopeTrackActivity main = AppRun.startAccepted();
        HelpActivity help = (HelpActivity) openMore(main, R.id.button_firstaid);
        assertEquals("GPS ist aus", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_titlebar)).getText().toString());

        help.findViewById(R.id.help_button_html3).performClick();
        Activity page = AppRun.currentChild(main);
        assertEquals("file:///android_asset/help3.html", loaded(page));
        // The page is closed before the map button is used.
        page.finish();

        Location fix = fix(LocationManager.NETWORK_PROVIDER, 46.5, 7.5, 20);
        locationsOf(help).simulateLocation(fix);
        // The fix is also set as the last known network location, and the map is expected to
        // centre on it: latitude 46.5 is 46500000 in microdegrees.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        AppRun.idle();
        help.mapButton.performClick();
        HelpMapActivity map = (HelpMapActivity) AppRun.currentChild(main);
        MapView mapView = (MapView) map.findViewById(R.id.track_map);
        assertEquals(46500000, mapView.getMapCenter().getLatitudeE6());
        // The map opens in satellite view, and its map button turns satellite view off.
        assertTrue(mapView.isSatellite());
        map.findViewById(R.id.help_map_button_map).performClick();
        assertFalse(mapView.isSatellite());

        ShadowLocationManager mapLocations = locationsOf(map);
        // As on the help screen, the 6 m GPS fix outlasts the later 300 m network fix.
        mapLocations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.5, 7.5, 6));
        mapLocations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46.4, 7.4, 300));
        AppRun.idle();
        assertEquals("Genauigkeit: ± 6 m", ((TextView) map.findViewById(R.id.help_text_accuracy)).getText().toString());
    }

    @Test
    public void moreTabOpensImprintLinksTermsAndTheRecommendation() {
        SlopeTrackActivity main = AppRun.startAccepted();
        Activity more = openMore(main, R.id.button_share);
        // The share button starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the
        // recommendation text.
        Intent chooser = shadowOf((Activity) main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.app_recommendation_text), share.getStringExtra(Intent.EXTRA_TEXT));

        more.findViewById(R.id.button_terms).performClick();
        assertTrue(AppRun.currentChild(main) instanceof TermsActivity);
        // The terms screen is closed before the imprint button is clicked on the More screen.
        AppRun.currentChild(main).finish();

        more.findViewById(R.id.button_imprint).performClick();
        // The link on the imprint screen starts a view intent for its web address.
        AppRun.currentChild(main).findViewById(R.id.link_atfront).performClick();
        assertEquals("http://www.atfront.ch", shadowOf((Activity) main).getNextStartedActivity().getDataString());
    }
}
