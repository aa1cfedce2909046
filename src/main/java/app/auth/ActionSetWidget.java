/*
 * Keeps an ActionSetTimer in step with its interval and action set: a change to either restarts
 * the timer, but only once the interval is positive and an action set is present.
 */
package app.auth;

import android.content.Context;
import android.view.View;

import java.util.AbstractMap;

import app.service.BaseService;

public class ActionSetWidget extends BaseService {

    private View view;
    ActionSetTimer timer;
    /**
     * -1 means no interval yet; restartTimer does nothing until a positive value is set.
     */
    private long interval = -1;
    private AbstractMap.SimpleEntry actionSet = null;
    private Context context;
    private String callbackUri;

    public ActionSetWidget(Context context, View view, String callbackUri) {
        super(context, "");

        this.context = context;
        this.view = view;
        this.callbackUri = callbackUri;
    }

    public void setActionSet(AbstractMap.SimpleEntry actionSet) {
        this.actionSet = actionSet;
        restartTimer();
    }

    public void setInterval(long interval) {
        this.interval = interval;
        restartTimer();
    }

    private void restartTimer() {
        if (interval > 0 && actionSet != null) {
            // timer is created in onStart, so this needs onStart to have run first; stop comes
            // before start because start ignores calls while a subscription is held.
            timer.stop();
            timer.start(this.interval, actionSet);
        }
    }

    @Override
    public void onStart() {
        if (timer == null) {
            timer = new ActionSetTimer(this.view);
        }
    }

    @Override
    public void onStop() {
        if (timer != null) {
            this.timer.stop();
        }
    }
}
