/*
 * Robolectric test that starts the launcher, checks its five tab labels and that the Tracks map is
 * the first child, then follows the first-start activity it launches and checks for the welcome
 * text.
 */
package ch.melvevan.slopetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsFiveTabsAndAsksForTheTermsOnFirstStart() {
        SlopeTrackActivity main = AppRun.startLauncher();

        TabWidget tabs = main.getTabHost().getTabWidget();
        assertEquals(Arrays.asList("Tracks", "Check", "FIS-Regeln", "Info", "Mehr"), AppRun.texts(tabs));
        assertTrue(AppRun.currentChild(main) instanceof TracksMapActivity);

        FirstStartActivity first = AppRun.follow(main, FirstStartActivity.class).get();
        assertTrue(AppRun.texts(first.getWindow().getDecorView()).contains("Willkommen"));
    }
}
