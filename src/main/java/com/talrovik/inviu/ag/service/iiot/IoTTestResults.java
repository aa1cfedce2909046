/*
 * Holds one device's factory test results as a row map. The copy constructor fills a new empty row
 * from any DeviceTestResults through private setters, and the getters read the same column keys
 * back to meet the DeviceTestResults contract. The serial is stored under DSN as a wrapped map
 * rather than a plain string. The binary attachment under testResults_binary can be read but is
 * not copied.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import column.definition.DataTypeRegistry;

/**
 * Device Factory Test Results Web Service facade.
 *
 *
 */
public class IoTTestResults extends DataRecord implements DeviceTestResults {

  public IoTTestResults(DeviceTestResults other) {
    // Starts from a fresh empty HashMap so every setter below writes into a row owned by this
    // object and not into the source's storage.
    this(new HashMap<>());

    setDeviceId(other.getDeviceId());
    setDeviceSerial(other.getDeviceSerial());
    setMassProdBatch(other.getMassProdBatch());
    setPcbType(other.getPcbType());
    setSource(other.getSource());
    setJigTimeStamp(other.getJigTimeStamp());
    setServerTimeStamp(other.getServerTimeStamp());
    setImei(other.getImei());
    setIccid(other.getIccid());
    setImsi(other.getImsi());
    setMsisdn(other.getMsisdn());
    setEid(other.getEid());
  }

  /**
   * Instantiates a new test results facade or DB row descriptor.
   *
   * @param row
   *          the row data
   */
  public IoTTestResults(Map<String, Object> row) {
    super(row);
  }

  private void setDeviceId(String deviceId) {
    super.nonNullPut("testResults_deviceId", deviceId);
  }

  private void setDeviceSerial(String deviceSerial) {
    // The serial is wrapped by DataTypeRegistry.valueMap before it is stored; getDeviceSerial
    // unwraps it by reading the map's value entry.
    super.nonNullPut("DSN", DataTypeRegistry.valueMap(deviceSerial));
  }

  private void setEid(String eid) {
    super.nonNullPut("testResults_eid", eid);
  }

  private void setIccid(String iccid) {
    super.nonNullPut("testResults_iccid", iccid);
  }

  private void setImei(String imei) {
    super.nonNullPut("testResults_imei", imei);
  }

  private void setImsi(String imsi) {
    super.nonNullPut("testResults_imsi", imsi);
  }

  /**
   * The primitive long is boxed before nonNullPut, so this column is always given a value, even
   * zero.
   */
  private void setJigTimeStamp(long jigTimeStamp) {
    super.nonNullPut("testResults_jigTimeStamp", jigTimeStamp);
  }

  private void setMassProdBatch(String massProdBatch) {
    super.nonNullPut("testResults_massProdBatch", massProdBatch);
  }

  private void setMsisdn(String msisdn) {
    super.nonNullPut("testResults_msisdn", msisdn);
  }

  private void setPcbType(String pcbType) {
    super.nonNullPut("testResults_pcbType", pcbType);
  }

  private void setServerTimeStamp(long serverTimeStamp) {
    super.nonNullPut("testResults_serverTimeStamp", serverTimeStamp);
  }

  private void setSource(String source) {
    super.nonNullPut("testResults_source", source);
  }
  
  /**
   * Reads the attachment list from the testResults_binary column; the copy constructor does not
   * fill this column.
   */
  public List<Map<String, Object>> getAttachment() {
    return super.getAttachment("testResults_binary");
  }

  @Override
  public String getDeviceId() {
    // The device id and source are read as non-nullable; the serial (the "value" of the DSN map)
    // and the remaining identifiers may be null.
    return super.getNonNullableString("testResults_deviceId");
  }

  @Override
  public String getDeviceSerial() {
    // Casts the value entry of the DSN map to String, mirroring how setDeviceSerial stored it.
    return (String) super.getAsMap("DSN").get("value");
  }

  @Override
  public String getEid() {
    return super.getNullableString("testResults_eid");
  }

  @Override
  public String getIccid() {
    return super.getNullableString("testResults_iccid");
  }

  @Override
  public String getImei() {
    return super.getNullableString("testResults_imei");
  }

  @Override
  public String getImsi() {
    return super.getNullableString("testResults_imsi");
  }

  @Override
  public long getJigTimeStamp() {
    // Returns a primitive long like getServerTimeStamp, matching the long parameter that
    // setJigTimeStamp stores.
    return super.getAsLong("testResults_jigTimeStamp");
  }

  @Override
  public String getMassProdBatch() {
    return super.getNullableString("testResults_massProdBatch");
  }

  @Override
  public String getMsisdn() {
    return super.getNullableString("testResults_msisdn");
  }

  @Override
  public String getPcbType() {
    return super.getNullableString("testResults_pcbType");
  }

  @Override
  public long getServerTimeStamp() {
    return super.getAsLong("testResults_serverTimeStamp");
  }

  @Override
  public String getSource() {
    return super.getNonNullableString("testResults_source");
  }

}
