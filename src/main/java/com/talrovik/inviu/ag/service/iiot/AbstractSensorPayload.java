/*
 * Base for sensor payloads, with a Lombok-generated metadata map that Jackson writes under
 * "metadata" and leaves out when null.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.Map;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Data
public abstract class AbstractSensorPayload implements SensorPayloadAPI {

  /**
   * Metadata of this sensor payload
   */
  @JsonProperty("metadata")
  Map<String, Object> metadata;

}
