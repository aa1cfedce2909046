/*
 * Marks metadata properties, adding nothing to ValueTypeEnum.
 */
package com.talrovik.inviu.ag.service.iiot;

public interface MetadataPropertyAPI extends ValueTypeEnum {
}
