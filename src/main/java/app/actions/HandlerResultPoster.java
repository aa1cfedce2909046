package app.actions;

/** Runs the task's actions after its loop has ended. */
class HandlerResultPoster implements Runnable {

	final DelayedRepeatTask task;

	HandlerResultPoster(DelayedRepeatTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Runs on the main looper, with the actions and view fixed when the task was built.
		WidgetActions.getActionRunner(task.actionHelper)
					.executeActions(task.actions, task.view);
	}

}
