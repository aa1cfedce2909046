/*
 * Stores a date as a plain long and uses its decimal form for both toString and uniqueToString.
 * Two dates therefore match as strings only when their numbers match. JSON conversion through the
 * shared objectMapper backs clone, which returns null if the round trip fails.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtDate extends GnValue {
  private long date;


  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date=date;
  }


  @Override
  public DataType getDataType() {
    return DataType.DATE;
  }

  @Override
  public String toString() {
    String toret= Long.toString(date);
    return toret;
  }

  @Override
  public String uniqueToString() {
    return Long.toString(date);
  }

  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtDate dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtDate.class);
  }

  public DtDate() {
  }

  /**
   * The boxed argument is unboxed on assignment, so passing null throws NullPointerException.
   */
  public DtDate(Long date) {
    this.date=date;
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
