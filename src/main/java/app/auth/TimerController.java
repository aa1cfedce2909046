/*
 * Manages named timer widgets, each an ActionSetWidget, kept in the shared WidgetChangeRegistry.
 * Its timer-variables map holds, under ServiceType.TIMER, an inner map from timer name to widget,
 * and an entry's presence counts as "running". handle dispatches a TimerAction: START creates and
 * starts a timer only when no entry exists, while STOP, TRIGGER and INTERVAL return silently
 * unless one does. So TRIGGER and INTERVAL only take effect between a START and a STOP of the same
 * name.
 */
package app.auth;

import android.view.View;

import app.actions.WidgetActions;
import app.log.AppLogger;
import app.actionmodel.Action2;

import com.obrolio.activities.LayoutActivity;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public abstract class TimerController {
    private static final String logTag = "TimerController";

    /**
     * Each label is the text form of an action; fromLabel maps it back with an exact,
     * case-sensitive match.
     */
    public enum TimerAction {
        START("start"),
        STOP("stop"),
        TRIGGER("triggerActionSet"),
        INTERVAL("interval");

        private final String label;

        TimerAction(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public static TimerAction fromLabel(String label) {
            for (TimerAction action : values()) {
                if (action.getLabel().equals(label)) {
                    return action;
                }
            }
            // Unknown or null labels give null; passing that to handle throws NullPointerException
            // at the switch.
            return null;
        }
    }

    public static void handle(View view, WidgetActions widgetActions, HashMap options, TimerAction actionType, String value, String timerName) {
        switch (actionType) {
            case START -> {
                // A START for an existing name is a no-op, so the running widget keeps its
                // interval and action set.
                if (isTimerRunning(timerName)) {
                    return;
                }
                getOrCreateTimer(view, widgetActions, timerName).start();
            }
            case STOP -> {
                if (!isTimerRunning(timerName)) {
                    return;
                }
                // Returns the existing widget, since presence was just checked. After stop and
                // reset the name is removed from the inner map, so a later START builds a fresh
                // widget.
                ActionSetWidget timerService = getOrCreateTimer(view, widgetActions, timerName);
                timerService.stop();
                timerService.reset();
                // Handlers are cleared only if the entry is gone after stop and reset; the removal
                // of the name comes after this check.
                if (!isTimerRunning(timerName)) {
                    WidgetChangeRegistry.getInstance().getTimerHandlers().clear();
                    AppLogger.log(AppLogger.LogGroup.SERVICE, logTag, "Timer service stopped and all listeners cleared.");
                }

                ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER)).remove(timerName);
            }
            case TRIGGER -> {
                if (!isTimerRunning(timerName)) {
                    return;
                }
                // The value must be "actionSetName,componentId": "a,b" gives "a" and "b". With no
                // comma, the index 1 access throws ArrayIndexOutOfBoundsException, which is not
                // caught here.
                String actionSetName = value.split(",")[0];
                String componentId = value.split(",")[1];

                Action2 triggerActionSet = new Action2();
                triggerActionSet.setName("gn:act_trigger");
                // The value is rejoined from the two parts, so anything after a second comma is
                // dropped.
                triggerActionSet.setValue(actionSetName +","+ componentId);

                // Pairs the action with the current view id, so LayoutActivity.currentInstance
                // must be set.
                getTimer(timerName).setActionSet(new AbstractMap.SimpleEntry<>(LayoutActivity.currentInstance.getCurrentViewId(), triggerActionSet));
            }
            case INTERVAL -> {
                if (!isTimerRunning(timerName)) {
                    return;
                }
                // A non-numeric value throws NumberFormatException to the caller.
                long interval = Long.parseLong(value);
                getTimer(timerName).setInterval(interval);
            }
        }
    }

    /**
     * Returns null when the outer map, the TIMER inner map or the named entry is missing.
     */
    private static ActionSetWidget getTimer(String timerName) {
        if (WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER) != null) {
            return (ActionSetWidget) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER)).get(timerName);
        } else {
            return null;
        }
    }

    /**
     * Creates the outer map, the TIMER inner map and the widget on demand, building the widget
     * from LayoutActivity.currentInstance and the given view; an existing entry is returned as is.
     */
    private static ActionSetWidget getOrCreateTimer(View actionControl, WidgetActions widgetActions, String timerName) {
        if (WidgetChangeRegistry.getInstance().getTimerVariables() == null) {
            AppLogger.log(AppLogger.LogGroup.SERVICE, logTag, "Currently no services are running, instancing services.");
            WidgetChangeRegistry.getInstance().setTimerVariables(new HashMap<>());
        }
        if (WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER) == null || ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER)).get(timerName) == null) {
            ActionSetWidget refreshTimerService = new ActionSetWidget(LayoutActivity.currentInstance, actionControl, timerName);
            if (WidgetChangeRegistry.getInstance().getTimerVariables() == null) {
                WidgetChangeRegistry.getInstance().setTimerVariables(new HashMap<>());
            }
            // This new map is used only when no TIMER map exists yet; otherwise the widget goes
            // into the existing one.
            Map existedVariables = new HashMap<>();
            if (WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER) == null) {
                existedVariables.put(timerName, refreshTimerService);
                WidgetChangeRegistry.getInstance().getTimerVariables().put(WidgetActions.ServiceType.TIMER, existedVariables);
            } else {
                ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER)).put(timerName, refreshTimerService);
            }
        }
        // The result is read back from the registry, so it is the stored entry.
        return getTimer(timerName);
    }

    /**
     * Checks registry presence only, not whether the widget is ticking, and logs each time it
     * answers false.
     */
    private static boolean isTimerRunning(String timerName) {
        if (WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER) != null && ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.TIMER)).get(timerName) != null) {
            return true;
        }
        AppLogger.log(AppLogger.LogGroup.SERVICE, logTag, "Service Timer not running");
        return false;

    }
}
