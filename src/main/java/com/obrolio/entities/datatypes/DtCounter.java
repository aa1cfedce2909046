/*
 * Holds a single long counter, which starts at zero with the no-argument constructor. Both text
 * forms are the decimal number, so 42 becomes "42". clone copies the value by writing it to JSON
 * with the shared objectMapper and reading it back, returning null if that fails.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtCounter extends GnValue{
  long longNumber;
  public final static String ID_LONG="counter";


  public long getLongNumber() {
    return longNumber;
  }

  public void setLongNumber(long longNumber) {
    this.longNumber=longNumber;
  }


  @Override
  public DataType getDataType() {
    return DataType.COUNTER;
  }

  @Override
  public String toString() {
    String toret=String.valueOf(longNumber);
    return toret;
  }

  @Override
  public String uniqueToString() {
    return Long.toString(longNumber);
  }

  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtCounter dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtCounter.class);
  }

  public DtCounter() {
    longNumber=0;
  }

  public DtCounter(long longNumber) {
    this.longNumber=longNumber;
  }

  @Override
  public GnValue clone() {
    GnValue gnv=null;
    try {
      // The copy is a separate DtCounter with the same count, so calling setLongNumber on one
      // leaves the other unchanged.
      gnv = dtFromJsonString(dtToJsonString());
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return gnv;
  }
}
