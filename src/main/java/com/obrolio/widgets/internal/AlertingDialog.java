package com.obrolio.widgets.internal;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.actionmodel.Action2;
import app.actions.ActionRunner;
import app.util2.DialogManager;

/**
 * The dialog that follows an email send (gn:act_sendEmail): one line per recipient
 * item with its state (0 sent, 1 failed, 2 sending). Closing it runs the
 * gn:event_afterAlertingDialogClosed actions handed in with setCallBackAction.
 */
public class AlertingDialog {

    public static final int SENT = 0;
    public static final int FAILED = 1;
    public static final int SENDING = 2;

    private static AlertingDialog instance;

    private AlertDialog dialog;
    private String successMessage = "";
    private String failMessage = "";
    private String[] items = new String[0];
    private ActionRunner callbackRunner;
    private View callbackView;
    private String callbackActions;

    public static AlertingDialog getInstance() {
        if (instance == null) {
            instance = new AlertingDialog();
        }
        return instance;
    }

    public void show() {
        items = new String[0];
        callbackActions = null;
        dialog = DialogManager.INSTANCE.showDialogWithButton(DialogManager.DialogType.INFORMATION, null, "", null,
                (d, which) -> onClosed(), null);
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    /** Shows {@code to} with its state as line {@code index} of {@code count}. */
    public void setEmailItem(String to, int state, int index, int count) {
        if (items.length != count) {
            String[] resized = new String[count];
            System.arraycopy(items, 0, resized, 0, Math.min(items.length, count));
            items = resized;
        }
        String stateText = state == SENT ? successMessage : state == FAILED ? failMessage : "...";
        items[index] = to + ": " + stateText;
        if (dialog != null) {
            StringBuilder message = new StringBuilder();
            for (String item : items) {
                if (item != null) {
                    message.append(message.length() > 0 ? "\n" : "").append(item);
                }
            }
            dialog.setMessage(message.toString());
        }
    }

    public void setCallBackAction(ActionRunner runner, View view, String actions) {
        this.callbackRunner = runner;
        this.callbackView = view;
        this.callbackActions = actions;
    }

    private void onClosed() {
        dialog = null;
        if (callbackRunner != null && callbackActions != null) {
            callbackRunner.resolveAction(new Action2("gn:event_afterAlertingDialogClosed", callbackActions), callbackView);
        }
    }
}
