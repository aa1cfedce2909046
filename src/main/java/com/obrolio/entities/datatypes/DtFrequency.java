/*
 * Wraps one Frequencies constant as a FREQUENCY value. It can be built from a constant or from
 * that constant's stored name, such as "biWeekly", which the enum resolves by scanning its
 * constants. Text output uses the constant's name, and clone copies by a JSON round trip with the
 * shared objectMapper, returning null if that fails.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtFrequency extends GnValue {
  Frequencies frequency;

  @Override
  public DataType getDataType() {
    return DataType.FREQUENCY;
  }

  public Frequencies getFrequency() {
    return frequency;
  }

  public void setFrequency(Frequencies frequency) {
    this.frequency=frequency;
  }

  @Override
  public String toString() {
    String toret=null;
    try {
      // An enum's toString gives the constant name, so MONTHLY yields "MONTHLY" rather than
      // "monthly". When frequency is null the exception is caught, printed, and null is returned.
      toret= frequency.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return toret;
  }

  @Override
  public String uniqueToString() {
    return frequency.toString();
  }


  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtFrequency dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue( jsonString, DtFrequency.class);
  }

  public DtFrequency() {

  }

  public DtFrequency(String frequencyName){
    // A name that matches no constant, or a null name, leaves frequency null.
    frequency=Frequencies.getFrequencyByName(frequencyName);
  }

  public DtFrequency(Frequencies frequency){
    this.frequency=frequency;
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
   * Each constant pairs a value used for lookup by name with a separate display key string.
   */
  public enum Frequencies {
    HOURLY("hourly", "@string/$dtFrequencyHourly"), DAILY("daily", "@string/$dtFrequencyDaily"), WEEKLY("weekly", "@string/$dtFrequencyWeekly"), BIWEEKLY("biWeekly", "@string/$dtFrequencyBiWeekly"), TRIWEEKLY("triWeekly", "@string/$dtFrequencyTriWeekly"), FOURWEEKLY("fourWeekly", "@string/$dtFrequencyFourWeekly"), MONTHLY("monthly", "@string/$dtFrequencyMontly"), QUARTERLY("quarterly", "@string/$dtFrequencyQuarterly"), HALFYEARLY("halfYearly", "@string/$dtFrequencyHalfYearly"), YEARLY("yearly", "@string/$dtFrequencyYearly"), BIYEARLY("biYearly", "@string/$dtFrequencyBiYearly"), THREEYEARLY("threeYearly", "@string/$dtFrequencyThreeYearly"), FOURYEARLY("fourYearly", "@string/$dtFrequencyFourYearly"), FIVEYEARLY("fiveYearly", "@string/$dtFrequencyFiveYearly");

    private String value;
    private String displayValue;

    Frequencies(String value, String displayValue){
      this.value = value;
      this.displayValue = displayValue;
    }

    public static Frequencies getFrequencyByName(String name) {

      for (Frequencies freq : Frequencies.values()){
        // Matching is exact and case-sensitive, so "biWeekly" finds BIWEEKLY but "biweekly" falls
        // through to null. A null name never matches because equals(null) is false.
        if(freq.getValue().equals(name)) return freq;
      }

      return null;
    }

    public String getDisplayValue() {
      return displayValue;
    }

    public String getValue() {
      return value;
    }
  }
}
