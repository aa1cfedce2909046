/*
 * Runs a set of actions off the main thread as an AsyncTask, either once or repeatedly with a
 * pause between rounds. doInBackground casts its parameters to Action2 and passes them to
 * doActions, which picks the mode and calls executeActions for each round. executeActions asks the
 * shared ActionRunner to resolve the first action into a list. It then runs each item in turn,
 * sends conditional items to evaluateIf, and stops early when the runner reports pending actions.
 */
package app.auth;

import android.os.AsyncTask;
import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.StorageManager;

import java.util.List;

import app.actionmodel.Action2;
import app.actions.ActionRunner;
public class ActionSetTask extends AsyncTask {

    /**
     * Only this exact mode string selects the repeating loop; any other value, including null,
     * runs the set once.
     */
    private final String modeInfinite = "infinite";
    private String mode;
    private boolean stopped;
    private int intervalMs;
    private final String tag = ActionSetTask.class.getName();
    private View view;

    public ActionSetTask(ActionRunner resolver, int interval, String mode, View view) {
        this.mode = mode;
        this.intervalMs = interval;
        this.view = view;
    }

    private void executeActions(final Action2... actions) {
        final List<Action2> resolvedActions = ActionRunner.getInstance().resolve(actions[0]);
        for (final Action2 action : resolvedActions)
        {
            if (!ActionRunner.getInstance().hasPendingActions())
            {
                if (action.getName().equals("gn:act_if"))
                {
                    ActionRunner.getInstance().evaluateIf(action, view);
                }
                else
                {
                    // If running the action here throws a RuntimeException, the same action is run
                    // again on the current LayoutActivity's UI thread; from this background thread
                    // that run is posted, so the loop goes on before the retry happens.
                    try {
                        ActionRunner.getInstance().resolveAction(action, view);
                    } catch(RuntimeException e) {
                        ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActionRunner.getInstance().resolveAction(action, view);
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // A pending action ends the round: the runner's pending list is cleared and the
                // remaining resolved actions are skipped.
                ActionRunner.getInstance().clearPending();
                break;
            }
        }
    }

    protected Action2 doActions(Action2... actions) {
        if (modeInfinite.equals(mode)) {
            // Only an interruption sets stopped, so the loop runs until the thread is interrupted;
            // each round sleeps intervalMs after it finishes.
            while (!stopped) {
                try {
                    executeActions(actions[0]);
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    // Cancelling the task with interruption stops it.
                    stopped = true;
                    e.printStackTrace();
                }
            }
        } else {
            executeActions(actions[0]);
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doActions((Action2[]) params);
    }
}
