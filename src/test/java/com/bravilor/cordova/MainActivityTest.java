/*
 * Starting MainActivity through AppRun must make ApplicationEx the app's Application, load the
 * launch page from the asset folder, register the cywbbex plugin and show the WebView.
 */
package com.bravilor.cordova;

import android.webkit.WebView;

import com.bravilor.cordova.cywbb.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheAppWithItsLaunchPageAndPlugin() throws Exception {
        MainActivity activity = AppRun.start();

        assertNotNull(ApplicationEx.getInstance());
        // getInstance must be the very Application object the activity was given, not a separate
        // instance.
        assertSame(ApplicationEx.getInstance(), activity.getApplication());
        WebView webView = (WebView) AppRun.appView(activity).getView();
        assertEquals("file:///android_asset/www/index.html", webView.getUrl());
        assertTrue(AppRun.appView(activity).getPluginManager().getPlugin("cywbbex") instanceof cywbbex);
        assertTrue(webView.isShown());
    }
}
