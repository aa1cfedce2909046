/*
 * A plain dialog that, when closed with Back, copies text from widgets in its own content into
 * widgets found from the caller view. setContentView(View) records the content root, and
 * setCallbackWidgetPairIds supplies the caller and a list of "dialogId,callerId" pairs. Only a
 * Back press copies; other ways of dismissing copy nothing.
 */
package com.obrolio.widgets.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util2.ViewUtils2;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.widgets.GnEditText;

import java.util.ArrayList;

/**
 * Dialog widget
 */

public class GnDialog extends Dialog {

    /**
     * Set by a cast in each constructor, so the Context must be a LayoutActivity.
     */
    LayoutActivity context;
    /**
     * Recorded only by the setContentView(View) overload; onBackPressed casts it to ViewGroup.
     */
    View contentView;
    /**
     * Holds widgets to fill in
     */
    ArrayList<String> widgetIds = new ArrayList<String>();
    /**
     * View that called the dialog
     */
    private View callerView;

    public GnDialog(Context context) {
        super(context);
        this.context = (LayoutActivity) context;
    }

    protected GnDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = (LayoutActivity) context;
    }

    public GnDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = (LayoutActivity) context;
    }

    @Override
    public void onBackPressed() {

        //check for updated description
        if (widgetIds.size() > 0) {

            // For "@+id/etNote,txtNote" the prefix is stripped, etNote is found inside the dialog
            // content and its text goes into txtNote, found from the caller view.
            String id = "";
            String callerViewId = "";

            for (String widgetPair : widgetIds) {
                String[] items = widgetPair.split(",");
                id = items[0].replace("@+id/", "");
                callerViewId = items[1];
                String contents = null;
                View v = ViewUtils2.findViewByIdName((ViewGroup) contentView, id);
                View view = ViewUtils2.findViewAny(callerView, callerViewId);

                // contents stays null when the source is neither a TextView nor a GnEditText.
                if (v instanceof TextView) {
                    contents = ((TextView) v).getText().toString();
                } else if (v instanceof GnEditText) {
                    contents = ((GnEditText) v).getEditText().getText().toString();
                }

                //set back description
                if (view instanceof TextView) {
                    ((TextView) view).setText(contents);
                } else if (view instanceof GnEditText) {
                    ((GnEditText) view).getEditText().setText(contents);
                }
            }

        }

        // call the overriden method
        super.onBackPressed();
    }

    /**
     * The first element is removed from the list passed in, so the caller's list changes too; an
     * empty list throws IndexOutOfBoundsException.
     */
    public void setCallbackWidgetPairIds(ArrayList<String> widgetIds, View callerView) {
        //the first entry is not a widget pair
        widgetIds.remove(0);

        this.callerView = callerView;
        this.widgetIds = widgetIds;
    }

    /**
     * Only this overload records the root that onBackPressed searches.
     */
    @Override
    public void setContentView(View view) {
        this.contentView = view;
        super.setContentView(view);
    }
}
