/*
 * Notified by BaseService's constructor when a service attaches to an activity.
 */
package app.service;

public interface ServiceAttachListener
{
    void onServiceAttached(ServiceProvider service);
}
