/*
 * Drives the app under Robolectric and checks what it posts to a local test server: feedback, the
 * profile sent on acceptance, emergency calls and background image loading. Screens under the
 * fifth tab are reached through openMore, which clicks a button in the tab's current child
 * activity. sendFeedback builds on it by filling a feedback form and sending it. Each test reads
 * the posts the server received and compares them with exact JSON bodies, including the escaped
 * slashes that JSON output gives.
 */
package ch.melvevan.slopetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import ch.melvevan.slopetrack.activitygroup.MoreActivityGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** What the app sends to its server, and the images it loads. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * JUnit builds a new test object for each test, so every test gets its own LocalServer
     * instance.
     */
    @Rule
    public LocalServer server = new LocalServer();

    /**
     * Switches to tab index 4 (the fifth tab) and clicks the button in the child that tab shows.
     * It returns the child that is current after the click, which callers cast to the screen that
     * button opens.
     */
    private static Activity openMore(SlopeTrackActivity main, int buttonId) {
        main.getTabHost().setCurrentTab(4);
        AppRun.currentChild(main).findViewById(buttonId).performClick();
        return AppRun.currentChild(main);
    }

    /**
     * Name and email are fixed, so only the message varies. The caller checks the result, since
     * the click may either post or raise a dialog.
     */
    private static FeedbackActivity sendFeedback(SlopeTrackActivity main, String message) {
        FeedbackActivity feedback = (FeedbackActivity) openMore(main, R.id.more_button_feedback);
        feedback.messageField.setText(message);
        feedback.nameField.setText("Anna");
        feedback.emailField.setText("anna@example.org");
        feedback.sendButton.performClick();
        return feedback;
    }

    @Test
    public void feedbackReachesTheServerAndAnEmptyMessageOnlyShowsTheAlert() throws Exception {
        SlopeTrackActivity main = AppRun.startAccepted();
        FeedbackActivity feedback = sendFeedback(main, "");
        // An empty message only raises a dialog whose header reads "Keine Nachricht". The same
        // activity stays open for the retry below.
        assertEquals("Keine Nachricht", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_textview_header)).getText().toString());

        feedback.messageField.setText("Super App");
        feedback.sendButton.performClick();
        // A non-empty message finishes the screen and yields exactly one post, with the fields in
        // name, email, message order.
        assertTrue(feedback.isFinishing());
        List<String> posts = server.posts(1);
        assertEquals(1, posts.size());
        assertTrue(posts.toString(), posts.contains("/transfer/feedback {\"name\":\"Anna\",\"email\":\"anna@example.org\",\"message\":\"Super App\"}"));
    }

    @Test
    public void feedbackSentWhileTheServerIsDownArrivesAfterTheNextStart() throws Exception {
        SlopeTrackActivity main = AppRun.startAccepted();
        // The server is down when the feedback is sent, so the message can only arrive through a
        // later send once the launcher starts again.
        server.stop();
        sendFeedback(main, "Später");
        AppRun.idle();

        server.start();
        AppRun.startLauncher();
        assertTrue(server.posts(1).toString().contains("\"message\":\"Später\""));
    }

    @Test
    public void theProfileIsSentOnAcceptanceOnlyWhenSendingIsAllowed() throws Exception {
        SlopeTrackActivity main = AppRun.startLauncher();
        FirstStartActivity first = AppRun.follow(main, FirstStartActivity.class).get();
        first.allowSendingCheckBox.setChecked(true);
        first.termsCheckBox.setChecked(true);
        first.startButton.performClick();
        // Checking both boxes and clicking start must post the default profile, whose three fields
        // are all zero.
        assertTrue(server.posts(1).contains("/transfer/preferences {\"birthYear\":0,\"gender\":0,\"sports\":0}"));

        // Once sending is disallowed, sendPreferences(true) must post nothing, while tracking
        // still posts. The second post is the tracking id, and only one preferences post exists
        // overall.
        AppRun.get(IPreferencesManager.class).setSendingAllowed(false);
        AppRun.get(ITransferManager.class).sendPreferences(true);
        AppRun.get(ITransferManager.class).sendUserTracking("track://end");
        List<String> posts = server.posts(2);
        assertEquals("/transfer/tracking {\"id\":\"track:\\/\\/end\"}", posts.get(1));
        assertEquals(1, posts.stream().filter(p -> p.startsWith("/transfer/preferences")).count());
    }

    @Test
    public void firstAidEmergencyNumbersDialAndReachTheServer() throws Exception {
        SlopeTrackActivity main = AppRun.startAccepted();
        HelpActivity help = (HelpActivity) openMore(main, R.id.button_firstaid);

        help.button1414.performClick();
        Intent dial = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1414", dial.getDataString());
        assertTrue(server.posts(1).get(0).startsWith("/transfer/emergency {\"url\":\"tel:\\/\\/1414\""));
    }

    @Test
    public void imagesAreLoadedAndHandedToTheirRequestOrFail() throws Exception {
        // A 4x3 PNG is served as cam.png and nothing is put under missing.png, so one request
        // should reach onLoaded and the other onFailed.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.put("cam.png", png.toByteArray());
        AppRun.startAccepted();

        final Bitmap[] loaded = new Bitmap[1];
        final boolean[] failed = new boolean[1];
        AppRun.get(ITransferManager.class).loadImagesInBackground(
                new ITransferManager.ImageLoadRequest("http://127.0.0.1:8765/cam.png") {
                    public void onLoaded(Bitmap image) {
                        loaded[0] = image;
                    }
                },
                new ITransferManager.ImageLoadRequest("http://127.0.0.1:8765/missing.png") {
                    public void onLoaded(Bitmap image) {
                    }

                    public void onFailed() {
                        failed[0] = true;
                    }
                });
        // Results come back through callbacks on another thread, so the test waits for both flags
        // first. A width of 4 shows that the served image was decoded.
        AppRun.waitFor(() -> loaded[0] != null && failed[0]);
        assertNotNull(loaded[0]);
        assertEquals(4, loaded[0].getWidth());
        assertTrue(failed[0]);
    }
}
