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

	final WidgetActions actionHelper;
	final Action2 action;
	final View view;
	final String leftKey;
	final String rightKey;
	final String actionValue;
	final ActionList actions;
	
	DelayedRepeatTask(WidgetActions actionHelper, Action2 action,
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
		while (WidgetActions.resolveObrolioValue(action, view, leftKey).toString()
						.equals(WidgetActions.resolveObrolioValue(action, view, rightKey).toString())) {

			ActionList val = ActionParser.parseActions(actionValue, action, null, null);
			WidgetActions.getActionRunner(actionHelper).executeActions(val, view);

			// Break immediately.
			if (WidgetActions.getActionRunner(actionHelper).isPaused) {
				break;
			}
		}
		
		// Cleared unconditionally, so a pause stops only this loop and never the actions posted
		// below.
		WidgetActions.getActionRunner(actionHelper).isPaused = false;
		
		// Run the remaining actions on the main thread.
		(new Handler(Looper.getMainLooper())).post(new HandlerResultPoster(this));
	}
}
