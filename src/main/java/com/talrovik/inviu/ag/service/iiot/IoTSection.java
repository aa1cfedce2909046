/*
 * Wraps a section row map, reading and writing its section name and facility under fixed column
 * keys and exposing them to JSON as sectionName and facilityName, with null fields omitted.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTSection extends DataRecord implements Grouping {

  /**
   * entity attributes.
   **/
  public static final String section_comment      = "section_comment";
  public static final String section_facilityName = "section_facilityName";
  public static final String section_name         = "section_name";

  public IoTSection(Map<String, Object> row) {
    super(row);
  }

  @JsonIgnore
  public Map<String, Object> getFacility() {
    return getAsMap(section_facilityName);
  }

  @JsonProperty(value = "facilityName")
  public String getFacilityName() {
    // Objects.toString turns a missing value entry into the text null.
    return Objects.toString(getFacility().get("value"));
  }

  @JsonIgnore
  @Override
  public String getName() {
    // Hidden from JSON so the section name is not serialized twice.
    return getSectionName();
  }

  @JsonProperty(value = "sectionName")
  public String getSectionName() {
    return getAsString(section_name);
  }

  public void setFacility(Map<String, Object> value) {
    // Writes straight into the row, unlike setSectionName, which goes through nonNullPut.
    this.getRow().put(section_facilityName, value);
  }

  public void setSectionName(String value) {
    super.nonNullPut(section_name, value);
  }

}
