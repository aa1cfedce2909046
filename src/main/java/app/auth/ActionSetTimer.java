package app.auth;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.AbstractMap;
import java.util.concurrent.TimeUnit;

import actions.Action2;
import app.actions.ActionResolver;
import app.log.ObrolioLogger;
import y9.c_2;

/**
 * Runs an action set repeatedly at a fixed interval, each run on the main thread.
 */
public class ActionSetTimer {
    private w9.b_2 subscription;
    private static final String tag = "i5.b0";
    private View view;

    public ActionSetTimer(View view) {
        this.view = view;
    }

    public void start(final long interval, final AbstractMap.SimpleEntry actionSet) {
        // prevents more than one timer starting at once
        if (subscription == null) {
            // The first tick comes after one interval, and then one tick every interval
            // milliseconds.
            subscription = t9.b_2.c(interval, interval, TimeUnit.MILLISECONDS)
                    .g(new c_2() {
                        public void onTick(Long tick) {
                            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, tag, "ActionSet execution by timer (" + interval + "ms)");
                            Handler handler = new Handler(Looper.getMainLooper());
                            // Each run is posted to the main looper because the action set works
                            // with the view.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ActionResolver.getInstance().getHelper().runActionSet((Action2) actionSet.getValue(), view);
                                }
                            });
                        }

                        @Override
                        public void accept(Object o) {
                            onTick((Long) o);
                        }
                    });
        }
    }

    public void stop() {
        subscription.dispose();
    }
}
