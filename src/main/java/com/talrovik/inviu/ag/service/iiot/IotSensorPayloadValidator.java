/*
 * Generic contract for checking a record of type T in place.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

public interface IotSensorPayloadValidator<T extends DataRecord, E extends InvalidIotPayloadException> {

    void validate(T record);
}
