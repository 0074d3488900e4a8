package com.bravilor.cordova;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.bravilor.cordova.cywbb.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the app as Android does and reaches its plugin as Cordova's bridge does. */
public class AppRun {

    /** Starts MainActivity and plays the WebView's page events, which Robolectric's WebView never reports. */
    public static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        WebView webView = (WebView) appView(activity).getView();
        String url = webView.getUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static CordovaWebView appView(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    public static cywbbex plugin(CordovaActivity activity) throws Exception {
        return (cywbbex) appView(activity).getPluginManager().getPlugin("cywbbex");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks a dialog button and runs the click's queued work. */
    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Result await(Result result) throws InterruptedException {
        until(() -> result.status != null);
        return result;
    }

    /** A CallbackContext that records the plugin's answer; as Cordova's, it takes the first answer only. */
    public static class Result extends CallbackContext {
        public volatile PluginResult.Status status;
        public Object message;

        public Result() { super("test", null); }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            if (status != null) return;
            message = pluginResult.getMessage();
            status = PluginResult.Status.values()[pluginResult.getStatus()];
        }
    }

    /** Calls the plugin as Cordova's PluginManager.exec does: an action it doesn't take answers INVALID_ACTION. */
    public static Result exec(CordovaActivity activity, String action, String args) throws Exception {
        Result result = new Result();
        if (!plugin(activity).execute(action, new JSONArray(args), result)) {
            result.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return result;
    }
}
