package com.obrolio.storage;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtRowsDebug;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.entities.datatypes.DtWeekDay;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class starting with Gn... Everything what inherits from GnValue marks information value. Additionally it holds information like column id, table id and containing row id. Additionally it defines serialization definition for JSON format
 */
@JsonSubTypes({
    // Each name must equal the value of the "dataType" property of its subclass. With
    // EXISTING_PROPERTY, Jackson reads the type from that property but does not write it, so
    // subclasses must serialize it themselves. A name missing from this list cannot be
    // deserialized as GnValue.
    @JsonSubTypes.Type(name = "ASSIGNMENT", value = DtAssignment.class),
    @JsonSubTypes.Type(name = "ASSIGNMENTITEM", value = DtAssignmentItem.class),
    @JsonSubTypes.Type(name = "AUDIO", value = DtAudio.class),
    @JsonSubTypes.Type(name = "BANKDETAILS", value = DtBankDetails.class),
    @JsonSubTypes.Type(name = "COUNTER", value = DtCounter.class),
    @JsonSubTypes.Type(name = "DATE", value = DtDate.class),
    @JsonSubTypes.Type(name = "DATETIME", value = DtDateTime.class),
    @JsonSubTypes.Type(name = "DOCUMENTS", value = DtDocuments.class),
    @JsonSubTypes.Type(name = "EMAIL", value = DtEmail.class),
    @JsonSubTypes.Type(name = "ENUM", value = DtEnum.class),
    @JsonSubTypes.Type(name = "FREQUENCY", value = DtFrequency.class),
    @JsonSubTypes.Type(name = "GPS", value = DtGps.class),
    @JsonSubTypes.Type(name = "IBEACON", value = DtIBeacon.class),
    @JsonSubTypes.Type(name = "LOOKUP", value = DtLookup.class),
    @JsonSubTypes.Type(name = "MEDIA", value = DtMedia.class),
    @JsonSubTypes.Type(name = "NUMBER", value = DtNumber.class),
    @JsonSubTypes.Type(name = "PHONENUMBERS", value = DtPhoneNumbers.class),
    @JsonSubTypes.Type(name = "PICTURES", value = DtPictures.class),
    @JsonSubTypes.Type(name = "POINTER", value = DtPointer.class),
    @JsonSubTypes.Type(name = "ROW", value = DtRow.class),
    @JsonSubTypes.Type(name = "ROWS", value = DtRows.class),
    @JsonSubTypes.Type(name = "ROWSCOLUMN", value = DtRowsColumn.class),
    @JsonSubTypes.Type(name = "ROWSDEBUG", value = DtRowsDebug.class),
    @JsonSubTypes.Type(name = "SIGNATURES", value = DtSignatures.class),
    @JsonSubTypes.Type(name = "STATUS", value = DtStatus.class),
    @JsonSubTypes.Type(name = "TEXT", value = DtText.class),
    @JsonSubTypes.Type(name = "TIME", value = DtTime.class),
    @JsonSubTypes.Type(name = "VIDEO", value = DtVideo.class),
    @JsonSubTypes.Type(name = "WEEKDAY", value = DtWeekDay.class)
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "dataType")
public abstract class GnValue {

  private static final String TAG = GnValue.class.getName();

  /**
   * Xml settings stored as key and value pairs.
   */
  Map<String, String> xmlSettings;

  private String table_Id;
  private String column_Id;
  private String containingRow_Id;

  /**
   * Marks that this value is a pointer value.
   */
  boolean isGetPointerValue = false;

  protected GnValue() {}

  /**
   * Sets a settings by setting a key and value pair
   * @param key Key
   * @param value Value
   */
  public void addXmlSetting(String key, String value) {
    // The map is created on first use. Until then it stays null, and getXmlSetting returns null
    // for every key.
    if (xmlSettings == null) {
      xmlSettings = new HashMap<>();
    }

    xmlSettings.put(key, value);
  }

  // Copies ids, settings and the pointer flag, but leaves the subclass value untouched.
  public void copyAllAttributesExceptValue(
      GnValue tmpFieldValueNoValues) {

    this.column_Id = tmpFieldValueNoValues.getColumn_Id();
    this.table_Id = tmpFieldValueNoValues.getTable_Id();
    this.containingRow_Id = tmpFieldValueNoValues.getContainingRow_Id();
    // The settings map is shared by reference, so addXmlSetting on either object changes both. If
    // the source map is null, each object later creates its own map.
    this.xmlSettings = tmpFieldValueNoValues.getXmlSettings();

    this.isGetPointerValue = tmpFieldValueNoValues.isGetPointerValue();
  }

  /**
   * Returns a value casted to a specific type.
   * @param valueType Type of a value.
   * @param <T> Generic type of a value.
   * @return Value, or null if the cast fails
   */
  public <T> T getValue(Class<T> valueType) {
    try {
      // A type that does not match throws ClassCastException, which is printed and turned into
      // null. Callers must check for null.
      return valueType.cast(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Getter for a value for a specific XML settings.
   * @param valueName name of the setting
   * @return value of the setting, or null if there is none
   */
  public String getXmlSetting(String valueName) {
    if (xmlSettings == null) {
      return null;
    }
    return xmlSettings.get(valueName);
  }

  /**
   * Returns a debug text of this value. DtRows values are printed through DtRowsDebug.
   * @param rowDisplayOptions options deciding whether rows are printed
   * @return Text of the value, "NULL" if there is none
   */
  public String toString(RowDisplayOptions rowDisplayOptions) {
    // When rows are not shown, this fixed text is returned for row values only.
    if (this instanceof DtRows && !rowDisplayOptions.isShowRows()) {
      return "Rows will not be printed due to speed issue it steals time in processing.";
    }

    String strColTableDisplay;
    if (this instanceof DtRows) {
      DtRowsDebug drd = new DtRowsDebug();
      // The instanceof check above ensures this cast cannot return null.
      drd.setDebugRows(getValue(DtRows.class), rowDisplayOptions);
      // isShowRows is always true here because of the early return above.
      strColTableDisplay = drd.toString(rowDisplayOptions.isShowRows());
    } else {
      strColTableDisplay = toString();
    }
    // A null from a subclass toString is shown as "NULL".
    return strColTableDisplay == null ? "NULL" : strColTableDisplay;
  }
  // Shares the settings map with original by reference, in the same way as
  // copyAllAttributesExceptValue.
  protected GnValue(GnValue original) {
    this.column_Id = original.getColumn_Id();
    this.table_Id = original.getTable_Id();
    this.containingRow_Id = original.getContainingRow_Id();
    this.xmlSettings = original.getXmlSettings();

    this.isGetPointerValue = original.isGetPointerValue();
  }

  public abstract DataType getDataType();

  /**
   * Creates a value from its JSON string.
   * @param jsonValue JSON string
   * @return the created value
   */
  public abstract GnValue dtFromJsonString(String jsonValue);

  /**
   * Returns the value serialized as JSON.
   */
  public abstract String dtToJsonString();

  // Redeclared as abstract with a GnValue return type, so each subclass provides its own copy.
  @Override
  public abstract GnValue clone();

  // Subclasses must override toString, because toString(RowDisplayOptions) uses it for every value
  // except rows.
  @Override
  public abstract String toString();

  public abstract String uniqueToString();

  public String getColumn_Id() {
    return column_Id;
  }

  public String getContainingRow_Id() {
    return containingRow_Id;
  }

  public String getTable_Id() {
    return table_Id;
  }

  public Map<String,String> getXmlSettings() {
    return xmlSettings;
  }

  public boolean isGetPointerValue() {
    return isGetPointerValue;
  }

  public void setColumn_Id(String column_Id) {
    this.column_Id = column_Id;
  }

  public void setContainingRow_Id(String containingRow_Id) {
    this.containingRow_Id = containingRow_Id;
  }

  public void setIsGetPointerValue(boolean isGetPointerValue) {
    this.isGetPointerValue = isGetPointerValue;
  }

  public void setTable_Id(String table_Id) {
    this.table_Id = table_Id;
  }

  public void setXmlSettings(
      Map<String,String> xmlSettings) {
    this.xmlSettings = xmlSettings;
  }

}
