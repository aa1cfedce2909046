/*
 * Copies NFC read results into stored variables: when a result arrives, onResult derives a
 * variable name from the last read content and sets that variable to a number built from the last
 * result's value. The selected index, pending entry and GnWidgetDataChanges are only stored and
 * returned here.
 */
package app.auth;

import android.content.Context;

import com.obrolio.android.nfcservice.NfcService;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.resources.cache.ResourcePaths;
import app.service.ServiceProvider;
import services.NfcEntry;

import java.util.AbstractMap;

public class NfcVariableBinder extends NfcService implements ServiceProvider, NfcService.ResultListener, NfcEntry
{

    /**
     * Holds -1 until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    private AbstractMap.SimpleEntry pendingEntry = null;
    private GnWidgetDataChanges changes = null;
    private AbstractMap.SimpleEntry secondaryEntry = null;
    private AbstractMap.SimpleEntry tertiaryEntry = null;

    public NfcVariableBinder(Context context)
    {
        super(context);
    }

    @Override
    public void onRelease()
    {
    }

    public AbstractMap.SimpleEntry getPendingEntry()
    {
        return pendingEntry;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public GnWidgetDataChanges getChanges()
    {
        return changes;
    }

    /**
     * Writes the last read value into the variable named by the last content.
     */
    @Override
    public void onResult(boolean success)
    {
        // Without read content there is no variable name, so nothing is written.
        if (getLastContent() == null) return;
        // The id, variable and string prefixes are stripped to leave the bare name; for example
        // "@+id/counter" becomes "counter".
        String varName = getLastContent().replace("@+id/", "").replace(ResourcePaths.VARIABLE_PREFIX, "").replace(ResourcePaths.STRING_PREFIX, "");
        Variable var = StorageManager.getInstance().getVariables().get(varName);
        // The success flag is not consulted; a value is written only when the variable exists and
        // a last result is present.
        if (var != null && getLastResult() != null)
        {
            var.setData(new DtNumber(getLastResult().getValue()));
        }
    }

    public void setPendingEntry(AbstractMap.SimpleEntry pendingEntry)
    {
        this.pendingEntry = pendingEntry;
    }

    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    public void setChanges(GnWidgetDataChanges changes)
    {
        this.changes = changes;
    }
}
