/*
 * Carries the results a test jig records for one device, such as serial, id, board and batch data,
 * the jig timestamp and modem identifiers, plus a server-side receive time. Instances come either
 * from the all-fields constructor or from from(), which reads each field from a string map using
 * the key constants below. Lombok generates the accessors, equals, hashCode and toString.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
public class TestJigResults implements DeviceTestResults {

    /**
     * These constants are the map keys that from() reads; a key missing from the map yields a null
     * field.
     */
    public final static String FILE = "file";
    public final static String EID = "eid";
    public final static String ICCID = "iccid";
    public final static String IMEI = "imei";
    public final static String IMSI = "imsi";
    public final static String PCB_TYPE = "pcbType";
    public final static String MSISDN = "msisdn";
    public final static String MASS_PROD_BATCH = "massProdBatch";
    public final static String DSN = "dsn";
    public final static String DEVICE_SERIAL = "deviceSerial";
    public final static String DEVICE_ID = "deviceId";
    public static final String JIG_TIME_STAMP = "jigTimeStamp";

    @NotNull
    String deviceSerial;
    @NotNull
    String deviceId;
    String pcbType;
    String massProdBatch;
    @NotNull
    long jigTimeStamp;
    /**
     * Kept out of JSON; it is set from the timeStamp argument of from() or through its setter.
     */
    @JsonIgnore
    @Setter
    long serverTimeStamp;

    String imei;
    String iccid;
    String imsi;
    String msisdn;
    String eid;

    @JsonIgnore
    @Override
    public String getSource() {
        // Fixed source tag; it is excluded from JSON so it is not serialized as a property.
        return "testJig";
    }

    /**
     * The jig timestamp must be present and numeric, or this throws NullPointerException or
     * NumberFormatException; a null timeStamp also throws when it is unboxed to long.
     */
    public static TestJigResults from(Map<String, String> entry, Long timeStamp) {
        return new TestJigResults(entry.get(DEVICE_SERIAL), entry.get(DEVICE_ID), entry.get(PCB_TYPE),
                entry.get(MASS_PROD_BATCH), Long.parseLong(entry.get(JIG_TIME_STAMP).toString()), timeStamp,
                entry.get(IMEI), entry.get(ICCID), entry.get(IMSI), entry.get(MSISDN), entry.get(EID));
    }

    public TestJigResults(@NotNull String deviceSerial, @NotNull String deviceId,
                          String pcbType, String massProdBatch, @NotNull long jigTimeStamp, long serverTimeStamp, String imei,
                          String iccid, String imsi, String msisdn, String eid) {
        this.deviceSerial = deviceSerial;
        this.deviceId = deviceId;
        this.pcbType = pcbType;
        this.massProdBatch = massProdBatch;
        this.jigTimeStamp = jigTimeStamp;
        this.serverTimeStamp = serverTimeStamp;
        this.imei = imei;
        this.iccid = iccid;
        this.imsi = imsi;
        this.msisdn = msisdn;
        this.eid = eid;
    }

}
