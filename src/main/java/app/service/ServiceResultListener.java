/*
 * Receives each ServiceResult passed to BaseService.deliverResult, in registration order.
 */
package app.service;

public interface ServiceResultListener
{
    void onServiceResult(ServiceResult result);
}
