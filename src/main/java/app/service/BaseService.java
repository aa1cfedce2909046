/*
 * Base for context-bound services with a start/stop lifecycle and listener lists. On creation it
 * hooks itself into its activity, when the context is one, for events, resumes and an attach
 * notice. Afterwards the activity's resume fans out to the resume listeners, and deliverResult
 * fans out to the result listeners. Subclasses supply onStart and onStop, which start and stop
 * call only on a real change of state. reset stops the service and clears its listener lists.
 */
package app.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base for services bound to a context. The started flag makes start and stop run their hooks
 * once per transition.
 */
public abstract class BaseService
        implements
        EventListener,
        ResumeListener
        ,ServiceProvider
{
    /**
     * Can be any Context; only an Activity gets the automatic listener registration.
     */
    private Context context;
    /**
     * Stays false until onStart returns without throwing; it guards both start and stop.
     */
    private boolean started;
    private boolean keepAlive = false;
    private String customName;
    private String description = "";
    private String locale = "en_GB";
    private String serviceCode;

    private ArrayList startCallbacks;
    private ArrayList stopCallbacks;
    private ArrayList resultListeners;
    private ArrayList intentListeners;
    private ArrayList resumeListeners;
    private ArrayList errorListeners;
    private ArrayList pendingCallbacks;


    public BaseService(Context context, String serviceCode)
    {
        this.context = context;

        // A null code throws NullPointerException here. A code with a space throws an Error, which
        // catch (Exception) blocks do not intercept.
        if (serviceCode.contains(" "))
            throw new InvalidServiceCodeException(serviceCode);

        this.serviceCode = serviceCode;

        startCallbacks = new ArrayList();
        stopCallbacks = new ArrayList();
        resultListeners = new ArrayList();
        intentListeners = new ArrayList();
        resumeListeners = new ArrayList();
        errorListeners = new ArrayList();
        pendingCallbacks = new ArrayList();

        // Registers the object returned by asService in this order: event listener, resume
        // listener, then attach callback, each only if the activity implements that interface.
        Activity activity = getActivity();
        if (activity != null)
        {
            if (activity instanceof EventPublisher)
            {
                ((EventPublisher) activity).addEventListener(asService());
            }

            if (activity instanceof ResumeAware)
                ((ResumeAware) activity).addResumeListener(asService());

            if (activity instanceof ServiceAttachListener)
                ((ServiceAttachListener) activity).onServiceAttached(asService());
        }
    }


    private void dispatchIntent(Intent intent)
    {
        // entries of this list cannot be handled; any entry fails
        Iterator iterator = intentListeners.iterator();
        if (iterator.hasNext())
            throw new ClassCastException(String.valueOf(iterator.next()));
    }


    private void notifyErrorListeners()
    {
        Iterator iterator = errorListeners.iterator();
        while (iterator.hasNext())
            ((EventListener) iterator.next()).onError();
    }


    private void notifyResumeListeners()
    {
        // Runs the listeners in registration order; a listener that throws stops the rest.
        for (ServiceResumeListener l: (ArrayList<ServiceResumeListener>) resumeListeners)
            l.onServiceOnResume();
    }


    private void notifyResultListeners(ServiceResult result)
    {
        for (ServiceResultListener l: (ArrayList<ServiceResultListener>) resultListeners)
            l.onServiceResult(result);
    }


    private void notifyStartListeners()
    {
        // entries of this list cannot be handled; any entry fails
        Iterator iterator = startCallbacks.iterator();
        if (iterator.hasNext())
            throw new ClassCastException(String.valueOf(iterator.next()));
    }


    private void notifyStopListeners()
    {
        // entries of this list cannot be handled; any entry fails
        Iterator iterator = stopCallbacks.iterator();
        if (iterator.hasNext())
            throw new ClassCastException(String.valueOf(iterator.next()));
    }


    public abstract void onStart();


    public abstract void onStop();


    /**
     * Forwards errors reported to this service to the error listeners, in list order.
     */
    @Override
    public void onError()
    {
        notifyErrorListeners();
    }


    public void addOnResumeListener(ServiceResumeListener l)
    {
        resumeListeners.add(l);
    }


    public void addResultListener(ServiceResultListener l)
    {
        resultListeners.add(l);
    }


    /**
     * Stops first, so onStop and the stop notification run while the lists are still filled, and
     * only then clears them.
     */
    public void reset()
    {
        stop();
        startCallbacks.clear();
        stopCallbacks.clear();
        errorListeners.clear();
        resultListeners.clear();
        intentListeners.clear();
        resumeListeners.clear();
    }


    /**
     * Synchronous: each result listener runs on the caller's thread before this returns.
     */
    public void deliverResult(ServiceResult result)
    {
        notifyResultListeners(result);
    }


    public Activity getActivity()
    {
        // Returns null for a null or non-Activity context, which makes the constructor skip all
        // registration.
        return context != null && context instanceof Activity? (Activity) context: null;
    }


    public Context getContext()
    {
        return context;
    }


    public String getServiceName()
    {
        return customName == null? getClass().getSimpleName(): "";
    }


    public BaseService asService()
    {
        return this;
    }


    public boolean isStarted()
    {
        return started;
    }


    /**
     * The activity's pause is not handed on: a started service keeps running until stop().
     */
    @Override
    public void onPauseReceived()
    {
    }


    @Override
    public void onResumeReceived()
    {
        notifyResumeListeners();
    }


    public void onNewIntent(Intent intent)
    {
        dispatchIntent(intent);
    }


    /**
     * started is set only after onStart returns, so if onStart throws the flag stays false and the
     * next start call retries. A second call while started does nothing.
     */
    public void start()
    {
        if (!isStarted())
        {
            onStart();
            started = true;
            notifyStartListeners();
        }
    }


    /**
     * Mirrors start: onStop runs once per started period, and the flag drops only if onStop
     * returns normally.
     */
    public void stop()
    {
        if (isStarted())
        {
            onStop();
            started = false;
            notifyStopListeners();
        }
    }


    private class InvalidServiceCodeException
            extends Error
    {
        public InvalidServiceCodeException(String serviceCode)
        {
            super("Invalid service code: " + serviceCode + ". Must not contain spaces");
        }
    }
}
