/*
 * Holds the selected key of an enumeration plus an optional map of strings. The key alone drives
 * toString and uniqueToString. getCurrentLocalizedValue reads the map using the application's
 * current locale tag. JSON conversion with the shared objectMapper backs clone, which returns null
 * if the round trip fails.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.HashMap;

public class DtEnum extends GnValue{
  private String currentKey;
  private HashMap<String, String> enumList;

  public static final String ENUM_LIST="valuesList";
  public static final String ENUM_KEY="key";
  public static final String ENUM_LOCALIZED_VALUE="localizedValue";

  public DtEnum() {
  }

  @Override
  public DataType getDataType() {
    return DataType.ENUM;
  }

  public String getCurrentKey() {
    return currentKey;
  }

  public void setCurrentKey(String currentKey) {
    this.currentKey=currentKey;
  }

  public HashMap<String, String> getEnumList() {
    return enumList;
  }

  public void setEnumList(HashMap<String, String> enumList) {
    this.enumList=enumList;
  }

  @Override
  public String toString() {
    return currentKey;
  }

  @Override
  public String uniqueToString() {
    return currentKey;
  }

  public String getCurrentLocalizedValue() {
    // The lookup key is the locale tag, not currentKey, so the map must hold one entry per locale
    // tag. A missing tag or an unset map yields null.
    if(enumList!=null) return enumList.get(ObrolioLauncherApplication.getLocaleTag());
    return null;
  }

  public DtEnum(String value) {
    // Only the key is set; enumList stays null until setEnumList is called.
    this.currentKey=value;
  }

  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtEnum dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtEnum.class);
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
