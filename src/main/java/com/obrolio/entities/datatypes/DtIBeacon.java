/*
 * Holds a single iBeacon identifier string, null by default, as an IBEACON value. toString and
 * uniqueToString both return that string unchanged, so both give null when no identifier is set.
 * JSON conversion through the shared objectMapper backs clone, which builds a new copy or returns
 * null if the round trip fails.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtIBeacon extends GnValue {
  private String iBeacon;

  @Override
  public DataType getDataType() {
    return DataType.IBEACON;
  }

  public String getIBeacon() {
    return iBeacon;
  }

  public void setIBeacon(String iBeacon) {
    this.iBeacon=iBeacon;
  }

  @Override
  public String toString() {
    String toret=null;
    try {
      toret= getIBeacon();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return toret;
  }

  @Override
  public String uniqueToString() {
    return iBeacon;
  }


  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtIBeacon dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtIBeacon.class);
  }

  public DtIBeacon() {
    iBeacon=null;
  }

  public DtIBeacon(String iBeacon) {
    this.iBeacon=iBeacon;
  }

  @Override
  public GnValue clone() {
    GnValue gnv=null;
    try {
      // Any failure in writing or reading the JSON is caught here, printed, and turned into a null
      // result.
      gnv = dtFromJsonString(dtToJsonString());
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return gnv;
  }
}
