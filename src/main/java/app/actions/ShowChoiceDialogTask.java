/*
 * Wraps a one-button information dialog in a Runnable so it can be posted and shown later. When it
 * runs, a button click goes to SingleChoiceClickListener, which reads the choice name, choice
 * value, action, view and actionHelper back from this task.
 */
package app.actions;

import android.view.View;

import com.obrolio.ObrolioLauncherApplication;

import app.actionmodel.Action2;
import app.util2.DialogManager;

class ShowChoiceDialogTask implements Runnable {

 	final WidgetActions actionHelper;
	final String title;
	final String message;
	final String buttonText;
	final String choiceName;
	final String choiceValue;
	final Action2 action;
	final View view;
	
	ShowChoiceDialogTask(WidgetActions actionHelper, String title, String message,
			String buttonText,  String choiceName, String choiceValue, Action2 action, View view) {
		
		this.actionHelper = actionHelper;
		this.title = title;
		this.message = message;
		this.buttonText = buttonText;
		this.choiceName = choiceName;
		this.choiceValue = choiceValue;
		this.action = action;
		this.view = view;
	}
	
	@Override
	public void run() {
		// When the app is inactive the dialog is skipped, so no callback action fires.
		if (ObrolioLauncherApplication.isAppActive()) {
			DialogManager.INSTANCE.showDialogWithButton(
					DialogManager.DialogType.INFORMATION, 
					title, 
					message, 
					buttonText, 
					new SingleChoiceClickListener(this),
					null);
		}
	}
	
}
