/*
 * Robolectric tests of the cywbbex plugin's actions as AppRun.exec calls them. They cover showing
 * and cancelling toasts, the answer to an unknown action, and exitApp, which runs in a child JVM
 * because it ends the process.
 */
package com.bravilor.cordova;

import android.widget.Toast;

import com.bravilor.cordova.cywbb.MainActivity;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CywbbexTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppRun.start();
    }

    @Test
    public void toastShowsReplacesAndCancels() throws Exception {
        // Arguments are [0, text, length]; a last argument of 1 gives LENGTH_LONG, as the duration
        // check below shows.
        assertEquals(PluginResult.Status.OK, AppRun.exec(activity, "Toast", "[0,\"hello\",0]").status);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        Toast first = ShadowToast.getLatestToast();

        AppRun.exec(activity, "Toast", "[0,\"world\",1]");
        Toast second = ShadowToast.getLatestToast();
        assertEquals("world", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, second.getDuration());

        // A first argument of 1 cancels the latest toast only; the replaced first toast is left
        // uncancelled.
        assertEquals(PluginResult.Status.OK, AppRun.exec(activity, "Toast", "[1]").status);
        assertTrue(shadowOf(second).isCancelled());
        assertFalse(shadowOf(first).isCancelled());
    }

    @Test
    public void toastCancelBeforeAnyToastAnswersSuccess() throws Exception {
        // Cancelling with nothing shown still answers OK and shows no toast.
        assertEquals(PluginResult.Status.OK, AppRun.exec(activity, "Toast", "[1]").status);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals(PluginResult.Status.INVALID_ACTION, AppRun.exec(activity, "nothing", "[]").status);
    }

    @Test
    public void exitAppFinishesTheActivityAndEndsWithStatusZero() throws Exception {
        // Only the activity started by AppRun is finishing; the other one, never registered, is
        // not.
        assertEquals(Arrays.asList("0", "finishing true false"), ChildApp.run("pluginExit"));
    }
}
