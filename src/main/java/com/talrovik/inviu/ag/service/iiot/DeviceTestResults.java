/*
 * Read-only view of one device test result: identifiers such as IMEI, IMSI, ICCID, EID and serial,
 * plus server and jig timestamps.
 */
package com.talrovik.inviu.ag.service.iiot;

public interface DeviceTestResults {
  public String getSource();
  public String getImei();
  public String getImsi();
  public String getMsisdn();
  public String getIccid();
  public String getEid();
  public String getDeviceId();
  public String getMassProdBatch();
  public String getPcbType();
  public String getDeviceSerial();
  public long getServerTimeStamp();
  public long getJigTimeStamp();
}
