/*
 * Document media value on top of DtMedia that reports the DOCUMENTS data type. JSON conversion
 * uses the shared objectMapper, and clone writes the value to JSON and reads it back as a new
 * DtDocuments, giving null on failure.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtDocuments extends DtMedia{

  public DtDocuments() {
  }

  @Override
  public DataType getDataType() {
    return DataType.DOCUMENTS;
  }

  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtDocuments dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue( jsonString, DtDocuments.class);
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

  /**
   * Re-types any media value as documents, carrying over its media address only.
   */
  public DtDocuments(DtMedia m){
    this.setMediaAddress(m.getMediaAddress());
  }
}
