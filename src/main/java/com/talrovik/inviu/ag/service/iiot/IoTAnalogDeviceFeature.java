/*
 * Typed view over a DataRecord row map for an analog device feature. Each getter reads the row by
 * one of the fixed key constants and exposes the value to Jackson under the same name.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class IoTAnalogDeviceFeature extends DataRecord {

  public static final String DSN = "DSN";
  public static final String editHistory = "editHistory";
  public static final String featureID = "featureID";
  public static final String featureName = "featureName";
  public static final String offset = "offset";

  public IoTAnalogDeviceFeature(final Map<String, Object> row) {
    super(row);
  }

  @JsonProperty(value = "featureID")
  public String getFeatureID() {
    // Objects.toString turns a missing or null value into the string "null", not null, so NON_NULL
    // does not drop it.
    return Objects.toString(getRow().get(featureID));
  }

  @JsonProperty(value = "featureName")
  public String getFeatureName() {
    return Objects.toString(getRow().get(featureName));
  }

  @JsonProperty(value = "offset")
  public Double getOffset() {
    return super.getAsDouble(offset);
  }

  /**
   * Jackson writes this as "DSN", even though the getter is named getSerialNumber.
   */
  @JsonProperty(value = "DSN")
  public String getSerialNumber() {
    return Objects.toString(getRow().get(DSN));
  }

}
