/*
 * Runs the feedback screen under Robolectric against a local FeedbackServer that is started fresh
 * for each test. The server writes each received form into the `received` folder. The server's URL
 * reaches the app through the `feedback.url` system property. Each test clicks through the
 * activity and then checks the result: `waitForUpload` polls until exactly one form is saved and
 * no log copy is left in the cache, and `field` reads a form value back from its `<name>.txt`
 * file. `stopServer` stops the log and the server and clears the property, so no test leaves state
 * for the next.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ImageView;

import com.bellevo.appclonemultiaccount.AppCloneController;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.onebw.twoaccount.whatsmessage.R;
import com.talvalia.feedbackserver.FeedbackServer;
import com.talvalia.helper.LogHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The feedback screen: the log switch, and a submit that reaches the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {
    /**
     * Package name sent as the clone-package extra; the window test expects it back as the object
     * of the controller's message.
     */
    private static final String PKG = "com.example.chat";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FeedbackServer server;
    private File received;
    private Context context;

    @Before
    public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        received = tmp.newFolder("received");
        // Port 0 is passed in, so the URL below is built from `getPort()` after `start()`, not
        // from the constructor argument.
        server = new FeedbackServer(0, received);
        server.start();
        // Set only after the server is running, so the URL names the port it is actually listening
        // on.
        System.setProperty("feedback.url", "http://127.0.0.1:" + server.getPort() + FeedbackServer.PATH);
    }

    @After
    public void stopServer() {
        // The log is stopped in every case, because `submitPostsTheFormWithTheLog` starts it and
        // never stops it.
        LogHelper.stopLog();
        server.stop();
        System.clearProperty("feedback.url");
    }

    @Test
    public void logSwitchStartsAndStopsTheLogAndPersists() throws Exception {
        SuggestionFeedbackActivity activity = Robolectric.setupActivity(SuggestionFeedbackActivity.class);
        // With fresh preferences the switch starts off.
        assertIcon(activity, R.drawable.toggle_off);
        activity.findViewById(R.id.btn_toggle_log).performClick();
        assertTrue(SettingsUtils.isLogEnabled());
        assertIcon(activity, R.drawable.toggle_on);
        // Written while logging is on, so `collectLog` at the end must contain this line.
        LogUtils2.log("FeedbackTest", "written while on");

        // A new screen shows the stored state; switching it off there stops the file copy.
        SuggestionFeedbackActivity again = Robolectric.setupActivity(SuggestionFeedbackActivity.class);
        // A second instance must read the stored state, not reuse the first screen's view state.
        assertIcon(again, R.drawable.toggle_on);
        again.findViewById(R.id.btn_toggle_log).performClick();
        assertFalse(SettingsUtils.isLogEnabled());
        assertIcon(again, R.drawable.toggle_off);
        LogUtils2.log("FeedbackTest", "written while off");

        String log = collectLog();
        assertTrue(log.contains("written while on"));
        assertFalse(log.contains("written while off"));
    }

    @Test
    public void submitPostsTheFormWithTheLog() throws Exception {
        // The setting is enabled and the log started before the screen is created, so the log has
        // content and the form should say `havelog` yes.
        SettingsUtils.setLogEnabled(true);
        LogHelper.startLog();
        SuggestionFeedbackActivity activity = Robolectric.setupActivity(SuggestionFeedbackActivity.class);
        EditText input = (EditText) activity.findViewById(R.id.feedback_input);
        input.requestFocus();
        input.setText("The clone does not start");
        ((EditText) activity.findViewById(R.id.contact_input)).setText("me@example.com");
        activity.findViewById(R.id.btn_submit).performClick();

        // Finishing and the thanks toast are expected right after the click, before the upload has
        // completed; the upload itself is awaited below.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
        File form = waitForUpload();
        // The app id and system version are fixed values that are compared exactly as given.
        assertEquals("26", field(form, "app_id"));
        assertEquals("feedback", field(form, "type"));
        assertEquals("35", field(form, "sysversion"));
        // The uuid is generated, so only its presence is checked.
        assertFalse(field(form, "uuid").isEmpty());
        assertEquals("me@example.com", field(form, "contact"));
        assertEquals("The clone does not start", field(form, "content"));
        assertEquals("yes", field(form, "havelog"));
        // The log arrives as a single file part whose name starts with `file-log-`.
        File[] logs = form.listFiles((dir, name) -> name.startsWith("file-log-"));
        assertEquals(1, logs.length);
        // The uploaded log must contain the screen's own state line, with the jump flag false
        // because no window extra was given.
        assertTrue(read(logs[0]).contains("mJumpFromWindow=false"));
    }

    @Test
    public void emptyFeedbackFromTheWindowSendsNothingAndShowsTheWindowAgain() throws Exception {
        // `init()` must run first so that `getHandler()` returns the controller's handler.
        AppCloneController.init();
        Intent intent = new Intent(context, SuggestionFeedbackActivity.class)
                .putExtra("key_jump_from_window", true)
                .putExtra("key_appclone_package_name", PKG);
        // Built from an intent, since `setupActivity` cannot pass the window extras.
        SuggestionFeedbackActivity activity = Robolectric.buildActivity(SuggestionFeedbackActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_submit).performClick();

        assertTrue(activity.isFinishing());
        Handler controller = AppCloneController.getHandler();
        // An empty submit from the window posts message 1 with the package as its object, instead
        // of sending feedback.
        assertTrue(controller.hasMessages(1, PKG));
        // Removed so that idling the main looper below does not run it.
        controller.removeMessages(1);
        // Real time for any background upload to arrive, so that the empty checks below are
        // meaningful.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, received.listFiles().length);
        // No `feedback*` log copy may be left behind either.
        assertEquals(0, pendingLogCopies().length);
    }

    @Test
    public void emptyLogFileIsSentAsHavelogNo() throws Exception {
        SuggestionFeedbackActivity activity = Robolectric.setupActivity(SuggestionFeedbackActivity.class);
        EditText input = (EditText) activity.findViewById(R.id.feedback_input);
        input.requestFocus();
        input.setText("No log please");
        activity.findViewById(R.id.btn_submit).performClick();

        File form = waitForUpload();
        assertEquals("no", field(form, "havelog"));
        // No part at all starting with `file-` may be attached.
        assertEquals(0, form.listFiles((dir, name) -> name.startsWith("file-")).length);
    }

    private void assertIcon(SuggestionFeedbackActivity activity, int drawable) {
        ImageView icon = (ImageView) activity.findViewById(R.id.iv_toggle_log);
        // Compares the resource id the shown drawable was created from, not drawable instances.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Runs the collector and reads the file whose path it hands to the handler. */
    private String collectLog() throws IOException {
        // A one-element array lets the anonymous handler hand its result back.
        final String[] path = new String[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                path[0] = msg.getData().getString("LogPath");
            }
        };
        // `run()` is called directly on the test thread; the path arrives as a message on the main
        // looper, so the looper is idled before the path is read.
        new LogHelper.LogCollector(handler).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(path[0]);
        return read(new File(path[0]));
    }

    private File[] pendingLogCopies() {
        // The app's temporary log copies sit in the cache dir under a `feedback` prefix; an empty
        // result means the copy was deleted.
        return context.getCacheDir().listFiles((dir, name) -> name.startsWith("feedback"));
    }

    /**
     * Waits (at most 10 s) until the server has saved a form and the app has deleted its log copy,
     * which it does once the upload has returned.
     */
    private File waitForUpload() throws InterruptedException {
        // 200 rounds of 50 ms gives the 10 s limit.
        for (int i = 0; i < 200; i++) {
            // Each round runs whatever the upload has posted to the main looper in the meantime.
            shadowOf(Looper.getMainLooper()).idle();
            File[] forms = received.listFiles();
            // Requires exactly one form; a second form would never match, and the loop ends in the
            // AssertionError.
            if (forms.length == 1 && pendingLogCopies().length == 0) {
                return forms[0];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no upload within 10 s");
    }

    private static String field(File form, String name) throws IOException {
        // The server stores each form field as a `<name>.txt` file inside the form folder.
        return read(new File(form, name + ".txt"));
    }

    private static String read(File file) throws IOException {
        // Read as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
