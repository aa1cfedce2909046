/*
 * Implemented by components that accept resume listeners, as BaseService's constructor checks.
 */
package app.service;

public interface ResumeAware
{
    void addResumeListener(ResumeListener l);
}
