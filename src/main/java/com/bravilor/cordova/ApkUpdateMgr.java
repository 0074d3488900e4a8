/*
 * Checks a downloaded or already saved version file against the installed app's version code and,
 * once the user confirms, downloads the new APK and starts its installation. updateCheck queues
 * the version file on a reused HttpFileTranser, whose results reach GetVersionHandler. On success,
 * processVersionFile parses the file, using the listener's parser first and the built-in XML
 * parser second, and shows a confirm dialog when the version is newer. Confirming runs
 * goUpdateDown, which points the same downloader at ApkDownHandler behind a progress dialog; a
 * finished download leads to goInstallNewApk. Every file path is sSavePath with a name appended
 * directly, so sSavePath must end with a separator.
 */
package com.bravilor.cordova;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class ApkUpdateMgr {

    private Context mContext;
    private int mDownDialogIcon;
    private ApkUpdateEvent mApkUpdateEvent;
    private HttpFileTranser mFileDownloader;
    private ProgressDialog mDownloadDialog;
    private Dialog mNotifyDialog;

    private String sVerFileUrl;
    private String sVerFileName;
    private String sApkUrl;
    private String sSavePath;
    /**
     * When true, a version-file download only reports onVersionFileDownFinish: the file is not
     * parsed, and a failure does not fire onCheckError.
     */
    private boolean mDownCheckOnly;

    private boolean mHideStatusBar;

    /**
     * Callbacks run on the thread whose Looper the handlers were created on. onVersionFileParse
     * may return null to fall back to DefaultVersionFileParse on the same path.
     */
    public interface ApkUpdateEvent {
        void onVersionFileDownFinish(boolean bCheckResult);
        void onCheckNoNewVersion();
        void onCheckCancel();
        void onCheckError();
        void onDownloadCancel();
        void onDownloadFailed();
        void onDoActivityFinish();

        NewVersionInfo onVersionFileParse(String sFile);
    }

    /**
     * This is a non-static inner class, so code outside ApkUpdateMgr must create it through an
     * instance, as mgr.new NewVersionInfo(). A field left null means the file had no such entry.
     */
    public class NewVersionInfo {
        public String sNewVersionCode;
        public String sNewVersionName;
        public String sNewApkUrl;
    }

    /**
     * Only stores settings; no check starts until updateCheck or updateCheckByFile is called.
     */
    public ApkUpdateMgr(Context con, int nDialogIcon, boolean bHideStatusBar) {
        mContext = con;
        mDownDialogIcon = nDialogIcon;
        mDownCheckOnly = false;
        mApkUpdateEvent = null;
        mHideStatusBar = bHideStatusBar;
    }

    /**
     * Must be called on a thread with a Looper, because GetVersionHandler is built with the
     * no-argument Handler constructor, which binds to the calling thread's Looper.
     */
    public void updateCheck(ApkUpdateEvent ua,
                            String sDownloadFileUrl,
                            String sDownloadFileName,
                            String sSavePath,
                            int nConnectTimeout,
                            int nReadTimeout,
                            boolean bCheckNoDown) {
        mApkUpdateEvent = ua;
        sVerFileUrl  = sDownloadFileUrl;
        sVerFileName = sDownloadFileName;
        this.sSavePath = sSavePath;
        mDownCheckOnly = bCheckNoDown;

        // Removes the earlier copy at the path the download writes to. With sSavePath
        // "/sdcard/up/" and name "ver.xml" the path is "/sdcard/up/ver.xml"; without the trailing
        // slash it would be "/sdcard/upver.xml".
        MiniUtil.fileDelete(this.sSavePath + sVerFileName);

        // The downloader is created once and reused. Only its handler is swapped, so the later APK
        // download reports to ApkDownHandler instead.
        if(mFileDownloader == null) {
            mFileDownloader = new HttpFileTranser(new GetVersionHandler());
        } else {
            mFileDownloader.setHandler(new GetVersionHandler());
        }
        mFileDownloader.setConnectTimeout(nConnectTimeout);
        mFileDownloader.setReadTimeout(nReadTimeout);

        mFileDownloader.clearFileList();

        mFileDownloader.addFileDownRecord(sVerFileUrl, sVerFileName, this.sSavePath + sVerFileName, "");
        mFileDownloader.startFileTrans();
    }

    /**
     * Parses a version file already at sSavePath plus sDownloadFileName, with no download. With
     * bWhenHasNew true, processVersionFile shows no dialog and fires no event in any branch.
     */
    public void updateCheckByFile(ApkUpdateEvent ua,
                                  String sDownloadFileName,
                                  String sSavePath,
                                  boolean bWhenHasNew) {

        mApkUpdateEvent = ua;
        sVerFileName = sDownloadFileName;
        this.sSavePath = sSavePath;

        processVersionFile(bWhenHasNew);
    }

    private void goUpdateDown() {
        if(mFileDownloader == null) {
            mFileDownloader = new HttpFileTranser(new ApkDownHandler());
        } else {
            mFileDownloader.setHandler(new ApkDownHandler());
        }

        // These timeouts are fixed here and do not depend on the values given to updateCheck.
        mFileDownloader.setConnectTimeout(5000);
        mFileDownloader.setReadTimeout(0);

        // The downloader is reset before the APK record is queued, so the version-file record from
        // updateCheck is not transferred again.
        mFileDownloader.cancelFileTrans();
        mFileDownloader.clearFileList();

        mFileDownloader.addFileDownRecord("http://" + MiniUtil.filePathExtract(sApkUrl) + "/",
                MiniUtil.fileNameExtract(sApkUrl),
                this.sSavePath + MiniUtil.fileNameExtract(sApkUrl),
                "");

        // The dialog is shown before the transfer starts, because ApkDownHandler drops every
        // message while mDownloadDialog is null.
        showApkDownDialog();
        mFileDownloader.startFileTrans();
    }

    /**
     * Reuses an existing dialog object and resets its title, message, range 0..100 and progress on
     * each call. It is not cancelable, so its single button is the only way to close it.
     */
    @SuppressLint("NewApi")
    private void showApkDownDialog() {
        if(mDownloadDialog == null) {
            mDownloadDialog = new ProgressDialog(mContext);
        }

        mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        if(mDownDialogIcon != 0) mDownloadDialog.setIcon(mDownDialogIcon);
        mDownloadDialog.setTitle("软件版本更新");
        mDownloadDialog.setMessage("正在连接更新服务...");
        mDownloadDialog.setIndeterminate(false);
        mDownloadDialog.setMax(100);
        mDownloadDialog.setProgress(0);
        mDownloadDialog.setCancelable(false);

        // One button serves two cases. Its label stays "取消" while downloading and ApkDownHandler
        // changes it to "确定" on failure, so comparing the label decides between onDownloadCancel
        // and onDownloadFailed.
        mDownloadDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mFileDownloader != null) {
                    mFileDownloader.cancelFileTrans();

                    if (dialog != null) dialog.dismiss();

                    Button btnTmp = mDownloadDialog.getButton(ProgressDialog.BUTTON_POSITIVE);
                    if(mApkUpdateEvent != null) {
                        if(btnTmp != null && btnTmp.getText().equals("取消")) {
                            mApkUpdateEvent.onDownloadCancel();
                        } else {
                            mApkUpdateEvent.onDownloadFailed();
                        }
                    }

                    // Nulling the field makes ApkDownHandler ignore any later messages, and the
                    // next showApkDownDialog builds a fresh dialog.
                    mDownloadDialog = null;
                    System.gc();
                } else {
                    if (dialog != null) dialog.dismiss();
                }
            }
        });
        mDownloadDialog.show();

		// The literal flag value 8 is applied only when hiding was requested and the API level
		// provides setSystemUiVisibility, which is Honeycomb or later.
		if(mHideStatusBar && Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB) {
            int uiFlags = 8;
            mDownloadDialog.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

    /**
     * Dismisses the progress dialog, runs chmod 666 on the APK and waits for it, then starts an
     * ACTION_VIEW intent for the file with the package-archive MIME type. A chmod failure is only
     * logged and installation is still attempted. onDoActivityFinish fires as soon as
     * startActivity returns.
     */
    private void goInstallNewApk() {
        if(mDownloadDialog != null) mDownloadDialog.dismiss();
        mDownloadDialog = null;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Log.d("BUGTEST", "install:" + sSavePath + MiniUtil.fileNameExtract(sApkUrl));
        try {
            //设置安装包的访问权限
            Runtime.getRuntime().exec("chmod 666 " + sSavePath + MiniUtil.fileNameExtract(sApkUrl)).waitFor();
        } catch (IOException e) {
            Log.i("BUGTEST", "chomod file IO failed(" + sSavePath + MiniUtil.fileNameExtract(sApkUrl) + ").");
        } catch (InterruptedException e) {
            Log.i("BUGTEST", "chomod file wait failed(" + sSavePath + MiniUtil.fileNameExtract(sApkUrl) + ").");
        }
        // new File(sSavePath, name) points at the same file as the string concatenation used above
        // only when sSavePath ends with a separator.
        intent.setDataAndType(Uri.fromFile(new File(sSavePath, MiniUtil.fileNameExtract(sApkUrl))), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
        if(mApkUpdateEvent != null) mApkUpdateEvent.onDoActivityFinish();
    }

    /**
     * Reads the Java XML properties format through loadFromXML and copies the versionCode,
     * versionName and apkUrl entries; a missing key leaves its field null. A missing file or
     * malformed XML, which loadFromXML reports as an IOException, returns null.
     */
    private NewVersionInfo DefaultVersionFileParse(String sFile) {
        NewVersionInfo vi = new NewVersionInfo();

        Properties properties = new Properties();
        try {
            FileInputStream s = new FileInputStream(sFile);
            try {
                properties.loadFromXML(s);
            } finally {
                s.close();
            }

            if(properties.containsKey("versionCode")) {
                vi.sNewVersionCode = properties.getProperty("versionCode");
            }
            if(properties.containsKey("versionName")) {
                vi.sNewVersionName = properties.getProperty("versionName");
            }
            if(properties.containsKey("apkUrl")) {
                vi.sNewApkUrl = properties.getProperty("apkUrl");
            }
        } catch (FileNotFoundException e) {
            vi = null;
        } catch (IOException e) {
            vi = null;
        }

        return vi;
    }

    /**
     * Returns true only when the parsed versionCode is greater than the installed one. With
     * bWhenHasNewApk true it only answers that question; with false it also reports through a
     * dialog or an event. For example, file code 12 against installed 11 shows the confirm dialog,
     * while 11 against 11 fires onCheckNoNewVersion and returns false.
     */
    @SuppressLint("NewApi")
    private boolean processVersionFile(boolean bWhenHasNewApk) {

        NewVersionInfo vi = null;

        // The listener's parser gets the first chance. A null result, or no listener at all, falls
        // through to the built-in XML parser.
        if(mApkUpdateEvent != null) {
            vi = mApkUpdateEvent.onVersionFileParse(this.sSavePath + sVerFileName);
        }
        if(vi == null) {
            vi = DefaultVersionFileParse(this.sSavePath + sVerFileName);
        }

        if(vi == null) {
            if(mApkUpdateEvent != null && !bWhenHasNewApk) mApkUpdateEvent.onCheckError();
            return false;
        }

        // sApkUrl is stored before the comparison so that goUpdateDown, which runs later from the
        // dialog, can use it. versionCode must be present and decimal, because Integer.valueOf
        // throws on null or on other text.
        sApkUrl = vi.sNewApkUrl;
        if(Integer.valueOf(vi.sNewVersionCode).intValue() > MiniUtil.apkVersionCode(mContext)) {
            if(bWhenHasNewApk) {
                return true;
            }

            // The dialog cannot be dismissed without pressing a button: confirming runs
            // goUpdateDown, and cancelling reports onCheckCancel.
            mNotifyDialog = DialogUtil.buildAlert(mContext,
                    "新版本通知",
                    "检测到新版本 " + vi.sNewVersionName + "，当前版本 " + MiniUtil.apkVersionName(mContext) + ", 是否立即升级?",
                    "确定",
                    "取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goUpdateDown();
                            mNotifyDialog = null;
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(mApkUpdateEvent != null) mApkUpdateEvent.onCheckCancel();
                            mNotifyDialog = null;
                        }
                    });

            mNotifyDialog.setCancelable(false);
            mNotifyDialog.show();
        } else {
            if(bWhenHasNewApk) {
                return false;
            }

            if(mApkUpdateEvent != null) mApkUpdateEvent.onCheckNoNewVersion();
            return false;
        }

        return true;
    }

    // 消息码: 1 开始下载, 2 进度更新, 3 下载完成, 4 下载失败
    private class GetVersionHandler extends Handler {
        /**
         * Messages other than success and failure are ignored. On success the listener receives
         * onVersionFileDownFinish(true) before processVersionFile reads the saved file.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpFileTranser.FileTransMessage.MSG_TRANS_SUCEESS:
                    if(mApkUpdateEvent != null) {
                        mApkUpdateEvent.onVersionFileDownFinish(true);
                    }
                    if(!mDownCheckOnly) processVersionFile(false);
                    break;
                case HttpFileTranser.FileTransMessage.MSG_TRANS_FAILED:
                    if(mApkUpdateEvent != null) {
                        mApkUpdateEvent.onVersionFileDownFinish(false);
                    }
                    if(mDownCheckOnly) return;
                    if(mApkUpdateEvent != null) mApkUpdateEvent.onCheckError();
                    break;
            }
        }
    }

    private class ApkDownHandler extends Handler {
        public void handleMessage(Message msg) {
            // After a cancel, or after goInstallNewApk, the dialog field is null and any remaining
            // downloader messages are dropped.
            if(mDownloadDialog == null) return;

            switch(msg.what) {
                case HttpFileTranser.FileTransMessage.MSG_TRANS_FILE_CHANGE:
                    mDownloadDialog.setMessage("正在下载更新包...");
                    break;
                case HttpFileTranser.FileTransMessage.MSG_TRANS_SUCEESS:
                    // Progress is set one last time before installation replaces the dialog.
                    mDownloadDialog.setProgress((int)mFileDownloader.getCurrentFilePos());
                    goInstallNewApk();
                    break;
                case HttpFileTranser.FileTransMessage.MSG_TRANS_FILE_POS_CHANGE:
                    mDownloadDialog.setProgress((int)mFileDownloader.getCurrentFilePos());
                    break;
                // A failure keeps the dialog open and only changes its message and its button
                // label to "确定". The user's next click then fires onDownloadFailed through the
                // label check in showApkDownDialog.
                case HttpFileTranser.FileTransMessage.MSG_TRANS_FAILED:
                    Button btnTmp;

                    mDownloadDialog.setProgress((int)mFileDownloader.getCurrentFilePos());

                    btnTmp = mDownloadDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if(btnTmp != null) {
                        btnTmp.setText("确定");
                    }

                    mDownloadDialog.setMessage("更新包下载失败!");
                    break;
                default:
                    break;
            }
        }
    }
}
