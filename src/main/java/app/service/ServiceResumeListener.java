/*
 * Told by BaseService each time its activity's resume is received.
 */
package app.service;

public interface ServiceResumeListener
{
    void onServiceOnResume();
}
