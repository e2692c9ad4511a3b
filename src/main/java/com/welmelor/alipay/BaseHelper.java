/*
 * Thin static wrappers over Android's ProgressDialog, AlertDialog and Log for the payment screens.
 * They keep no state, and each dialog is shown at once.
 */
package com.welmelor.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

/**
 * Dialog, progress and log helpers of the Alipay payment screens.
 */
public class BaseHelper
{
    public static ProgressDialog showProgress(Context context, CharSequence title,
            CharSequence message, boolean indeterminate, boolean cancelable)
    {
        // The returned dialog is already showing, and the caller must dismiss it.
        return ProgressDialog.show(context, title, message, indeterminate, cancelable);
    }

    public static void log(String tag, String info)
    {
        Log.d(tag, info);
    }

    public static void showDialog(Activity context, String title, String text, int iconRes)
    {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setIcon(iconRes)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
