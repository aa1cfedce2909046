/*
 * Wraps a time zone row map and reads its identifier as a string from the timeZone_id column.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

/**
 * Time zone web service facade.
 *
 *
 */
public class IoTTimeZone extends DataRecord {

  /**
   * Entity attributes.
   **/
  public static final String timeZone_id = "timeZone_id";

  public IoTTimeZone(Map<String, Object> row) {
    super(row);
  }

  public String getTimeZoneId() {
    return getAsString(timeZone_id);
  }

}
