/*
 * Holds a latitude and longitude pair, each rounded to eight decimals whenever it is set. A format
 * string renders both coordinates for display and for the unique key. The LATITUDE and LONGITUDE
 * column names let callers read either coordinate by name. JSON conversion through the shared
 * objectMapper drives clone, which returns null on failure.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.storage.GnValue;

public class DtGps extends GnValue implements DtWithFormat{
  private static final long serialVersionUID=-6223501037001153206L;
  private double latitude;
  private double longitude;

  private static final String DEFAULT_FORMAT="%1$s:%2$s";
  /**
   * The pattern is positional: argument 1 is latitude and argument 2 is longitude, both rendered
   * with %s, for example "40.5:-3.7".
   */
  private String format=DEFAULT_FORMAT;

  public final static String LATITUDE="latitude";
  public final static String LONGITUDE="longitude";

  public DtGps() {
  }

  @Override
  public DataType getDataType() {
    return DataType.GPS;
  }

  public double getValueByColumnName(String columnName){
    // Any name other than the two constants returns 0.
    double valueByColumnName=0;
    switch(columnName){
      case LATITUDE:
        valueByColumnName=latitude;
        break;
      case LONGITUDE:
        valueByColumnName=longitude;
        break;
    }
    return valueByColumnName;
  }

  @Override
  public void setFormat(String format) {
    // The word "default" restores the built-in pattern; any other string is used as given.
    if(format.equals("default")) this.format = "%1$s:%2$s";
    else this.format=format;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double d) {
    // Hay que redondear hasta 8 decimales
    this.latitude=Math.round(d*100000000);
    // For example, 40.123456789 times 100000000 is 4012345678.9, which rounds to 4012345679 and
    // divides back to 40.12345679.
    this.latitude=this.latitude/100000000;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double d) {
    // Hay que redondear hasta 8 decimales
    this.longitude=Math.round(d*100000000);
    this.longitude=this.longitude/100000000;
  }


  @Override
  public String toString() {
    try {
      return String.format(format,getLatitude(),getLongitude());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public String uniqueToString() {
    // The key follows the current format, so the same point can give a different key after
    // setFormat.
    return String.format(format,getLatitude(),getLongitude());
  }

  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtGps dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue( jsonString, DtGps.class);
  }

  @Override
  public GnValue clone() {
    GnValue gnv=null;
    try{
      gnv=dtFromJsonString(dtToJsonString());
    }
    catch(Exception e){
      e.printStackTrace();
      return null;
    }
    return gnv;
  }
}
