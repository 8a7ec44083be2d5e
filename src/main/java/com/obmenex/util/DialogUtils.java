/*
 * Builds and shows standard AlertDialogs. A private factory sets the message and an optional
 * title, and the public helpers add one or two buttons, then either show the dialog at once or
 * return the builder to the caller. The resource-id variant looks up its texts through the context
 * and then hands off to the CharSequence version.
 */
package com.obmenex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog 辅助类
 * 
 */
public class DialogUtils {
    /**
     * A null title leaves the title unset, so the dialog shows only the message; the message is
     * always applied.
     */
    private static AlertDialog.Builder createBuilder(Context context, CharSequence title, CharSequence message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        if (title != null) {
            builder.setTitle(title);
        }
        return builder;
    }


    public static void showDialog(Activity activity, CharSequence title, CharSequence message, CharSequence positiveText,
                                  DialogInterface.OnClickListener listener) {
        // Returns without showing anything when the activity is null or already finishing, so no
        // dialog is attached to a screen that is going away.
        if ( activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = createBuilder(activity, title, message);
        builder.setPositiveButton(positiveText, listener);
        builder.create().show();
    }

    @SuppressWarnings("deprecation")
    public static void showResDialog(Context context, int title, int message, int positiveText ,
                    final DialogInterface.OnClickListener positiveListener,
                    int negativeText, final DialogInterface.OnClickListener negativeListener, String msg) {
        // The message is the looked-up message text, a colon and msg joined as a string, e.g.
        // "Failed" and "timeout" give "Failed:timeout"; the title and button texts are looked up
        // as resources.
        showTwoButtonDialog(context, context.getText(title), context.getText(message)+":"+msg, context.getText(positiveText), positiveListener,  context.getText(negativeText), negativeListener);
    }


    public static void showTwoButtonDialog(Context context, CharSequence title, CharSequence message, CharSequence positiveText ,
                                           final DialogInterface.OnClickListener positiveListener,
                                           CharSequence negativeText, final DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = createBuilder(context, title, message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        builder.create().show();
    }

    /**
     * Returns the configured builder unshown, so the caller can adjust it before calling create
     * and show.
     */
    public static AlertDialog.Builder buildTwoButtonDialog(Context context, CharSequence title, CharSequence message, CharSequence positiveText ,
                                                           final DialogInterface.OnClickListener positiveListener,
                                                           CharSequence negativeText, final DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = createBuilder(context, title, message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        return builder;
    }
}
