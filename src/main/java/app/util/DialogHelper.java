/*
 * Shows Android alert dialogs and a progress dialog. showError, showAlert and showAlertWithFinish
 * all go through showDialog with icon id -1. showDialog builds a non-cancelable AlertDialog with
 * one "Ok" button. That button cancels the dialog, clears the NFC service's read-interval flag for
 * message type 1, and finishes the activity when asked. showProgressDialog configures, shows and
 * returns a non-cancelable ProgressDialog.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.android.nfcservice.NfcService;
import com.obrolio.R;

public abstract class DialogHelper {

    /**
     * Sentinel for "no explicit icon"; showDialog then shows the error icon rather than none. The
     * wrappers pass -1, so they show the error icon while this field keeps its initial value.
     */
    public static int noIconResId = -1;

    private static int errorIconResId = R.drawable.indicator_input_error;

    public static void showError(final Context context, String message, int messageType) {
        showAlert(context, message, null, messageType);
    }

    public static void showDialog(final Context context, String message, int iconResId, String titleText, final boolean finish, final int messageType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Type 1 sets NfcService.readIntervalMessageShown back to false when Ok is
                        // pressed; other types leave it unchanged.
                        if (messageType == 1) {
                            NfcService.readIntervalMessageShown = false;
                        }
                        // finish requires the context to be an Activity, otherwise the cast throws
                        // ClassCastException.
                        if (finish) {
                            ((Activity) context).finish();
                        }
                    }
                });

        if (titleText != null) {
            builder.setTitle(titleText);
        }

        if (iconResId != noIconResId) {
            Drawable icon = context.getResources().getDrawable(iconResId);
            if (icon != null) {
                builder.setIcon(icon);
            }
        } else {
            builder.setIcon(context.getResources().getDrawable(errorIconResId));
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showAlert(final Context context, String message, String titleText, final int messageType) {
        showDialog(context, message, -1, titleText, false, messageType);
    }

    public static void showAlertWithFinish(final Context context, String message, String titleText, final boolean finish) {
        showDialog(context, message, -1, titleText, finish, 0);
    }

    public static ProgressDialog showProgressDialog(Context context, String message, int style, boolean indeterminate, int progress, int max) {

        try {
            ProgressDialog dialog = new ProgressDialog(context);

            // Turns literal backslash-n sequences into real line breaks, e.g. "Line1\\nLine2"
            // shows on two lines. A null message throws inside the outer try, and null is
            // returned.
            dialog.setMessage(message.replace("\\n", "\n"));

            dialog.setIndeterminate(indeterminate);
            dialog.setProgressStyle(style);
            dialog.setMax(max);
            dialog.setProgress(progress);
            dialog.setCancelable(false);
            // A failure in show() alone is printed and the dialog is still returned; a failure
            // while building it returns null.
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return dialog;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
}
