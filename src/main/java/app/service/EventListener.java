package app.service;

/**
 * Registered with an EventPublisher (the hosting activity); BaseService answers onError by
 * notifying its own error listeners.
 */
public interface EventListener
{
    void onError();
}
