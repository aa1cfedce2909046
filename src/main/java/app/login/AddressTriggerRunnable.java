/*
 * Fills one widget on the main thread for a multi-field lookup, using a Nominatim entity that
 * MultiTriggerCallback has already parsed. The target widget is found by name in the parent
 * callback's view. A rows-column widget ignores the entity and starts a second, chained lookup
 * through NominatimLookup.triggerAddressLookup with the parent's URL and GPS. A text widget gets
 * the entity value chosen by fieldName, and then the parent's trigger action runs.
 */
package app.login;

import android.content.Context;

import app.actions.ActionParser;
import app.actions.WidgetActions;
import app.actionmodel.ActionList;

import com.obrolio.entities.DataType;
import com.obrolio.entities.EnNominatimEntity;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

class AddressTriggerRunnable implements Runnable {
    final MultiTriggerCallback parent;
    /**
     * Widget and field taken from one "fieldName,widgetName" entry of the parent's address-field
     * list, not the parent's own trigger names.
     */
    final String widgetName;
    final String fieldName;
    final EnNominatimEntity entity;

    AddressTriggerRunnable(MultiTriggerCallback parent, String widgetName, String fieldName, EnNominatimEntity entity) {
        this.parent = parent;
        this.widgetName = widgetName;
        this.fieldName = fieldName;
        this.entity = entity;
    }



    public void run() {
        GnWidgetDataChanges wChanges = WidgetActions.findWidget(null, parent.view, widgetName);
        if (wChanges.getDataType() == DataType.ROWSCOLUMN) {
            Context base = StorageManager.getInstance().getContext();
            // The result arrives later through SingleTriggerCallback, which writes into wChanges
            // and fires the trigger itself, so no trigger is run here.
            NominatimLookup.triggerAddressLookup(base, parent.lookup.getUrl(), parent.gps, wChanges, parent.actionResolver, parent.view, parent.widgetName, parent.fieldName);
        } else if (wChanges.getDataType() == DataType.TEXT) {
            // A field name matching none of the branches leaves the DtText without text set, and
            // it is still written to the widget.
            DtText result = new DtText();
            if (fieldName.equals("street")) {
                result.setText(entity.getStreet());
            } else if (fieldName.equals("city")) {
                result.setText(entity.getCity());
            } else if (fieldName.equals("county")) {
                result.setText(entity.getCounty());
            } else if (fieldName.equals("country")) {
                result.setText(entity.getCountry());
            } else if (fieldName.equals("postCode")) {
                result.setText(entity.getPostCode());
            } else if (fieldName.equals("houseNumber")) {
                result.setText(entity.getHouseNumber());
            } else if (fieldName.equals("address")) {
                result.setText(entity.getDisplayAddress());
            }
            wChanges.setData(result);
            if (parent.widgetName != null) {
                // Uses the parent's widget and field names, so with parent names "btnOk" and
                // "addr" the parsed string is "[gn:act_trigger]|[btnOk,addr]".
                ActionList ac = ActionParser.parseActions(new StringBuilder("[gn:act_trigger]").append("|").append("[").append(parent.widgetName).append(",").append(parent.fieldName).append("]").toString(), null, null, null);
                parent.actionResolver.executeActions(ac, parent.view);
            }
        }
    }
}
