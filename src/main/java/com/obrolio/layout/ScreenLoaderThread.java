/*
 * A thread whose run only posts one task to the main looper, so all layout loading runs on the UI
 * thread. That task goes through each layout file name and loads the keep-in-memory ones that have
 * no known id. It then sets the activity's pendingRestart and sends a message to the done handler.
 * interrupt sets a flag that the task checks before each file. The static accessors let the
 * anonymous task reach the outer instance's fields.
 */
package com.obrolio.layout;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.actions.BaseEvent;
import app.storage.AppDirectories;
import app.util2.ViewUtils2;

import com.obrolio.activities.LayoutActivity;


public class ScreenLoaderThread extends Thread
{
    /**
     * This flag is kept apart from the thread's own interrupt status. It is what the posted task
     * actually checks.
     */
    private boolean interrupted = false;

    public Handler mainHandler;
    private Handler doneHandler;

    private LayoutActivity activity;

    //-------------------------------------------------------------------------

    public ScreenLoaderThread(LayoutActivity activity, Handler incomingHandler, Handler mainHandler)
    {
        this.doneHandler = incomingHandler;
        this.activity = activity;
        this.mainHandler = mainHandler;
    }

    //-------------------------------------------------------------------------

    @Override
    public void interrupt()
    {
        super.interrupt();
        interrupted = true;
    }

    //-------------------------------------------------------------------------

    @Override
    public void run()
    {
        // Gives the thread the name "child".
        setName("child");

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (String screenFileName : AppDirectories.INSTANCE.getLayoutFolder().getFileNames())
                {
                    if(isStopRequested(ScreenLoaderThread.this))
                    {
                        // Returning early skips both pendingRestart and the done message, so a
                        // stopped load reports no completion.
                        return;
                    }

                    // Skip screens whose view is already cached
                    if(ViewCache.containsView(ViewUtils2.getIdByName(ViewUtils2.extractIdName(getActivity(ScreenLoaderThread.this), screenFileName), getActivity(ScreenLoaderThread.this).screenNameToId)))
                    {
                        // Screens whose id is already in ViewCache are skipped.
                        continue;
                    }

                    // Only file names that resolve to -1 in screenNameToId are considered for
                    // loading. Names with a known id are passed over here.
                    if (ViewUtils2.getIdByName(ViewUtils2.extractIdName(getActivity(ScreenLoaderThread.this), screenFileName), getActivity(ScreenLoaderThread.this).screenNameToId) == -1)
                    {
                        // Preload only screens marked to be kept in memory
                        if (ViewUtils2.isKeepInMemory(screenFileName))
                        {
                            // Loads with the activity's current orientation and the flag set to
                            // true.
                            ViewUtils2.loadLayout(ViewUtils2.extractIdName(getActivity(ScreenLoaderThread.this), screenFileName), getActivity(ScreenLoaderThread.this).getResources().getConfiguration().orientation, true);
                        }
                    }
                }

                getActivity(ScreenLoaderThread.this).pendingRestart = true;
                Message msg = getDoneHandler(ScreenLoaderThread.this).obtainMessage();
                // The message carries BaseEvent.DEFAULT_PRIORITY as its obj.
                msg.obj = BaseEvent.DEFAULT_PRIORITY;
                getDoneHandler(ScreenLoaderThread.this).sendMessage(msg);
            }
        });
    }

    //-------------------------------------------------------------------------

    static LayoutActivity getActivity(ScreenLoaderThread loaderThread)
    {
        return loaderThread.activity;
    }

    //-------------------------------------------------------------------------

    static Handler getDoneHandler(ScreenLoaderThread loaderThread)
    {
        return loaderThread.doneHandler;
    }

    //-------------------------------------------------------------------------

    static boolean isStopRequested(ScreenLoaderThread loaderThread)
    {
        return loaderThread.interrupted;
    }
}
