/*
 * Robolectric tests of the cywbbex "update" action and of ApkUpdateMgr against a TestServer. The
 * version file is fetched from the UpdateUrl preference and compared with the installed version.
 * If the user accepts the dialog, the APK is downloaded into the cache directory and handed to the
 * installer. Dialogs and the plugin's answer come from background work, so the tests poll with
 * AppRun.until and AppRun.await while idling the main looper.
 */
package com.bravilor.cordova;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bravilor.cordova.cywbb.MainActivity;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] APK = "the new package".getBytes();
    private TestServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.write("/apk/cywbb.apk", APK);
        activity = AppRun.start();
        // as <preference name="UpdateUrl"> in config.xml would
        AppRun.appView(activity).getPreferences().set("UpdateUrl", server.url("/update/"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The version file is Properties XML holding versionCode, versionName and apkUrl. apkUrl is
     * host:port plus a path with no scheme, as host() gives it.
     */
    private void serveVersion(String code, String name, String apkPath) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("versionCode", code);
        properties.setProperty("versionName", name);
        properties.setProperty("apkUrl", server.host() + apkPath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.storeToXML(out, null);
        server.write("/update/CywbbVersion.properties", out.toByteArray());
    }

    private AlertDialog awaitDialog() throws InterruptedException {
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionDownloadsAndInstallsTheApk() throws Exception {
        serveVersion("2", "2.0", "/apk/cywbb.apk");
        AppRun.Result result = AppRun.exec(activity, "update", "[]");

        // Served code 2 is above the installed code, so the new-version dialog appears, naming the
        // served 2.0 and the installed 1.0.
        AlertDialog notify = awaitDialog();
        assertEquals("新版本通知", shadowOf(notify).getTitle());
        assertEquals("检测到新版本 2.0，当前版本 1.0, 是否立即升级?", shadowOf(notify).getMessage());
        AppRun.click(notify, DialogInterface.BUTTON_POSITIVE);
        // Accepting replaces the notice with a ProgressDialog while the APK downloads.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        // The activity finishes after the install Intent has started, so waiting on isFinishing
        // covers the whole download.
        AppRun.until(activity::isFinishing);
        File apk = new File(MiniUtil.apkCacheDir(activity), "cywbb.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(activity.isFinishing());
        // On this path no answer goes back to the caller; the activity ends instead.
        assertNull(result.status);
    }

    @Test
    public void sameVersionOrCancelAnswersSuccess() throws Exception {
        serveVersion("1", "1.0", "/apk/cywbb.apk");
        // A code equal to the installed one answers OK without any dialog.
        assertEquals(PluginResult.Status.OK, AppRun.await(AppRun.exec(activity, "update", "[]")).status);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        serveVersion("2", "2.0", "/apk/cywbb.apk");
        AppRun.Result result = AppRun.exec(activity, "update", "[]");
        // Declining the new-version dialog also answers OK.
        AppRun.click(awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PluginResult.Status.OK, AppRun.await(result).status);
    }

    @Test
    public void missingOrBrokenVersionFileAnswersError() throws Exception {
        // No version file is served yet, so the 404 answers ERROR.
        assertEquals(PluginResult.Status.ERROR, AppRun.await(AppRun.exec(activity, "update", "[]")).status);

        // A file that is not in the XML form serveVersion writes, and lacks the other keys, also
        // answers ERROR.
        server.write("/update/CywbbVersion.properties", "versionCode=2".getBytes());
        assertEquals(PluginResult.Status.ERROR, AppRun.await(AppRun.exec(activity, "update", "[]")).status);
    }

    @Test
    public void missingApkReportsFailureAndAnswersError() throws Exception {
        serveVersion("2", "2.0", "/apk/missing.apk");
        AppRun.Result result = AppRun.exec(activity, "update", "[]");
        AppRun.click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);

        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The APK path gives a 404, so the progress dialog switches to a failure message and a
        // positive button, and only a click on that button sends ERROR.
        AppRun.until(() -> "更新包下载失败!".equals(shadowOf(progress).getMessage()));
        assertEquals("更新包下载失败!", shadowOf(progress).getMessage());
        assertEquals("确定", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertNull(result.status);
        AppRun.click(progress, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PluginResult.Status.ERROR, AppRun.await(result).status);
    }

    @Test
    public void otherCallersCheckStraightAfterTheDownloadWithTheirOwnParser() throws Exception {
        serveVersion("1", "1.0", "/apk/cywbb.apk");
        final ApkUpdateMgr mgr = new ApkUpdateMgr(activity, 0, false);
        // NewVersionInfo is an inner class of ApkUpdateMgr, so it is created through mgr.new.
        final ApkUpdateMgr.NewVersionInfo own = mgr.new NewVersionInfo();
        own.sNewVersionCode = "3";
        own.sNewVersionName = "3.5";
        own.sNewApkUrl = server.host() + "/apk/cywbb.apk";
        mgr.updateCheck(new ApkUpdateMgr.ApkUpdateEvent() {
            public void onVersionFileDownFinish(boolean bCheckResult) { }
            public void onCheckNoNewVersion() { }
            public void onCheckCancel() { }
            public void onCheckError() { }
            public void onDownloadCancel() { }
            public void onDownloadFailed() { }
            public void onDoActivityFinish() { }
            // The event's own parser replaces the file's content, claiming code 3 and name 3.5
            // although the served file says 1.
            public ApkUpdateMgr.NewVersionInfo onVersionFileParse(String sFile) { return own; }
        }, server.url("/update/"), "CywbbVersion.properties", MiniUtil.apkCacheDir(activity), 2000, 5000, false);

        // The dialog shows the parser's 3.5, so the parsed result, not the served file, decides
        // that there is a newer version.
        assertEquals("检测到新版本 3.5，当前版本 1.0, 是否立即升级?", shadowOf(awaitDialog()).getMessage());
    }
}
