/*
 * Robolectric tests of DialogUtil's AlertDialog builders and its dismissEnable switch. They cover
 * the message form with three buttons and an icon, the form that shows a custom view, and keeping
 * a dialog open after a button click. One shared listener records each clicked button's code in
 * clicks, which the tests then check.
 */
package com.bravilor.cordova;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.bravilor.cordova.cywbb.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {
    private Activity activity;
    private final List<Integer> clicks = new ArrayList<>();
    private final DialogInterface.OnClickListener listener = (dialog, which) -> clicks.add(which);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void buildsTitleMessageButtonsAndIcon() {
        // Argument order is context, title, message, the positive, negative and neutral texts,
        // their three listeners, then the icon resource.
        AlertDialog dialog = DialogUtil.buildAlert(activity, "标题", "内容", "是", "否", "稍后",
                listener, listener, listener, R.drawable.icon);
        dialog.show();

        assertEquals("标题", shadowOf(dialog).getTitle());
        assertEquals("内容", shadowOf(dialog).getMessage());
        assertEquals(R.drawable.icon, shadowOf(dialog).getIconId());
        assertEquals("是", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("否", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("稍后", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // Only the neutral button was clicked, so clicks must hold just its code.
        AppRun.click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList(DialogInterface.BUTTON_NEUTRAL), clicks);
    }

    @Test
    public void viewFormShowsTheView() {
        TextView view = new TextView(activity);
        // In the view form the second string is the positive text, the negative and neutral texts
        // and listeners are null, the icon is 0 (getIconId stays 0), and the view comes last.
        AlertDialog dialog = DialogUtil.buildAlert(activity, "标题", "是", null, null, listener, null, null, 0, view);
        dialog.show();

        assertSame(view, shadowOf(dialog).getView());
        assertEquals("标题", shadowOf(dialog).getTitle());
        assertEquals(0, shadowOf(dialog).getIconId());
    }

    @Test
    public void dismissEnableKeepsTheDialogOpenUntilEnabledAgain() {
        AlertDialog dialog = DialogUtil.buildAlert(activity, "标题", "内容", "是", listener);
        dialog.show();

        // With dismissing disabled, the click still reaches the listener but the dialog's window
        // stays attached.
        DialogUtil.dismissEnable(dialog, false);
        AppRun.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, clicks.size());
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());

        // Once enabled again, the same click both calls the listener and dismisses the dialog.
        DialogUtil.dismissEnable(dialog, true);
        AppRun.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, clicks.size());
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
        assertFalse(dialog.isShowing());
    }
}
