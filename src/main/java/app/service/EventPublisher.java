package app.service;

/**
 * An activity implementing this gets each BaseService added as an event listener during the
 * service's construction.
 */
public interface EventPublisher
{
    void addEventListener(EventListener listener);
}
