package app.actions;

import app.actionmodel.Action2;
import app.actionmodel.ActionList;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;
import app.util2.StringHelper;
import com.obrolio.layout.XmlLayoutInflater;

import java.util.ArrayList;

/**
 * Turns action strings of the form "[name | value]" into Action2 objects. Parse failures give an
 * empty ActionList or a null action, never a partial one.
 */
public abstract class ActionParser {

    /** Checks if there is an identical number
     * of opening and closing brackets  */
    private static boolean containsBalancedBrackets(String in) {

        // Only the totals are compared, so bracket order is not checked and "][" passes.
        int balance = 0;

        for (int i = 0; i < in.length(); i++) {
            String stringChar = in.substring(i, i + 1);
            if (stringChar.equals("[")) {
                balance++;
            } else if (stringChar.equals("]")) {
                balance--;
            }
        }
        if (balance != 0) {
            // Invalid number of square brackets
            DialogManager.INSTANCE.showMessageDialog(
                    DialogManager.DialogType.WARNING,
                    null,
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxActionBracketsError") + in);
            AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "INVALID SQUARE BRACKET PAIRS!\n" + in);
            return false;
        }
        return true;
    }


    /** Parses obrolio action into a new Action2 object. */
    private static Action2 parseAction(String actionString, Action2 parentAction, ActionContext context) {
        // Only this exact prefix selects the conditional parser. Leading whitespace or other
        // spacing falls through to parseSimpleAction.
        if (actionString.startsWith("[gn:act_if")) {
            return parseIfAction(actionString, parentAction, context);
        }

        return parseSimpleAction(actionString, parentAction, context);
    }


    /** Finds and parses the bracketed actions in the action value string.
     *  @param actionValue The action value to parse.
     *  @param curAction Action which becomes the parent of the parsed actions.
     *  @param context Action context with the runtime data of the actions (can be null).
     *  @param actionList Optional reference to ActionList which will the result be added to (can be null).
     *  @return ActionList representing current action. */
    public static ActionList parseActions(String actionValue, Action2 curAction, ActionContext context, ActionList actionList) {
        return parseActionsInto(actionValue, curAction, null, context, actionList);
    }

    /** Finds and parses the bracketed actions in the action value string.
     *  The actions may be separate "[action1 | ...] [action2 | ...]" or nested "[action1 | [action2 | ...] ...]".
     *  @param actionValue The action value to parse.
     *  @param curAction Action used as parent when no parent action is given.
     *  @param parentAction Parent of actions which will be added to resulting ActionList (can be null).
     *  @param context Action context with the runtime data of the actions (can be null).
     *  @param actionList Optional reference to ActionList which will the result be added to (can be null).
     *  @return ActionList representing current action. */
    public static ActionList parseActionsInto(
            String actionValue, Action2 curAction, Action2 parentAction, ActionContext context, ActionList actionList) {

        if (actionList == null) {
            actionList = new ActionList();
        }

        if (parentAction == null) {
            parentAction = curAction;
        }

        // No actions to parse.
        if (actionValue == null) {
            // curAction must be non-null here because describe() is called on it. A fresh empty
            // list is returned, not the supplied actionList.
            AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "Action value is empty, skipping action:\n" + curAction.describe());
            return new ActionList();
        }

        // First remove any XML comments from the code.
        actionValue = XmlLayoutInflater.stripComments(actionValue);
        // Comments are stripped first so brackets inside them affect neither this check nor the
        // scan below. The check has already shown its dialog when it fails.
        if (! containsBalancedBrackets(actionValue)) {
            return new ActionList();
        }

        // pos1 is the first '[' of the current top-level group. pos2 is set to its closing ']'
        // once the group is complete. A '|' at any depth marks the group as having a value.
        int numOfOpenedBrackets = 0;
        int pos1 = -1;
        int pos2 = -1;
        boolean foundDelimiter = false;

        for (int i = 0; i < actionValue.length(); i++) {

            if (actionValue.charAt(i) == '[') {
                numOfOpenedBrackets++;
                if (pos1 == -1) {
                    pos1 = i;
                }
            } else if (actionValue.charAt(i) == ']') {
                numOfOpenedBrackets--;
                // A group closes when the depth returns to zero after a '|'. A group without '|'
                // closes only if it ends the string; otherwise pos1 stays and the span runs on
                // into the next group.
                if (foundDelimiter && numOfOpenedBrackets == 0) {
                    pos2 = i; // Save pos2 of outermost action
                }
                // Action without delimiter that ends at the last character
                if (!foundDelimiter && numOfOpenedBrackets == 0 && actionValue.length() == i + 1) {
                    pos2 = i; // Save pos2
                }
            } else if (actionValue.charAt(i) == '|') {
                foundDelimiter = true;
            }

            // If we got position1 & position2, parse the action.
            if (pos1 != -1 && pos2 != -1) {
                // Makes pos2 an exclusive end for substring. Example: "[a|1] [b|2]" gives spans
                // 0..5 and 6..11, so two actions; text between groups is skipped.
                pos2++;
                String strToParse = actionValue.substring(pos1, pos2);
                Action2 action2 = parseAction(strToParse, parentAction, context);

                // One invalid group aborts the whole string with an empty result. Actions added
                // earlier stay in a caller-supplied actionList.
                if (action2 == null) {
                    String errorMsg = ResourceManager.getInstance().getStringForApp("@string/$msgBoxActionInvalid");
                    String formattedErrorMsg = String.format(errorMsg, strToParse, actionValue);
                    // Report an invalid action.
                    DialogManager.INSTANCE.showMessageDialog(
                            DialogManager.DialogType.ERROR,
                            null,
                            formattedErrorMsg);
                    return new ActionList();
                }

                // Link the action and its sub-actions to this action list;
                // the sub-actions also get the parent action.
                action2.setActionList(actionList);

                // This replaces the parent parseIfAction gave the branch actions, so true and
                // false actions end up under parentAction. Condition actions keep the if-action as
                // parent.
                if (action2.getTrueActions() != null) {
                    for (Action2 child : action2.getTrueActions()) {
                        if (child != null) {
                            child.setParent(parentAction);
                            child.setActionList(actionList);
                        }
                    }
                }

                if (action2.getFalseActions() != null) {
                    for (Action2 child : action2.getFalseActions()) {
                        if (child != null) {
                            child.setParent(parentAction);
                            child.setActionList(actionList);
                        }
                    }
                }

                // Add the action to the list.
                actionList.add(action2);

                // Restart for another round.
                pos1 = -1;
                pos2 = -1;
                // Must reset too, or a following group without '|' would be closed as soon as its
                // depth returned to zero.
                foundDelimiter = false;
            }
        }

        return actionList;
    }


    /** Parses action which is conditional.
     *  Example: [gn:act_if | [cond1] -- [action1] :: [action2]] */
    private static Action2 parseIfAction(String actionString, Action2 parentAction, ActionContext context) {
        // The first '|' follows the action name, so everything after it is condition and branch
        // text.
        int delimiterIndex = actionString.indexOf("|");
        if (delimiterIndex == -1) {
            return null;
        }
        // "--" ends the condition, "::" ends the true branch.
        String[] delimiters = {"--", "::"};
        StringBuilder operators = new StringBuilder();
        ArrayList<String> actionParts = new ArrayList<>();
        actionParts.add(actionString.substring(0, delimiterIndex));
        actionParts.add(actionString.substring(delimiterIndex + 1));

        if (actionParts.size() != 2) {
            return null;
        }

        String actionName = actionParts.get(0);
        actionName = StringHelper.removeFirstBracket(actionName);
        actionName = StringHelper.removeLastBracket(actionName);

        // Unlike parseSimpleAction, the name is not trimmed here.
        if (actionName.equals("")) {
            return null;
        }

        String conditions = "";
        if (actionParts.size() > 1) {
            conditions = actionParts.get(1);
            // Strip the square brackets at the left and right side of the string
            // which are supposed to be there if you use a sub action.
            conditions = StringHelper.removeFirstBracket(conditions);
            conditions = StringHelper.removeLastBracket(conditions);
        }

        // Without "--" the text cannot be split into a condition and branches, so it is rejected.
        if (! conditions.contains("--")) {
            return null;
        }

        char operatorChar = 97; // 97 = char inside ascii table with value "a"
        String conditionStr = null;
        String trueStr = null;
        String falseStr = "";
        int pos1 = -1;
        boolean insideCond = false;
        // Brackets are counted only after "--". Only a "::" at depth zero separates true from
        // false, so a nested if's "::" stays inside its branch.
        int subActionDepth = 0;

        for (int i = 0; i < conditions.length(); ++i) {
            if (conditions.charAt(i) == '[') {
                if (insideCond) {
                    subActionDepth++;
                }
            } else if (conditions.charAt(i) == ']') {
                if (insideCond) {
                    subActionDepth--;
                }
            } else if (conditionStr == null && conditions.startsWith(delimiters[0], i)) {
                // The first "--" anywhere ends the condition, even inside brackets. Later "--"
                // stay in the branch text.
                conditionStr = conditions.substring(0, i);
                pos1 = i + 2;
                insideCond = true;

                // Pairs such as "(x)(y)" made of word characters are removed first, so their
                // parentheses do not reach the operator string.
                String conditionStripped = conditionStr.replaceAll("\\([\\w\\d]+\\)\\([\\w\\d]+\\)", "");

                // Collect the boolean operators and name the conditions "a", "b", "c", ... (skipping "e")
                for (int j = 0; j < conditionStripped.length(); j++) {
                    String curChar = String.valueOf(conditionStripped.charAt(j));
                    String prevChar = (j - 1 > 0) ? String.valueOf(conditionStripped.charAt(j - 1)) : null;
                    String nextChar = (j + 1 < conditionStripped.length()) ? String.valueOf(conditionStripped.charAt(j + 1)) : null;

                    // Example: "([p|1])**([q|2])" gives "()&&()", and "[p|1]|[q|2]" gives "a".
                    if (curChar.equals("(")) {
                        operators.append("(");
                    }
                    if (curChar.equals(")")) {
                        operators.append(")");
                    }
                    if (curChar.equals("*") && nextChar != null) {
                        if (nextChar.equals("*") && prevChar != null && (prevChar.equals("]") || prevChar.equals(")"))) {
                            operators.append("&&");
                        }
                    }
                    if (curChar.equals("|") && nextChar != null) {
                        if (nextChar.equals("|") && prevChar != null && (prevChar.equals("]") || prevChar.equals(")"))) {
                            operators.append("||");
                        }
                    }
                    if (prevChar != null && prevChar.equals("]") && curChar.equals("|") && nextChar != null && nextChar.equals("[")) {
                        operators.append(operatorChar);
                        ++operatorChar;
                        if (operatorChar == 'e') { operatorChar++; }
                    }
                }
                // Done after the operators are collected. "##" keeps an OR from setting the '|'
                // flag when parseActions scans the condition.
                conditionStr = conditionStr.replace("||", "##");
            } else if (subActionDepth == 0) {
                if (conditions.startsWith(delimiters[1], i)) {
                    trueStr = conditions.substring(pos1, i);
                    pos1 = i + 2;
                    break;
                }
            }
        }

        // Without a depth-zero "::", everything after "--" is the true branch, and the empty false
        // branch parses to an empty list.
        if (trueStr == null) {
            trueStr = conditions.substring(pos1);
        } else {
            falseStr = conditions.substring(pos1);
        }

        ArrayList<String> actions = new ArrayList<>();
        actions.add(conditionStr);
        actions.add(trueStr);
        actions.add(falseStr);

        Action2 ifAction = new Action2();
        ifAction.setName(actionName);
        ifAction.setParent(parentAction);
        ifAction.setBooleanOperators(operators.toString());
        ifAction.setConditionActions(parseActions(conditionStr, ifAction, context, null));
        ifAction.setTrueActions(parseActions(trueStr, ifAction, context, null));
        ifAction.setFalseActions(parseActions(falseStr, ifAction, context, null));

        // The value keeps the whole body, including the conditions and both branches.
        ifAction.setValue(conditions);

        // Add runtime context.
        if (context != null) {
            ifAction.setIndex(context.getIndex());
            ifAction.setKey(context.getKey());
            ifAction.setSource(context.getSource());
        }

        if (ifAction.getConditionActions() == null || ifAction.getConditionActions().isEmpty()) {
            return null;
        }

        return ifAction;
    }


    /** Parses simple action. Example: [actionName | 1, 2, 3] */
    private static Action2 parseSimpleAction(String actionString, Action2 parentAction, ActionContext context) {
        int delimiterIndex = actionString.indexOf("|");

        if (delimiterIndex == -1) {
            return null;
        }

        ArrayList<String> actionParts = new ArrayList<>();
        actionParts.add(actionString.substring(0, delimiterIndex));
        actionParts.add(actionString.substring(delimiterIndex + 1));

        if (actionParts.size() != 2) {
            return null;
        }

        String actionName = actionParts.get(0);
        actionName = StringHelper.removeFirstBracket(actionName);
        actionName = StringHelper.removeLastBracket(actionName);

        if (actionName.equals("")) {
            return null;
        }

        String conditions = "";
        if (actionParts.size() > 1) {
            conditions = actionParts.get(1);
            // Strip the square brackets at the left and right side of the string
            // which are supposed to be there if you use a sub action.
            conditions = StringHelper.removeFirstBracket(conditions);
            conditions = StringHelper.removeLastBracket(conditions);
        }

        Action2 action = new Action2();
        // Only the name is trimmed. The value keeps everything after the first '|', later '|'
        // included, so "[setText | a|b]" gives a value holding "a|b".
        action.setName(actionName.trim());
        action.setValue(conditions);
        action.setParent(parentAction);

        // Add runtime context.
        if (context != null) {
            action.setIndex(context.getIndex());
            action.setKey(context.getKey());
            action.setSource(context.getSource());
        }

        return action;
    }


    private final static String TAG = "ActionParser";
}
