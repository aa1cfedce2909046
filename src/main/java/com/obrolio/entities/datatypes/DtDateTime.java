/*
 * Stores a date-time as a plain long, and this class applies no unit or zone to it. toString and
 * uniqueToString both give its decimal digits. Serialization uses the shared objectMapper, and
 * clone copies the value by a JSON round trip, returning null if that fails.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtDateTime extends GnValue {
  private long dateTime;


  public long getDateTime() {
    return dateTime;
  }

  public void setDateTime(long dateTime) {
    this.dateTime=dateTime;
  }


  @Override
  public DataType getDataType() {
    return DataType.DATETIME;
  }

  @Override
  public String toString() {
    String toret= Long.toString(dateTime);
    return toret;
  }

  @Override
  public String uniqueToString() {
    return Long.toString(dateTime);
  }

  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtDateTime dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtDateTime.class);
  }

  public DtDateTime() {
  }

  /**
   * Unboxing the Long means a null argument throws NullPointerException before anything is stored.
   */
  public DtDateTime(Long dateTime) {
    this.dateTime=dateTime;
  }

  @Override
  public GnValue clone() {
    GnValue gnv=null;
    try {
      gnv = dtFromJsonString(dtToJsonString());
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return gnv;
  }
}
