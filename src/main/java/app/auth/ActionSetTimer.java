/*
 * Fires one action set again and again at a fixed number of milliseconds, using an RxJava interval
 * stream, and runs the action on the main thread at each tick. start subscribes only when no
 * subscription is held, and stop disposes it and clears the field so that a later start can
 * subscribe again.
 */
package app.auth;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.AbstractMap;
import java.util.concurrent.TimeUnit;

import app.actionmodel.Action2;
import app.actions.ActionRunner;
import app.log.AppLogger;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class ActionSetTimer {
    private Disposable subscription;
    private static final String tag = "ActionSetTimer";
    private View view;

    public ActionSetTimer(View view) {
        this.view = view;
    }

    public void start(final long interval, final AbstractMap.SimpleEntry actionSet) {
        // prevents more than one timer starting at once
        if (subscription == null) {
            // The first tick comes after one full interval, not at once; ticks arrive on RxJava's
            // computation scheduler, which is why each one is handed to the main looper below.
            subscription = Observable.interval(interval, interval, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Long>() {
                        public void onTick(Long tick) {
                            AppLogger.log(AppLogger.LogGroup.ACTION, tag, "ActionSet execution by timer (" + interval + "ms)");
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The entry's value is cast to Action2; its key is not read.
                                    ActionRunner.getInstance().getHelper().triggerAction((Action2) actionSet.getValue(), view);
                                }
                            });
                        }

                        @Override
                        public void accept(Long o) {
                            onTick(o);
                        }
                    });
        }
    }

    public void stop() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }
}
