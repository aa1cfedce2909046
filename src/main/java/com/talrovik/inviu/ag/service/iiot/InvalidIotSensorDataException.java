/*
 * Payload error for one sensor data entry, adding the entry's timestamp, which Jackson writes as
 * "timestamp" and omits when null.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InvalidIotSensorDataException extends InvalidIotPayloadException {

  private Long timestamp;

  public InvalidIotSensorDataException(final Long timestamp, final String columnProperty, final String error) {
    super(columnProperty, error);
    this.timestamp = timestamp;
  }

  @JsonProperty("timestamp")
  public Long getTimestamp() {
    return timestamp;
  }
}
