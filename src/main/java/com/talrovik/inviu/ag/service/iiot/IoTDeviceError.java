/*
 * Holds one error metadata entry for a device: its serial under tDSN, a key and value pair, and
 * device and insert timestamps, each written through nonNullPut.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;

public class IoTDeviceError extends DataRecord {

    public IoTDeviceError() {
        super(new HashMap<String, Object>());
    }

    public Long getInsertTimestamp() {
        return super.getAsLong("metaData_insertTs");
    }

    /**
     * Reads the serial with the non-nullable accessor, whereas IoTDevice reads the same key
     * through Objects.toString.
     */
    public String getSerialNumber() {
        return super.getNonNullableString("tDSN");
    }

    public void setData(String cfid, Object jsonData) {
        super.nonNullPut("metaData_key", cfid);
        super.nonNullPut("metaData_value", jsonData);
    }

    public void setDeviceTs(long tsMeta) {
        super.nonNullPut("metaData_deviceTs", tsMeta);
    }

    public void setInsertTs(long tsInsert) {
        super.nonNullPut("metaData_insertTs", tsInsert);
    }

    public void setSerialNumber(String sn) {
        super.nonNullPut("tDSN", sn);
    }

}
