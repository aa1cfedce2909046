package app.actionmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One parsed action: "[name | value]". A conditional action (gn:act_if) also holds its condition,
 * true and false action lists and the boolean formula over the conditions. Actions parsed inside a
 * loop carry the loop's index, key and source (the looped widget or value).
 */
public class Action2 {

    private static final AtomicLong lastId = new AtomicLong();

    /** Unique per action instance; the logs link actions to their parents by it. */
    private final long id = lastId.incrementAndGet();
    private String name;
    private String value;
    private Action2 parent;
    private ActionList actionList;
    private String eventName;
    private String eventValue;
    /** Id of the widget whose event fired this action. */
    private String sourceId;
    private String booleanOperators;
    private ActionList conditionActions;
    private ActionList trueActions;
    private ActionList falseActions;
    /** Loop context: item index (-1 = none), key (column or header) and the looped source. */
    private int index = -1;
    private String key;
    private Object source;
    private String outputValue;

    public Action2() {
    }

    public Action2(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public Action2 getParent() { return parent; }
    public void setParent(Action2 parent) { this.parent = parent; }
    public ActionList getActionList() { return actionList; }
    public void setActionList(ActionList actionList) { this.actionList = actionList; }
    public String getEventName() { return eventName; }
    public void setEventName(String eventName) { this.eventName = eventName; }
    public String getEventValue() { return eventValue; }
    public void setEventValue(String eventValue) { this.eventValue = eventValue; }
    public void setSourceId(String sourceId) { this.sourceId = sourceId; }
    public String getBooleanOperators() { return booleanOperators; }
    public void setBooleanOperators(String booleanOperators) { this.booleanOperators = booleanOperators; }
    public ActionList getConditionActions() { return conditionActions; }
    public void setConditionActions(ActionList conditionActions) { this.conditionActions = conditionActions; }
    public ActionList getTrueActions() { return trueActions; }
    public void setTrueActions(ActionList trueActions) { this.trueActions = trueActions; }
    public ActionList getFalseActions() { return falseActions; }
    public void setFalseActions(ActionList falseActions) { this.falseActions = falseActions; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Object getSource() { return source; }
    public void setSource(Object source) { this.source = source; }
    public String getOutputValue() { return outputValue; }
    public void setOutputValue(String outputValue) { this.outputValue = outputValue; }

    /** The id of the widget that fired this action or, when it has none, the nearest parent's. */
    public String getSourceId() {
        for (Action2 a = this; a != null; a = a.parent) {
            if (a.sourceId != null) {
                return a.sourceId;
            }
        }
        return null;
    }

    /** The parent actions, nearest first. */
    public List<Action2> getParentActions() {
        List<Action2> parents = new ArrayList<>();
        for (Action2 a = parent; a != null; a = a.parent) {
            parents.add(a);
        }
        return parents;
    }

    /** Whether the action itself or one of its parents is named {@code actionName}. */
    public static boolean hasNested(Action2 action, String actionName) {
        for (Action2 a = action; a != null; a = a.parent) {
            if (actionName.equals(a.name)) {
                return true;
            }
        }
        return false;
    }

    /** Name and value for logs. */
    public String describe() {
        return "[" + name + " | " + value + "]";
    }
}
