/*
 * Holds one metadata row as a key-to-value map, with typed accessors for the device serial under
 * tDSN, the gateway serial under tGSN, the binary record id, payload, errors and RCT. The
 * validating constructor hands the new object to the validator at once. With
 * IotSensorMetadataValidatorImpl, entries whose column is missing or whose value fails the column
 * check are removed before the object is used.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.math.BigInteger;
import java.util.Map;
import java.util.TreeMap;

public class IotMetadata extends DataRecord {

    public IotMetadata(Map<String, Object> row, IotSensorMetadataValidator validator) {
        super(row);
        validator.validate(this);
    }

    public void applyMyOwnCreatedTimestamp() {
        // don't
    }

    public Number getBinaryRecordId() {
        return super.getAsNumber("technicalData_binaryRecordId");
    }

    public String getGatewaySerialNumber() {
        return getNullableString("tGSN");
    }

    public String getSerialNumber() {
        return getAsString("tDSN");
    }

    public void setBinaryRecordId(BigInteger id) {

        super.nonNullPut("technicalData_binaryRecordId", id);
    }

    public void setDataRTC(long millis) {

        // RCT is the same key that IotSensorData uses for its record creation timestamp.
        super.nonNullPut("RCT", millis);
    }

    public void setErrors(Object errors) {

        getRow().put("technicalData_invalidData", errors);
    }

    public void setGatewaySerialNumber(String gsn) {
        // Unlike the nonNullPut setters, this setter and the other plain setters write straight
        // into the row map, null included.
        getRow().put("tGSN", gsn);
    }

    public void setPayload(Object payload) {

        getRow().put("technicalData_payload", payload);
    }

    public void setSerialNumber(String serialNumber) {
        getRow().put("tDSN", serialNumber);
    }

    public IotMetadata() {
        super(new TreeMap<>());
    }

    public IotMetadata(Map<String, Object> row) {
        super(row);
    }
}
