/*
 * Writes a reverse-geocoded address into the widget held by a SingleTriggerCallback on the main
 * thread, then fires that callback's trigger action. An edit-text widget receives a Bundle with
 * the address and the GPS coordinates, which it handles in processFinish. A rows-column widget
 * gets one text row per address, split on the "|||" separator that NominatimLookup uses to join
 * several results.
 */
package app.login;

import android.os.Bundle;

import app.actions.ActionParser;
import app.actionmodel.ActionList;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.text.NumberFormat;
import java.util.Locale;

class AddressUpdateRunnable implements Runnable {
    final SingleTriggerCallback parent;
    final String address;

    AddressUpdateRunnable(SingleTriggerCallback parent, String address) {
        this.parent = parent;
        this.address = address;
    }

    public void run() {//update Text Field
        if(parent.changes instanceof GnEditText){
            // Locale.US forces a dot as the decimal separator whatever the device locale is. Min
            // and max both set to 8 give fixed precision, so 52.5 becomes "52.50000000".
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            numberFormat.setMaximumFractionDigits(8);
            numberFormat.setMinimumFractionDigits(8);
            double latValue = parent.gps.getLatitude();
            double longValue = parent.gps.getLongitude();
            String latitude = numberFormat.format(latValue);
            String longitude = numberFormat.format(longValue);
            String tmpAddress =  "";
            Bundle tmpBundle = new Bundle();
            tmpBundle.putString("ASYNC_ADDRESS", address);
            tmpBundle.putString("ASYNC_LATITUDE", latitude);
            tmpBundle.putString("ASYNC_LONGITUDE", longitude);
            tmpBundle.putString("ASYNC_ADDRESS_LEGACY",tmpAddress);
            ((GnEditText)parent.changes).processFinish(tmpBundle);

        }else if (parent.changes.getDataType() == DataType.ROWSCOLUMN) { //update Rows Column
            DtRowsColumn value = null;
            if (parent.changes.getData() == null) {
                value = new DtRowsColumn();
            } else {
                // Existing rows are kept and the new addresses are appended after them.
                value = parent.changes.getData().getValue(DtRowsColumn.class);
            }
            String rowAdd;
            // The pipes are escaped because "|" is regex alternation. "A|||B" gives rows "A" and
            // "B", and an empty address still gives one empty row.
            for (String splt : address.split("\\|\\|\\|")) {
                rowAdd = splt;
                value.addRow(new DtText(rowAdd));
            }
            parent.changes.setData(value);
        }

        //Do the action
        if (parent.widgetName != null) {
            ActionList ac = ActionParser.parseActions(new StringBuilder("[gn:act_trigger]").append("|").append("[").append(parent.widgetName).append(",").append(parent.fieldName).append("]").toString(), null, null, null);
            parent.actionResolver.executeActions(ac, parent.view);
        }
    }

}
