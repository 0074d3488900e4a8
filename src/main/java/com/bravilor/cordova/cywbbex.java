/*
 * Cordova plugin that handles three JavaScript actions: showing or cancelling a toast, closing the
 * app, and checking for an APK update. Toast work is posted to the UI thread and shares the toast
 * field. The update check runs in two stages through one ApkUpdateMgr. First updateCheckBy fetches
 * the version properties file, and its download-finished callback then hands the same manager to
 * updateCheckByFile. Both stages answer through the same CallbackContext.
 */
package com.bravilor.cordova;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class cywbbex extends CordovaPlugin {
    /**
     * Holds the last toast created; it is only touched inside UI-thread runnables, so cancel
     * affects just the most recent one.
     */
    private Toast toast = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only the update branch sets this to true; Toast and unknown actions return false.
        boolean exflag = false;
        Activity activity = this.cordova.getActivity();
        if (action.equals("Toast")) {
            // Arguments are positional: a non-zero index 0 means cancel; otherwise index 1 is the
            // text and index 2 the duration. A missing entry makes getInt or getString throw
            // JSONException out of execute.
            int isCancel = args.getInt(0);
            if (isCancel != 0) {
                this.cancelToast();
            } else {
                String message = args.getString(1);
                // Passed straight to Toast.makeText, whose standard values are Toast.LENGTH_SHORT
                // (0) and Toast.LENGTH_LONG (1).
                int duration = args.getInt(2);
                this.showToast(message, duration);

            }
            // Success is sent at once, before the posted runnable has shown or cancelled anything.
            callbackContext.success("");
        } else if (action.equals("exitApp")) {
            if (activity != null) {
                activity.finish();
            }
            // Ends the process, so this branch never reaches the return below.
            System.exit(0);
        }

        if (action.equals("update")) {
            // The JavaScript result arrives later, through the manager callbacks, rather than from
            // this call.
            this.updateCheckBy(activity, callbackContext);
            exflag = true;
        }

        return exflag;
    }

    private void showToast(final String message, final int duration) {
        final Activity activity = this.cordova.getActivity();
        // With no activity attached, the request is dropped without a callback.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replaces the reference without cancelling any toast already on screen.
                    toast = Toast.makeText(activity, message, duration);
                    toast.show();
                }
            });
        }
    }

    private void cancelToast() {
        final Activity activity = this.cordova.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toast != null) {
                        toast.cancel();
                    }
                }
            });
        }

    }

    /**
     * Takes the base URL from the Cordova preference UpdateUrl, falling back to a built-in
     * default. The version file is named CywbbVersion.properties and kept in the APK cache
     * directory.
     */
    public void updateCheckBy(final Context ctx, final CallbackContext callbackContext) {
        final ApkUpdateMgr apkUpdateMgr = new ApkUpdateMgr(ctx, 0, true);
        // downloads the version file first; the actual check runs once it has arrived
        apkUpdateMgr.updateCheck(
                new ApkUpdateMgr.ApkUpdateEvent() {
                    @Override
                    public void onCheckError() {
                        // In both stages, check errors and failed downloads map to error(""),
                        // while cancels and no-new-version map to success("").
                        callbackContext.error("");
                    }

                    @Override
                    public void onCheckCancel() {
                        callbackContext.success("");
                    }

                    @Override
                    public void onCheckNoNewVersion() {
                        callbackContext.success("");
                    }

                    @Override
                    public void onDownloadCancel() {
                        callbackContext.success("");
                    }

                    @Override
                    public void onDownloadFailed() {
                        callbackContext.error("");
                    }

                    @Override
                    public void onDoActivityFinish() {

                    }

                    @Override
                    public ApkUpdateMgr.NewVersionInfo onVersionFileParse(String sFile) {
                        return null;
                    }

                    @Override
                    public void onVersionFileDownFinish(boolean isSuccess) {
                        // Runs whatever isSuccess is, so the file check also follows a failed
                        // download.
                        updateCheckByFile(ctx, apkUpdateMgr, callbackContext);
                    }
                }
                , preferences.getString("UpdateUrl", "http://appsvc.example/cywbb/update/")
                , "CywbbVersion.properties"
                , MiniUtil.apkCacheDir(ctx)
                , 2000
                , 5000
                , true);
    }

    public void updateCheckByFile(final Context ctx, final ApkUpdateMgr apkUpdateMgr, final CallbackContext callbackContext) {
        // Runs the second stage on the UI thread. It reuses the stage-one manager, file name and
        // cache directory, so it reads the file stage one fetched.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                apkUpdateMgr.updateCheckByFile(
                        new ApkUpdateMgr.ApkUpdateEvent() {
                            @Override
                            public void onCheckError() {
                                callbackContext.error("");
                            }

                            @Override
                            public void onCheckCancel() {
                                callbackContext.success("");
                            }

                            @Override
                            public void onCheckNoNewVersion() {
                                callbackContext.success("");
                            }

                            @Override
                            public void onDownloadCancel() {
                                callbackContext.success("");
                            }

                            @Override
                            public void onDownloadFailed() {
                                callbackContext.error("");
                            }

                            @Override
                            public void onDoActivityFinish() {
                                // Closes every tracked activity, then the one passed in; the cast
                                // holds because execute passes the Cordova activity as ctx.
                                ApplicationEx.finishActivityAll();
                                ((Activity) ctx).finish();
                            }

                            @Override
                            public ApkUpdateMgr.NewVersionInfo onVersionFileParse(String sFile) {
                                return null;
                            }

                            @Override
                            public void onVersionFileDownFinish(boolean isSuccess) {

                            }
                        }
                        , "CywbbVersion.properties"
                        , MiniUtil.apkCacheDir(ctx)
                        , false);
            }
        });

    }
}
