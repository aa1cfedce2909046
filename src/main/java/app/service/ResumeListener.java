/*
 * Callback for resume events; BaseService forwards them to its own listeners.
 */
package app.service;

public interface ResumeListener
{
    void onResumeReceived();
}
