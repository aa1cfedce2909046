package app.service;

/**
 * A service attached to an activity (ServiceAttachListener); the activity reports each pause and
 * focus loss to it.
 */
public interface ServiceProvider
{
    void onPauseReceived();
}
