/*
 * Wraps one result payload of any type, which BaseService.deliverResult hands to its result
 * listeners.
 */
package app.service;

/***
 * Encapsulates service result and data
 */
public class ServiceResult
{
    Object payload;


    public ServiceResult(Object payload)
    {
        this.payload = payload;
    }


    public Object getPayload()
    {
        return payload;
    }
}
