/*
 * Audio media value built on DtMedia that reports the AUDIO data type. It converts to and from
 * JSON with the shared objectMapper, and clone makes a copy by a JSON round trip, yielding null if
 * either step fails.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtAudio extends DtMedia{

  public DtAudio() {
  }

  @Override
  public DataType getDataType() {
    return DataType.AUDIO;
  }

  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtAudio dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue( jsonString, DtAudio.class);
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
   * Converts another media value to audio by copying only its media address.
   */
  public DtAudio(DtMedia m){
    this.setMediaAddress(m.getMediaAddress());
  }
}
