/*
 * Builds AlertDialogs from an optional title, message, custom view, icon and up to three buttons,
 * and sets a dialog's mShowing field by reflection. Every buildAlert overload fills the omitted
 * parts with null or an icon of 0 and forwards, directly or through the ten-argument form, to the
 * last overload. That last overload is the only one that uses AlertDialog.Builder. The dialog is
 * created but not shown, so callers must call show().
 */
package com.bravilor.cordova;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.lang.reflect.Field;

public class DialogUtil {

    public static AlertDialog buildAlert(Context context,
                                         String title,
                                         String message,
                                         String positiveBtnName,
                                         DialogInterface.OnClickListener positiveBtnListener) {
        // Ten arguments ending in an int resolve to the ten-argument overload with iconResId,
        // which then adds a null view.
        return buildAlert(context, title, message, positiveBtnName, null, null, positiveBtnListener, null, null, 0);
    }

    public static AlertDialog buildAlert(Context context,
                                         String title,
                                         String message,
                                         String positiveBtnName,
                                         String negativeBtnName,
                                         DialogInterface.OnClickListener positiveBtnListener,
                                         DialogInterface.OnClickListener negativeBtnListener) {
        return buildAlert(context, title, message, positiveBtnName, negativeBtnName, null, positiveBtnListener, negativeBtnListener, null, 0);
    }

    public static AlertDialog buildAlert(Context context,
                                         String title,
                                         String message,
                                         String positiveBtnName,
                                         String negativeBtnName,
                                         String neutralBtnName,
                                         DialogInterface.OnClickListener positiveBtnListener,
                                         DialogInterface.OnClickListener negativeBtnListener,
                                         DialogInterface.OnClickListener neutralBtnListener) {
        // This overload goes straight to the eleven-argument form with icon 0 and no view.
        return buildAlert(context, title, message, positiveBtnName, negativeBtnName, neutralBtnName, positiveBtnListener, negativeBtnListener, neutralBtnListener, 0, null);
    }


    public static AlertDialog buildAlert(Context context,
                                         String title,
                                         String message,
                                         String positiveBtnName,
                                         DialogInterface.OnClickListener positiveBtnListener,
                                         int iconResId) {
        return buildAlert(context, title, message, positiveBtnName, null, null, positiveBtnListener, null, null, iconResId);
    }

    public static AlertDialog buildAlert(Context context,
                                         String title,
                                         String message,
                                         String positiveBtnName,
                                         String negativeBtnName,
                                         DialogInterface.OnClickListener positiveBtnListener,
                                         DialogInterface.OnClickListener negativeBtnListener,
                                         int iconResId) {
        return buildAlert(context, title, message, positiveBtnName, negativeBtnName, null, positiveBtnListener, negativeBtnListener, null, iconResId);
    }

    public static AlertDialog buildAlert(Context context,
                                         String title,
                                         String message,
                                         String positiveBtnName,
                                         String negativeBtnName,
                                         String neutralBtnName,
                                         DialogInterface.OnClickListener positiveBtnListener,
                                         DialogInterface.OnClickListener negativeBtnListener,
                                         DialogInterface.OnClickListener neutralBtnListener,
                                         int iconResId) {
        return buildAlert(context, title, message, positiveBtnName, negativeBtnName, neutralBtnName, positiveBtnListener, negativeBtnListener, neutralBtnListener, iconResId, null);
    }

    /**
     * This form takes no message, so it passes a null message and the custom view becomes the
     * content.
     */
    public static AlertDialog buildAlert(Context context,
                                         String title,
                                         String positiveBtnName,
                                         String negativeBtnName,
                                         String neutralBtnName,
                                         DialogInterface.OnClickListener positiveBtnListener,
                                         DialogInterface.OnClickListener negativeBtnListener,
                                         DialogInterface.OnClickListener neutralBtnListener,
                                         int iconResId,
                                         View view) {
        return buildAlert(context, title, null, positiveBtnName, negativeBtnName, neutralBtnName, positiveBtnListener, negativeBtnListener, neutralBtnListener, iconResId, view);
    }

    /**
     * Each part is set only when it is given. A null button name leaves that button out even if
     * its listener is non-null, while a null listener still gives a button that closes the dialog
     * when clicked. An icon id of 0 or less means no icon.
     */
    public static AlertDialog buildAlert(Context context,
                                         String title,
                                         String message,
                                         String positiveBtnName,
                                         String negativeBtnName,
                                         String neutralBtnName,
                                         DialogInterface.OnClickListener positiveBtnListener,
                                         DialogInterface.OnClickListener negativeBtnListener,
                                         DialogInterface.OnClickListener neutralBtnListener,
                                         int resId,
                                         View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(resId > 0) builder.setIcon(resId);
        if(title != null) builder.setTitle(title);
        if(message != null) builder.setMessage(message);
        if(view != null) builder.setView(view);
        if(positiveBtnName != null) builder.setPositiveButton(positiveBtnName, positiveBtnListener);
        if(negativeBtnName != null) builder.setNegativeButton(negativeBtnName, negativeBtnListener);
        if(neutralBtnName != null) builder.setNeutralButton(neutralBtnName, neutralBtnListener);

        return builder.create();
    }

    /**
     * Writes enable into a field named mShowing found by reflection. It looks first in the
     * superclass of the runtime class and then in the class itself, because getDeclaredField
     * searches only the class it is called on. If neither has the field, or the write fails, the
     * dialog is left unchanged and only a stack trace is printed.
     */
    public static void dismissEnable(DialogInterface dlogInterface, boolean enable) {
        Field field = null;
        try {
            field = dlogInterface.getClass().getSuperclass().getDeclaredField("mShowing" );
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        if(field == null) {
            try {
                field = dlogInterface.getClass().getDeclaredField("mShowing");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        if(field != null) {
            // getDeclaredField can return a non-public field, which setBoolean would reject with
            // IllegalAccessException unless access checks are turned off first.
            field.setAccessible( true );
            //   通过mShowing变量控制对话框能否被关闭
            try {
                field.setBoolean(dlogInterface , enable);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
