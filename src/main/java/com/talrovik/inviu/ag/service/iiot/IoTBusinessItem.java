/*
 * Groups an item with its section, facility, operating times, alert conditions and overrides in
 * one Lombok-generated data holder.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class IoTBusinessItem {

    IoTItem item;
    IoTSection section;
    IoTFacility facility;
    List<IoTFacilityOperatingTimes> operatingTimes;
    List<IoTSectionAlertCondition> alertConditions;
    List<IoTSectionAlertConditionOverride> alertConditionOverrides;


}
