/*
 * A list widget built on ExpandedListAdapter whose data type becomes ROWS once its tag is set.
 * clearData drops the current data and removes every child view.
 */
package com.obrolio.widgets;

import android.content.Context;

import com.obrolio.entities.DataType;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

public class GnTableView extends ExpandedListAdapter implements GnWidgetLifeCycle, GnWidgetDataChanges {

    public GnTableView(Context context) {
        super(context);
    }

    public void clearData() {
        this.data = null;
        removeAllViews();

    }

    @Override
    public void onSetTagComplete(Object tag) {
        this.dataType = DataType.ROWS;
    }
}
