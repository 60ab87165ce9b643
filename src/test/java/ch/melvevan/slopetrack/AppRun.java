package ch.melvevan.slopetrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import roboguice.application.RoboApplication;

/**
 * Drives the app as Android would under Robolectric: the launcher activity first, then each
 * activity that it asks for, built from the recorded intent.
 */
public class AppRun {

    public static SlopeTrackActivity startLauncher() {
        // a new process: the chapter that the info tab is to show is not kept
        InfoActivity.tabToMakeActive = null;
        InfoActivity.chapterToMakeActive = null;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("ch.melvevan.slopetrack", SlopeTrackActivity.class.getName());
        return Robolectric.buildActivity(SlopeTrackActivity.class, launcher).setup().get();
    }

    /** The app's own instance of an injected type. */
    public static <T> T get(Class<T> type) {
        return ((RoboApplication) RuntimeEnvironment.getApplication()).getInjector().getInstance(type);
    }

    /** Builds and shows the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + expected.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Starts the app and accepts the terms on the first start screen. */
    public static SlopeTrackActivity startAccepted() {
        SlopeTrackActivity main = startLauncher();
        Intent termsRequest = shadowOf((Activity) main).peekNextStartedActivityForResult().intent;
        FirstStartActivity first = follow(main, FirstStartActivity.class).get();
        first.termsCheckBox.setChecked(true);
        first.startButton.performClick();
        shadowOf((Activity) main).receiveResult(termsRequest, Activity.RESULT_OK, null);
        idle();
        // the sample runs are imported in the background on the first start
        waitFor(() -> get(ch.melvevan.slopetrack.data.ISlopeTrackData.class).getRunStartTimes(-1).length >= 3);
        return main;
    }

    /** Runs what is posted to the UI thread until the condition holds, for 10 s at the most. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
    }

    /** The activity shown now in the current tab's group. */
    public static Activity currentChild(SlopeTrackActivity main) {
        Activity tab = main.getLocalActivityManager().getCurrentActivity();
        while (tab instanceof ActivityGroup && ((ActivityGroup) tab).getLocalActivityManager().getCurrentActivity() != null) {
            tab = ((ActivityGroup) tab).getLocalActivityManager().getCurrentActivity();
        }
        return tab;
    }

    /** The context menu that a long press on the view would show, built by the activity. */
    public static ContextMenuBuilder contextMenu(Activity activity, View view, ContextMenu.ContextMenuInfo info) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        menu.setCurrentMenuInfo(info);
        activity.onCreateContextMenu(menu, view, info);
        return menu;
    }

    /** Runs what is posted to the UI thread, waiting a little for background work to post. */
    public static void idle() {
        idle(20);
    }

    public static void idle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the visible TextViews (buttons included) below the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
