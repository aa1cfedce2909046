/*
 * Turns a click on the choice dialog's button into a singleChoiceDialogCallback action whose
 * parent is the task's action.
 */
package app.actions;

import android.content.DialogInterface;

import app.actionmodel.Action2;

class SingleChoiceClickListener implements DialogInterface.OnClickListener {

	final ShowChoiceDialogTask task;
	
	SingleChoiceClickListener(ShowChoiceDialogTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		Action2 action = new Action2();
    	action.setName("singleChoiceDialogCallback");
    	// The which argument is ignored; a name "color" and value "red" give the value
    	// "color,red".
    	action.setValue(task.choiceName + "," + task.choiceValue);
    	action.setParent(task.action);
    	task.actionHelper.triggerAction(action, task.view);
	}
}
