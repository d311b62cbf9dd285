/*
 * Lets the web layer read the app's version, check or open the install-unknown-apps permission,
 * and download an update APK through the system DownloadManager before opening the package
 * installer on it. downloadAndInstall queues the download and keeps its call open. A main-thread
 * poller and a completion broadcast receiver both feed into finishDownload, which takes the active
 * call once and resolves or rejects it. The download id and a pending-install flag are kept in
 * SharedPreferences, so handleOnResume can use tryInstallIfReady to resume polling or start the
 * installer after the activity was paused or recreated. An activeDownloadId of -1 means no
 * download is being tracked.
 */
package com.ellato.roadinfo;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    private static final String TAG = "AppUpdate";
    /**
     * File name inside the app's external Downloads directory. It is deleted before each download
     * and looked up again by launchInstallFromApkFile.
     */
    private static final String APK_NAME = "zhitu-roadinfo-update.apk";
    /**
     * Private preferences file that holds KEY_DL_ID and KEY_PENDING_INSTALL, so they survive the
     * plugin instance being recreated.
     */
    private static final String PREFS = "zhitu_roadinfo_app_update";
    private static final String KEY_DL_ID = "downloadId";
    private static final String KEY_PENDING_INSTALL = "pendingInstall";

    /**
     * All delayed work (the progress poller and the resume check) is posted here, so it runs on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Call kept open until finishDownload or tryInstallIfReady settles it; null when no reply is
     * owed.
     */
    private PluginCall activeCall;
    /**
     * Holds -1 when idle; while it is set, downloadAndInstall refuses to start another download.
     */
    private long activeDownloadId = -1L;
    private BroadcastReceiver completeReceiver;
    private Runnable progressPoller;
    /**
     * Set by the first delayed resume check, so close-together resumes run tryInstallIfReady only
     * once.
     */
    private boolean installPromptedThisResume = false;

    @PluginMethod
    public void getVersion(PluginCall call) {
        try {
            PackageInfo pi = getContext()
                .getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject ret = new JSObject();
            ret.put("versionName", pi.versionName != null ? pi.versionName : "");
            // From API 28 the long version code is cast to int, keeping its lower 32 bits; older
            // releases use the int field directly.
            ret.put("versionCode", Build.VERSION.SDK_INT >= 28
                ? (int) pi.getLongVersionCode()
                : pi.versionCode);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("读取版本失败: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void canInstallPackages(PluginCall call) {
        JSObject ret = new JSObject();
        // The per-app install permission exists only from API 26, so older releases always report
        // allowed as true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ret.put("allowed", getContext().getPackageManager().canRequestPackageInstalls());
        } else {
            ret.put("allowed", true);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void openInstallPermissionSettings(PluginCall call) {
        try {
            // Below API 26 nothing is opened, but the call still resolves successfully.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("无法打开安装权限设置: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("缺少 apk 下载地址");
            return;
        }
        // A missing permission resolves with needPermission true instead of rejecting, so the
        // caller can open the settings and try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                JSObject need = new JSObject();
                need.put("needPermission", true);
                call.resolve(need);
                return;
            }
        }

        if (activeDownloadId >= 0) {
            call.reject("已有更新正在下载，请稍候");
            return;
        }

        Context ctx = getContext();
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            call.reject("系统下载服务不可用");
            return;
        }

        try {
            File downloadsDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // A leftover APK is removed first, so the file-based install path cannot pick up an
            // earlier download.
            if (downloadsDir != null) {
                File old = new File(downloadsDir, APK_NAME);
                if (old.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    old.delete();
                }
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.trim()));
            request.setTitle("智图-道路信息");
            request.setDescription("正在下载新版本…");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, APK_NAME);
            request.setRequiresCharging(false);
            request.setRequiresDeviceIdle(false);

            try {
                // Keeping the call alive lets it be resolved after this method returns, once
                // finishDownload runs.
                call.setKeepAlive(true);
            } catch (Throwable ignored) {
            }
            // activeCall is set before enqueue, so a completion arriving immediately finds it. The
            // id is persisted for later resumes, and the pending flag is reset. The receiver and
            // the poller both watch the download, and whichever sees completion first wins.
            activeCall = call;
            activeDownloadId = dm.enqueue(request);
            saveDownloadId(activeDownloadId);
            setPendingInstall(false);
            notifyProgress(0);
            registerCompleteReceiver();
            startProgressPolling();
            Log.i(TAG, "DownloadManager enqueue id=" + activeDownloadId);
        } catch (Exception e) {
            Log.e(TAG, "enqueue download failed", e);
            // On failure, any receiver or poller is reset before rejecting.
            cleanupDownloadState();
            call.reject("无法开始下载: " + e.getMessage(), e);
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void saveDownloadId(long id) {
        prefs().edit().putLong(KEY_DL_ID, id).apply();
    }

    private long loadDownloadId() {
        return prefs().getLong(KEY_DL_ID, -1L);
    }

    private void setPendingInstall(boolean pending) {
        prefs().edit().putBoolean(KEY_PENDING_INSTALL, pending).apply();
    }

    private boolean isPendingInstall() {
        return prefs().getBoolean(KEY_PENDING_INSTALL, false);
    }

    private void clearPersistedDownload() {
        prefs().edit().remove(KEY_DL_ID).remove(KEY_PENDING_INSTALL).apply();
    }

    /** onResume：下载完成后自动拉起安装器 */
    private void tryInstallIfReady(String reason) {
        // The in-memory id is preferred; the persisted one is used after the plugin was recreated.
        long id = activeDownloadId >= 0 ? activeDownloadId : loadDownloadId();
        boolean pending = isPendingInstall();
        if (id < 0 && !pending) {
            return;
        }
        // A status of -1 means there is no id, or the query found nothing.
        int status = id >= 0 ? queryStatus(id) : -1;
        // If the download is still in progress and this instance was not tracking it, tracking is
        // reattached. The poller will later call finishDownload.
        if (status == DownloadManager.STATUS_RUNNING
            || status == DownloadManager.STATUS_PENDING
            || status == DownloadManager.STATUS_PAUSED) {
            if (activeDownloadId < 0 && id >= 0) {
                activeDownloadId = id;
                registerCompleteReceiver();
                startProgressPolling();
            }
            return;
        }
        // A failed download drops both persisted keys and all in-memory tracking.
        if (status == DownloadManager.STATUS_FAILED) {
            clearPersistedDownload();
            cleanupDownloadState();
            return;
        }

        Log.i(TAG, "tryInstallIfReady (" + reason + ") id=" + id + " pending=" + pending);
        // When the download succeeded and a call is still waiting, finishDownload resolves it.
        // Otherwise the code falls through to install from the file.
        if (status == DownloadManager.STATUS_SUCCESSFUL && id >= 0) {
            if (activeDownloadId < 0) {
                activeDownloadId = id;
            }
            // 无待回复的调用时，改为从本地文件安装
            if (activeDownloadId == id && activeCall != null) {
                finishDownload(id);
                return;
            }
        }

        // This path covers three cases: no waiting call, an unknown status, or a pending flag left
        // by an earlier failed launch.
        if (launchInstallFromApkFile()) {
            setPendingInstall(false);
            clearPersistedDownloadIdOnly();
            // This resolves the tracked call only if it belongs to this id. When activeCall is
            // null, resolveCall does nothing.
            if (activeDownloadId == id) {
                PluginCall call = activeCall;
                activeDownloadId = -1L;
                activeCall = null;
                stopProgressPolling();
                unregisterCompleteReceiver();
                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("needPermission", false);
                resolveCall(call, ret);
            }
        } else if (activeCall == null) {
            cleanupDownloadState();
        }
    }

    private boolean launchInstallFromApkFile() {
        Context ctx = getContext();
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File apk = dir != null ? new File(dir, APK_NAME) : null;
        // A file under 1024 bytes is treated as missing. In that case both persisted keys are
        // cleared, so later resumes stop retrying.
        if (apk == null || !apk.exists() || apk.length() < 1024) {
            Log.w(TAG, "pending apk missing");
            clearPersistedDownload();
            return false;
        }
        try {
            // The authority is the package name plus ".fileprovider", which must match a
            // FileProvider declared with that authority, or getUriForFile throws.
            Uri apkUri = FileProvider.getUriForFile(
                ctx,
                ctx.getPackageName() + ".fileprovider",
                apk
            );
            boolean ok = launchInstall(apkUri);
            if (ok) {
                setPendingInstall(false);
            }
            return ok;
        } catch (Exception e) {
            Log.e(TAG, "launchInstallFromApkFile failed", e);
            return false;
        }
    }

    private void registerCompleteReceiver() {
        // Any previous receiver is unregistered first, so at most one is registered.
        unregisterCompleteReceiver();
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    return;
                }
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Broadcasts for other downloads, or arriving after tracking was cleared, are
                // ignored.
                if (id < 0 || id != activeDownloadId) {
                    return;
                }
                finishDownload(id);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The overload that takes the RECEIVER_NOT_EXPORTED flag exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(completeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Android 12 及以下 API 无 RECEIVER_NOT_EXPORTED 参数
            getContext().registerReceiver(completeReceiver, filter);
        }
    }

    private void unregisterCompleteReceiver() {
        if (completeReceiver == null) return;
        try {
            getContext().unregisterReceiver(completeReceiver);
        } catch (Exception ignored) {
            // 已注销或未注册
        }
        completeReceiver = null;
    }

    /**
     * The first check runs after 300 ms, then every 400 ms. Any previous poller is removed first.
     */
    private void startProgressPolling() {
        stopProgressPolling();
        progressPoller = new Runnable() {
            @Override
            public void run() {
                // Once finishDownload clears the id, a poll that is already queued exits without
                // rescheduling.
                if (activeDownloadId < 0) return;
                int percent = queryProgressPercent(activeDownloadId);
                if (percent >= 0) {
                    notifyProgress(percent);
                }
                int status = queryStatus(activeDownloadId);
                // Success, failure or an unknown status (-1, for example when no row is found)
                // hands off to finishDownload, which rejects if the download did not succeed.
                if (status == DownloadManager.STATUS_SUCCESSFUL
                    || status == DownloadManager.STATUS_FAILED
                    || status < 0) {
                    finishDownload(activeDownloadId);
                    return;
                }
                mainHandler.postDelayed(this, 400);
            }
        };
        mainHandler.postDelayed(progressPoller, 300);
    }

    private void stopProgressPolling() {
        if (progressPoller != null) {
            mainHandler.removeCallbacks(progressPoller);
            progressPoller = null;
        }
    }

    /**
     * Returns 0 to 99, or -1 when the row cannot be read. For example, 5,000,000 of 10,000,000
     * bytes gives 50. An unknown total (0 or less) gives 0. Values are capped at 99, so 100 is
     * sent only after success in finishDownload. The multiplication uses longs, so large sizes do
     * not overflow.
     */
    private int queryProgressPercent(long downloadId) {
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return -1;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = dm.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return -1;
            }
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            if (total <= 0) {
                return 0;
            }
            return (int) Math.min(99L, downloaded * 100L / total);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns a DownloadManager STATUS_ constant, or -1 when the service, the row or the column is
     * unavailable.
     */
    private int queryStatus(long downloadId) {
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return -1;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = dm.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return -1;
            }
            return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * It is synchronized and ignores ids other than the active one. Tracking is cleared before the
     * query, so a second caller (the receiver or the poller) returns at the first check. The call
     * is settled exactly once by resolveCall or rejectCall.
     */
    private synchronized void finishDownload(long downloadId) {
        if (activeDownloadId < 0 || downloadId != activeDownloadId) {
            return;
        }
        PluginCall call = activeCall;
        stopProgressPolling();
        unregisterCompleteReceiver();
        activeDownloadId = -1;
        activeCall = null;

        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            rejectCall(call, "系统下载服务不可用");
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = dm.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                rejectCall(call, "找不到下载结果");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                // The reason column is optional here; if it cannot be read, 0 is reported.
                int reason = 0;
                try {
                    reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                } catch (Exception ignored) {
                    // ignore
                }
                rejectCall(call, "下载失败（status=" + status + ", reason=" + reason + "）");
                return;
            }

            // COLUMN_LOCAL_URI is preferred; getUriForDownloadedFile is the fallback when it is
            // missing or empty.
            String localUriStr = null;
            try {
                localUriStr = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            } catch (Exception ignored) {
                // ignore
            }
            Uri apkUri = null;
            if (localUriStr != null && !localUriStr.isEmpty()) {
                apkUri = Uri.parse(localUriStr);
            }
            if (apkUri == null) {
                apkUri = dm.getUriForDownloadedFile(downloadId);
            }

            notifyProgress(100);
            // The flag is set before launching, so if no installer starts, the next resume retries
            // from the file.
            setPendingInstall(true);
            boolean launched = launchInstall(apkUri);
            if (!launched) {
                // If the installer does not start with the DownloadManager URI, it is retried with
                // a FileProvider URI for the same file.
                launched = launchInstallFromApkFile();
            }
            if (launched) {
                setPendingInstall(false);
                Log.i(TAG, "install activity started");
            } else {
                Log.w(TAG, "install UI deferred until app resume");
            }
            // Only the id is removed. A pending flag that is still set lets tryInstallIfReady try
            // again.
            clearPersistedDownloadIdOnly();
            // The call resolves with ok true even when the installer was deferred.
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("needPermission", false);
            resolveCall(call, ret);
        } catch (Exception e) {
            Log.e(TAG, "finishDownload failed", e);
            rejectCall(call, "安装失败: " + e.getMessage());
        }
    }

    /**
     * Leaves KEY_PENDING_INSTALL in place.
     */
    private void clearPersistedDownloadIdOnly() {
        prefs().edit().remove(KEY_DL_ID).apply();
    }

    /**
     * Returns false for a null URI or if startActivity throws. The read grant lets the installer
     * open a content URI, and NEW_TASK is needed because a Context, not an Activity, starts it.
     */
    private boolean launchInstall(Uri apkUri) {
        if (apkUri == null) return false;
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(install);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "launchInstall failed for " + apkUri, e);
            return false;
        }
    }

    /**
     * Resets only in-memory tracking and drops activeCall without settling it. Persisted keys are
     * left unchanged.
     */
    private void cleanupDownloadState() {
        stopProgressPolling();
        unregisterCompleteReceiver();
        activeDownloadId = -1;
        activeCall = null;
    }

    private void notifyProgress(int percent) {
        JSObject ev = new JSObject();
        ev.put("percent", percent);
        notifyListeners("downloadProgress", ev);
    }

    /**
     * A null call is ignored, which lets callers pass a call that was already cleared. When an
     * activity exists, the call is settled on its UI thread.
     */
    private void resolveCall(PluginCall call, JSObject data) {
        if (call == null) return;
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve(data);
            return;
        }
        activity.runOnUiThread(() -> call.resolve(data));
    }

    private void rejectCall(PluginCall call, String message) {
        if (call == null) return;
        Activity activity = getActivity();
        if (activity == null) {
            call.reject(message);
            return;
        }
        activity.runOnUiThread(() -> call.reject(message));
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // The check is delayed 350 ms after resume. If several resumes happen in that window, only
        // the first posted check runs.
        installPromptedThisResume = false;
        mainHandler.postDelayed(
            () -> {
                if (installPromptedThisResume) return;
                installPromptedThisResume = true;
                tryInstallIfReady("onResume");
            },
            350
        );
    }

    @Override
    protected void handleOnDestroy() {
        // The poller and receiver stop with the plugin. Persisted state stays for the next resume.
        stopProgressPolling();
        unregisterCompleteReceiver();
        super.handleOnDestroy();
    }
}
