/*
 * Waits about half a second on a worker thread, then posts a PostedRunner to the main looper of
 * the StorageManager context so that the stored list runs there through executeActions. An
 * interrupted sleep is printed and the post happens at once. The context must be a LayoutActivity
 * for the cast.
 */
package app.actions;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.StorageManager;

import app.actionmodel.ActionList;
class DelayedRunner implements Runnable {
    final ActionRunner runner;
    final ActionList actions;
    final View view;

    DelayedRunner(ActionRunner runner, ActionList actions, View view) {
        this.runner = runner;
        this.actions = actions;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Context activity = (LayoutActivity) StorageManager.getInstance().getContext();
        Handler mainHandler = new Handler(activity.getMainLooper());
        Runnable myRunnable = new PostedRunner(this);
        mainHandler.post(myRunnable);
    }
}
