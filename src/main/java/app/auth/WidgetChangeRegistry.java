/*
 * Holds one shared registry that maps each GnWidgetDataChanges to its bound GPS, NFC or QR action,
 * plus timer handlers and a map of timer variables. Every handler map is a LinkedHashMap, so
 * iteration follows insertion order. add methods insert only when the key is absent and replace
 * methods overwrite only when it is present, so a binding is created once and then changed on
 * purpose. reset stops the GPS, NFC and QR actions and each named timer, then swaps in empty maps.
 */
package app.auth;

import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.actions.WidgetActions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class WidgetChangeRegistry
{
    /**
     * Created on the first getInstance call and kept for later calls.
     */
    private static WidgetChangeRegistry instance = null;
    private LinkedHashMap secondaryHandlers = new LinkedHashMap();
    private LinkedHashMap primaryHandlers = new LinkedHashMap();
    private LinkedHashMap tertiaryHandlers = new LinkedHashMap();
    private LinkedHashMap timerHandlers = new LinkedHashMap();
    private Map timerVariables = null;

    public static WidgetChangeRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new WidgetChangeRegistry();
        }
        return instance;
    }

    public void addPrimaryHandler(GnWidgetDataChanges changes, GpsActions action)
    {
        // A second add with the same key is ignored, so the first action stays bound.
        if (!primaryHandlers.containsKey(changes))
        { primaryHandlers.put(changes, action); }
    }

    public void addSecondaryHandler(GnWidgetDataChanges changes, NfcActions action)
    {
        if (!secondaryHandlers.containsKey(changes))
        { secondaryHandlers.put(changes, action); }
    }

    public void addTertiaryHandler(GnWidgetDataChanges changes, QrActions action)
    {
        if (!tertiaryHandlers.containsKey(changes))
        { tertiaryHandlers.put(changes, action); }
    }

    public Map getTimerVariables()
    {
        return timerVariables;
    }

    /**
     * The live maps are returned, so callers' edits change the registry; after reset, maps
     * obtained earlier are no longer the registry's.
     */
    public LinkedHashMap getPrimaryHandlers()
    {
        return primaryHandlers;
    }

    public LinkedHashMap getSecondaryHandlers()
    {
        return secondaryHandlers;
    }

    public LinkedHashMap<GnWidgetDataChanges, QrActions> getTertiaryHandlers()
    {
        return tertiaryHandlers;
    }

    public LinkedHashMap getTimerHandlers()
    {
        return timerHandlers;
    }

    public void removePrimaryHandler(GnWidgetDataChanges changes)
    {
        if (primaryHandlers.containsKey(changes))
        { primaryHandlers.remove(changes); }
    }

    public void removeSecondaryHandler(GnWidgetDataChanges changes)
    {
        if (secondaryHandlers.containsKey(changes))
        { secondaryHandlers.remove(changes); }
    }

    public void removeTertiaryHandler(GnWidgetDataChanges changes)
    {
        if (tertiaryHandlers.containsKey(changes))
        { tertiaryHandlers.remove(changes); }
    }

    /**
     * Timer handlers are not touched here.
     */
    public void removeHandlers(GnWidgetDataChanges changes)
    {
        removePrimaryHandler(changes);
        removeSecondaryHandler(changes);
        removeTertiaryHandler(changes);
    }

    public void setTimerVariables(Map timerVariables)
    {
        this.timerVariables = timerVariables;
    }

    public void reset()
    {
        // Each action type is told to STOP with every other argument null.
        GpsActions.execute(null, null, null, GpsActions.GpsParameter.STOP, null);
        NfcActions.execute(null, null, null, NfcActions.NfcParameter.STOP, null);
        QrActions.execute(null, null, null, QrActions.QrParameter.STOP, null);

        // Timer variables are keyed by service type; the TIMER entry is itself a map whose keys
        // are the timer names passed to STOP.
        if (getInstance().getTimerVariables() != null && getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER) != null)
        {
            Map timers = (Map) getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER);
            for (String key : (Set<String>) timers.keySet())
            {
                TimerController.handle(null, null, null, TimerController.TimerAction.STOP, null, key);
            }
        }
        // New maps are assigned instead of clearing the old ones, so references handed out earlier
        // keep their old contents.
        primaryHandlers = new LinkedHashMap();
        secondaryHandlers = new LinkedHashMap();
        tertiaryHandlers = new LinkedHashMap();
        timerVariables = null;
        timerHandlers = new LinkedHashMap();
    }

    public void replacePrimaryHandler(GnWidgetDataChanges changes, GpsActions action)
    {
        // Replacing an absent key does nothing; use addPrimaryHandler to create the binding first.
        if (primaryHandlers.containsKey(changes))
        { primaryHandlers.put(changes, action); }
    }

    public void replaceSecondaryHandler(GnWidgetDataChanges changes, NfcActions action)
    {
        if (secondaryHandlers.containsKey(changes))
        { secondaryHandlers.put(changes, action); }
    }

    public void replaceTertiaryHandler(GnWidgetDataChanges changes, QrActions action)
    {
        if (tertiaryHandlers.containsKey(changes))
        { tertiaryHandlers.put(changes, action); }
    }
}
