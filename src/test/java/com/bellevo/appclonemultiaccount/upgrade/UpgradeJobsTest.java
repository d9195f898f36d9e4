/*
 * Tests the app-upgrade flow under Robolectric: the upgrade dialog built from a settings file, the
 * download service reached through its AIDL binder, the install screen and the notification
 * helper. Every test shares a loopback HTTP server, started in setUp, that serves one 64 KiB
 * array. A request for slow.apk stalls halfway until the gate latch opens, so a download can be
 * paused mid-transfer and then resumed with a Range request. Recorder turns service callbacks into
 * latches that tests can wait on. tearDown opens the gate before it stops the server, so a stalled
 * handler thread is released.
 */
package com.bellevo.appclonemultiaccount.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.HomeActivity;
import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.upgrade.common.Constants;
import com.bellevo.appclonemultiaccount.upgrade.download.DownloadBean;
import com.bellevo.appclonemultiaccount.upgrade.download.DownloadService;
import com.bellevo.appclonemultiaccount.upgrade.download.IDownloadCallback;
import com.bellevo.appclonemultiaccount.upgrade.download.IDownloadService;
import com.bellevo.appclonemultiaccount.upgrade.download.IDownloadState;
import com.bellevo.appclonemultiaccount.upgrade.pref.CommonPreferencesManager;
import com.bellevo.appclonemultiaccount.upgrade.ui.CAppTask;
import com.bellevo.appclonemultiaccount.upgrade.ui.InstallActivity;
import com.bellevo.appclonemultiaccount.upgrade.ui.NotificationManagerWrapper;
import com.bellevo.appclonemultiaccount.upgrade.ui.UpgradeDialogWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {
    /**
     * MIME type that the installer intent must carry, both in the intent InstallActivity starts
     * and in the intent registered with the package manager shadow.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Body of every served file, so each downloaded file is compared against this one array.
     */
    private final byte[] data = new byte[64 * 1024];
    /**
     * Holds the slow.apk handler between its two halves. The pause test opens it after pausing,
     * and tearDown always opens it so no server thread waits out its 10-second timeout.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private Application app;
    /**
     * A new server is bound for each test; url() reads its port back.
     */
    private HttpServer server;

    /** Writes the settings file a cloud pull would leave. */
    static void writeSettings(long low, long high, int interval) throws Exception {
        // versionCode 7 is the number the dialog test looks for in the message. low and high
        // become forceDialogVersionLow and forceDialogVersionHigh, and interval becomes
        // notifyInterval, which the rules test treats as hours. explains holds the three example
        // lines for each of en and fr.
        String json = "{\"versionCode\":7,\"apkName\":\"new.apk\",\"apkMD5\":\"0\",\"notifyInterval\":" + interval
                + ",\"forceDialogVersionLow\":" + low + ",\"forceDialogVersionHigh\":" + high
                + ",\"explains\":{\"en\":{\"exampleA\":\"Faster\",\"exampleB\":\"Fixes\",\"exampleC\":\"New look\"},"
                + "\"fr\":{\"exampleA\":\"Plus rapide\",\"exampleB\":\"Corrections\",\"exampleC\":\"Nouveau style\"}}}";
        File file = new File(Constants.getFileDir(Constants.DIR_CLOUD), Constants.UPGRADE_POPUP_FILE);
        // Files.write truncates an existing file, so a second call in the same test replaces the
        // earlier settings.
        Files.write(file.toPath(), json.getBytes("UTF-8"));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // All bytes are 7 except a 1 at the start and a 9 at the end, so a file that loses or
        // repeats bytes at either end fails the comparison.
        Arrays.fill(data, (byte) 7);
        data[0] = 1;
        data[data.length - 1] = 9;
        // Port 0 lets the system choose a free port, so parallel or repeated runs don't collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool is needed because the stalled slow.apk handler keeps its thread while the resumed
        // Range request is served. Without an executor the server's single dispatcher thread would
        // block both.
        server.setExecutor(Executors.newCachedThreadPool());
        // Serves data; without a Range it sends half, waits for the gate, then the rest.
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Drops every non-digit from the header, so "bytes=32768-" gives an offset of 32768.
            // The handler therefore expects an open-ended range with one number.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A resume is answered with 206 and the bytes that remain, a fresh request with 200
            // and the full length. With 65536 bytes and an offset of 32768, the declared length is
            // 32768.
            exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only a fresh request for slow.apk stalls. Its resumed request carries Range and
                // takes the else branch.
                if (range == null && exchange.getRequestURI().getPath().endsWith("slow.apk")) {
                    out.write(data, 0, data.length / 2);
                    out.flush();
                    // If the gate never opens, the second half is still written once the 10
                    // seconds run out.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(data, data.length / 2, data.length / 2);
                } else {
                    out.write(data, from, data.length - from);
                }
            } catch (Exception ignored) {
                // the client went away (paused)
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    /**
     * The name is the URL path, and the tests expect the downloaded file to have the same name.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Records each call; `done` opens on FINISH, `started` once bytes have arrived. */
    static class Recorder extends IDownloadCallback.Stub {
        /**
         * Service callbacks can arrive on other threads while the test thread reads, so a
         * copy-on-write list is used.
         */
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onDownloadChanged(long id, int state, long currentSize, long totalSize) {
            // A state is recorded only when it differs from the last one, so WAIT, DOWNLOADING,
            // DOWNLOADING, FINISH becomes [WAIT, DOWNLOADING, FINISH]. The Integer is unboxed, so
            // != compares values.
            if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
            // Opens only after progress with some bytes, not at the first DOWNLOADING, so the
            // pause test knows the transfer is past its start.
            if (state == IDownloadState.STATE_DOWNLOADING && currentSize > 0) started.countDown();
            if (state == IDownloadState.STATE_FINISH) done.countDown();
        }
    }

    /**
     * The fr qualifier sets a French locale, so the dialog must pick the fr explains over en.
     */
    @Test
    @Config(qualifiers = "fr")
    public void upgradeDialogShowsLocalizedLinesAndOpensTheStore() throws Exception {
        // With this 0–1000 range and a 24-hour interval, the test expects the dialog on the first
        // resume, before any show time has been stored.
        writeSettings(0, 1000, 24);
        // HomeActivity asks on resume.
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Showing the dialog stores the time it was shown.
        assertTrue(CommonPreferencesManager.getInstance().getLastUpgradeDialogShowTime() > 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message must include the new versionCode 7 from the settings file.
        assertTrue(((TextView) dialog.findViewById(R.id.msg)).getText().toString().contains("7"));
        // The message view must be 260 dp wide, converted to pixels by the display density. The
        // 0.5 tolerance absorbs rounding.
        assertEquals(260 * app.getResources().getDisplayMetrics().density, dialog.findViewById(R.id.msg).getWidth(), 0.5);
        assertEquals("Plus rapide", ((TextView) dialog.findViewById(R.id.example_A)).getText().toString());
        assertEquals("Corrections", ((TextView) dialog.findViewById(R.id.example_B)).getText().toString());
        assertEquals("Nouveau style", ((TextView) dialog.findViewById(R.id.example_C)).getText().toString());
        // OK must close the dialog as well as start the store.
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        // No market app resolves, so the web store opens.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                next.getDataString());

        // The second dialog is opened directly, and the test expects it to show even though a show
        // time was just stored.
        UpgradeDialogWrapper.getInstance().showUpgradeDialog(activity);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel must only close the dialog, without starting any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadServiceFetchesNotifiesAndInstalls() throws Exception {
        // Binding in the same process returns the Stub itself, so asInterface hands back the local
        // object and calls skip Parcel marshalling.
        IDownloadService service = IDownloadService.Stub.asInterface(
                Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent()));
        Recorder recorder = new Recorder();
        // Registering a listener for an id with no task yet returns -1. The listener must still
        // receive that task's updates once the task is added.
        assertEquals(-1, service.addDownloadTaskListener(1, recorder));
        assertTrue(service.addDownloadBean(new DownloadBean(1, url("app2.apk"), "pkg.one", "App 2")));
        // The 10-second limit turns a hung download into a failure instead of a blocked test.
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        // Exact order is required; repeated progress calls are already collapsed by Recorder.
        assertEquals(Arrays.asList(IDownloadState.STATE_WAIT, IDownloadState.STATE_DOWNLOADING,
                IDownloadState.STATE_FINISH), recorder.states);
        // Downloads land in the directory from getFileDir(100), under the URL's file name.
        File file = new File(Constants.getFileDir(100), "app2.apk");
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A finished download posts the upgrade notification. Its content intent carries the
        // showAImpl action that InstallActivity handles.
        Notification notification = shadowOf(nm).getNotification(NotificationManagerWrapper.NOTIFICATION_UPGRADE);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.bellevo.appclonemultiaccount.showAImpl", open.getAction());
        // Started from that intent, InstallActivity must open the system installer for the
        // downloaded file and finish itself.
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, open).setup().get();
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(APK_TYPE, installer.getType());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertTrue(install.isFinishing());
    }

    @Test
    public void listsPauseContinueAndDeleteWorkAcrossTheBinder() throws Exception {
        final IBinder local = Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent());
        // Because queryLocalInterface returns null, asInterface builds a Proxy, so every call is
        // marshalled through Parcels as it would be across processes. onTransact passes each raw
        // transaction on to the real service binder.
        IBinder remote = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel d, Parcel r, int flags) throws RemoteException {
                return local.transact(code, d, r, flags);
            }
        };
        IDownloadService service = IDownloadService.Stub.asInterface(remote);
        // Confirms the proxy path is in use rather than the local Stub.
        assertFalse(service instanceof IDownloadService.Stub);
        Recorder recorder = new Recorder();
        service.addDownloadTaskListener(2, recorder);
        assertTrue(service.addDownloadBean(new DownloadBean(2, url("slow.apk"), "pkg.two", "Slow")));
        // Waits until bytes have arrived, so the pause hits a transfer stalled at the halfway
        // point.
        assertTrue(recorder.started.await(10, TimeUnit.SECONDS));
        assertTrue(service.pauseTaskById(2));
        // Releases the server thread still holding the first, stalled request.
        gate.countDown();
        // A paused task reports STATE_STOP and stays in the downloading list, since STOP counts as
        // downloading.
        assertEquals(IDownloadState.STATE_STOP, service.getUtilsDownloadBean(2).getState());
        assertEquals(1, service.getDownloadingTaskSortByTime().size());
        // The resumed request carries a Range offset, and the full-array match below shows the
        // remaining bytes were appended at that offset.
        assertTrue(service.continueTaskById(2));
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        File file = new File(Constants.getFileDir(100), "slow.apk");
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // After finishing, the task leaves the downloading list for the complete list, can be
        // found by package name and stays in the map.
        assertTrue(service.getDownloadingTaskSortByTime().isEmpty());
        assertEquals(2L, ((DownloadBean) service.getDownloadCompleteList().get(0)).getId());
        assertEquals(Arrays.asList(2L), service.getCompleteIdsByPkgName("pkg.two"));
        assertTrue(service.getDownloadConcurrentHashMap().containsKey(2L));
        // Marking the package installed moves the task from the complete list to the installed
        // list.
        service.addInstalledPackage("pkg.two");
        assertTrue(service.getDownloadCompleteList().isEmpty());
        assertEquals(1, service.getInstalledTaskList().size());
        // Deleting removes both the file and the bean, so a second delete of the same id returns
        // false.
        assertTrue(service.deleteTaskByList(Arrays.asList(2L)));
        assertFalse(file.exists());
        assertNull(service.getUtilsDownloadBean(2));
        assertFalse(service.deleteTaskById(2));
    }

    @Test
    public void installHelpersStartInstallerStoreAndCancelNotifications() throws Exception {
        File apk = new File(Constants.getFileDir(100), "x.apk");
        // An empty file is enough, because only its path goes into the intent.
        new FileOutputStream(apk).close();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), APK_TYPE)
                .addCategory(Intent.CATEGORY_DEFAULT);
        // installApk returns true only when an activity resolves, so an installer is registered
        // for the VIEW intent with the file URI, the APK type and the DEFAULT category.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, resolveInfo("installer"));
        assertTrue(CAppTask.installApk(app, apk.getAbsolutePath(), APK_TYPE));
        assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());

        // The showBImpl action makes InstallActivity open the store rather than install.
        Intent showB = new Intent("com.bellevo.appclonemultiaccount.showBImpl");
        InstallActivity web = Robolectric.buildActivity(InstallActivity.class, showB).setup().get();
        // With no market handler resolving, the web store URL is used.
        assertEquals("https://play.google.com/store/apps/details?id=com.bellevo.appclonemultiaccount",
                shadowOf(web).getNextStartedActivity().getDataString());
        String market = "market://details?id=com.bellevo.appclonemultiaccount";
        // Once a market: handler resolves, a new InstallActivity must prefer the market URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(market)), resolveInfo("market"));
        InstallActivity store = Robolectric.buildActivity(InstallActivity.class, showB).setup().get();
        assertEquals(market, shadowOf(store).getNextStartedActivity().getDataString());

        NotificationManagerWrapper wrapper = NotificationManagerWrapper.getInstance();
        // Posting and then cancelling the upgrade notification must leave the manager empty.
        wrapper.sendNormalNotification(NotificationManagerWrapper.NOTIFICATION_UPGRADE, "t", "title", "d", null, 0, 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        wrapper.cancelNotification(NotificationManagerWrapper.NOTIFICATION_UPGRADE);
        assertEquals(0, shadowOf(nm).size());
        // cancelNotification accepts only known ids, so 42 must throw a RuntimeException.
        try {
            wrapper.cancelNotification(42);
            fail("unknown id accepted");
        } catch (RuntimeException expected) {
            // rejected
        }
    }

    /**
     * Builds the smallest resolve result the package manager shadow needs: an activity with a
     * package and a class name.
     */
    private static ResolveInfo resolveInfo(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }
}
