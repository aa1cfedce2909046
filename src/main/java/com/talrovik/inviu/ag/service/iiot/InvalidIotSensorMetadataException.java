/*
 * Payload error for sensor metadata, carrying only the property and error text.
 */
package com.talrovik.inviu.ag.service.iiot;

public class InvalidIotSensorMetadataException extends InvalidIotPayloadException {

  public InvalidIotSensorMetadataException(final String columnProperty, final String error) {
    super(columnProperty, error);
  }

}
