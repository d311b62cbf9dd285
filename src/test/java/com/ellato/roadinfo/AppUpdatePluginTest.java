/*
 * Calls the AppUpdate plugin by method name through the bridge of a freshly set-up MainActivity,
 * then checks what the returned PluginCall received and what Robolectric's shadows recorded, such
 * as started activities and enqueued downloads. Nothing is fetched: download tests set the single
 * shadow request's status and byte counts by hand, then advance the main looper's clock with idle
 * so work the plugin posted there runs against the new state. writeSavedApk puts bytes where the
 * download should land, for steps where the plugin installs from that file.
 */
package com.ellato.roadinfo;

import static com.ellato.roadinfo.MainActivityTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The AppUpdate plugin's calls, made through MainActivity's bridge; Robolectric's shadows are the device. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    private static final String APK_URL = "https://updates.invalid/roadinfo.apk";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so the plugins are registered, the bridge exists
        // and handleOnResume has already run once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        // The shadow keeps this across tests: the device starts without the permission.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // FileProvider keeps its first files folder for good; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Runs whatever the plugin posted to the main looper during that first resume, so each
        // test starts from a settled state.
        idle(1000);
    }

    private PluginCall call(String method, JSObject options) {
        // With this bridge the plugin method runs at once, so its results are already on the
        // returned call; null options become an empty object.
        return bridge.call("AppUpdate", method, options);
    }

    private static void idle(long millis) {
        // The paused main looper only runs posted tasks when told; idleFor moves its clock ahead
        // and runs everything due within that span, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ShadowDownloadManager.ShadowRequest onlyRequest() {
        assertEquals(1, downloads().getRequestCount());
        return shadowOf(downloads().getRequest(0));
    }

    private static List<Integer> percents(PluginCall listener) {
        List<Integer> percents = new ArrayList<>();
        for (JSObject result : listener.getResults()) {
            percents.add(result.optJSONObject("data").optInt("percent"));
        }
        return percents;
    }

    private File savedApk() {
        // The path the plugin is expected to download to, in the app's own external Downloads
        // folder; the progress test compares it with the request's destination.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "zhitu-roadinfo-update.apk");
    }

    private void writeSavedApk() throws IOException {
        try (FileOutputStream out = new FileOutputStream(savedApk())) {
            out.write(new byte[2048]);
        }
    }

    @Test
    public void getVersionGivesTheManifestVersion() {
        JSONObject data = last(call("getVersion", null)).optJSONObject("data");
        assertEquals("1.0", data.optString("versionName"));
        assertEquals(1, data.optInt("versionCode"));
    }

    @Test
    public void canInstallPackagesFollowsThePermission() {
        assertFalse(last(call("canInstallPackages", null)).optJSONObject("data").optBoolean("allowed"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(last(call("canInstallPackages", null)).optJSONObject("data").optBoolean("allowed"));
    }

    @Test
    public void openInstallPermissionSettingsOpensTheUnknownSourcesScreen() {
        assertTrue(last(call("openInstallPermissionSettings", null)).optBoolean("success"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.getAction());
        assertEquals(Uri.parse("package:com.ellato.roadinfo"), opened.getData());
    }

    @Test
    public void downloadNeedsAUrlAndTheInstallPermission() {
        // No options, then a url of only spaces: both reject, so a blank url counts as missing.
        assertFalse(last(call("downloadAndInstall", null)).optBoolean("success"));
        assertFalse(last(call("downloadAndInstall", new JSObject().put("url", "  "))).optBoolean("success"));
        // A good url without the install permission resolves rather than rejects, with
        // needPermission set, and enqueues nothing.
        JSONObject data = last(call("downloadAndInstall", new JSObject().put("url", APK_URL))).optJSONObject("data");
        assertTrue(data.optBoolean("needPermission"));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void downloadReportsProgressThenStartsTheInstaller() throws IOException {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // addListener keeps its call alive, so every downloadProgress event is appended to
        // listener's results in order.
        PluginCall listener = bridge.call("AppUpdate", "addListener", new JSObject().put("eventName", "downloadProgress"));
        PluginCall download = call("downloadAndInstall", new JSObject().put("url", APK_URL));
        ShadowDownloadManager.ShadowRequest request = onlyRequest();
        assertEquals(Uri.parse(APK_URL), request.getUri());
        assertEquals(Uri.fromFile(savedApk()), request.getDestination());

        // 1000 of 4000 bytes gives the 25 percent checked below.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(4000);
        request.setBytesSoFar(1000);
        idle(300);
        // A second download while one runs is rejected at once, and the first call stays
        // unsettled.
        assertFalse(last(call("downloadAndInstall", new JSObject().put("url", APK_URL))).optBoolean("success"));
        assertTrue(download.getResults().isEmpty());

        // Paused with part of the apk saved: a resume neither installs nor settles the call.
        request.setStatus(DownloadManager.STATUS_PAUSED);
        writeSavedApk();
        // pause().resume() goes through onResume, so the plugin's handleOnResume runs while the
        // request is paused and the file only partly saved.
        controller.pause().resume();
        idle(350);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(download.getResults().isEmpty());

        // 4000 of 4000 bytes with a successful status, so the last percent is 100 and the
        // installer starts.
        request.setBytesSoFar(4000);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idle(400);
        List<Integer> percents = percents(listener);
        // Only the first two (0, then the scripted 25) and the last are checked, since this test
        // does not fix how many events come in between.
        assertEquals(List.of(0, 25), percents.subList(0, 2));
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        JSONObject data = last(download).optJSONObject("data");
        assertTrue(data.optBoolean("ok"));
        // The default of true makes this fail if needPermission is missing, not only if it is
        // true.
        assertFalse(data.optBoolean("needPermission", true));
    }

    @Test
    public void failedOrRemovedDownloadRejects() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        PluginCall download = call("downloadAndInstall", new JSObject().put("url", APK_URL));
        // STATUS_FAILED is 16, which the rejection message is expected to quote.
        onlyRequest().setStatus(DownloadManager.STATUS_FAILED);
        idle(300);
        JSONObject result = last(download);
        assertFalse(result.optBoolean("success"));
        assertTrue(result.optJSONObject("error").optString("message").contains("status=16, reason="));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Removed from the system's downloads while running: the call settles and a new download may start.
        PluginCall removed = call("downloadAndInstall", new JSObject().put("url", APK_URL));
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(1);
        idle(400);
        assertFalse(last(removed).optBoolean("success"));
        // No immediate rejection here, unlike the second call while a download ran, shows the
        // removed download no longer blocks a new one.
        assertTrue(call("downloadAndInstall", new JSObject().put("url", APK_URL)).getResults().isEmpty());
    }

    @Test
    public void resumeAfterADownloadStartsTheInstallerFromTheSavedApk() throws IOException {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        call("downloadAndInstall", new JSObject().put("url", APK_URL));
        controller.pause().stop().destroy();
        writeSavedApk();
        onlyRequest().setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // The new activity's setup resumes it, and its plugin is expected to find the successful
        // request and the saved apk.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(350);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a FileProvider content URI, not a file URI; clearing sCache in
        // startApp keeps this provider off an earlier test's folder.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.ellato.roadinfo.fileprovider", installer.getData().getAuthority());
    }
}
