package app.actions;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.actionmodel.Action2;
import app.actionmodel.ActionList;

/**
 * Repeatedly parses and runs the action value while the values
 * resolved for both keys are equal, then runs the given actions
 * on the main thread.
 */
class DelayedRepeatTask implements Runnable {

	final ActionHelper actionHelper;
	final Action2 action;
	final View view;
	final String leftKey;
	final String rightKey;
	final String actionValue;
	final ActionList actions;
	
	DelayedRepeatTask(ActionHelper actionHelper, Action2 action,
				View view, String leftKey, String rightKey,
				String actionValue, ActionList actions) {
		
		this.actionHelper = actionHelper;
		this.action = action;
		this.view = view;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		this.actionValue = actionValue;
		this.actions = actions;
	}
	
	@Override
	public void run() {

		// Both values are re-resolved and compared as strings on every pass, so the loop ends once
		// the actions change either one. The action value is parsed anew each time.
		while (ActionHelper.resolveObrolioValue(action, view, leftKey).toString()
						.equals(ActionHelper.resolveObrolioValue(action, view, rightKey).toString())) {

			ActionList val = ActionParser.parseActions(actionValue, action, null, null);
			ActionHelper.getActionRunner(actionHelper).runActions(val, view);

			// Break immediately.
			if (ActionHelper.getActionRunner(actionHelper).isPaused) {
				break;
			}
		}
		
		// Cleared unconditionally, so a pause stops only this loop and never the actions posted
		// below.
		ActionHelper.getActionRunner(actionHelper).isPaused = false;
		
		// Run the remaining actions on the main thread.
		(new Handler(Looper.getMainLooper())).post(new HandlerResultPoster(this));
	}
}
