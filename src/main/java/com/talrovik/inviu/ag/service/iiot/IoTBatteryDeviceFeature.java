/*
 * View over a battery device feature row that exposes only its DSN, which Jackson writes as "DSN".
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class IoTBatteryDeviceFeature extends DataRecord {

  public static final String DSN = "DSN";
  public static final String editHistory = "editHistory";

  public IoTBatteryDeviceFeature(final Map<String, Object> row) {
    super(row);
  }

  @JsonProperty(value = "DSN")
  public String getSerialNumber() {
    // A missing DSN comes back as the string "null" from Objects.toString, so the field is still
    // written.
    return Objects.toString(getRow().get(DSN));
  }

}
