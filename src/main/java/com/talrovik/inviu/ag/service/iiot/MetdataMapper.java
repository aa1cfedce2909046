/*
 * Turns raw maps into IotMetadata validated against one table.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;
import java.util.Map;

public class MetdataMapper {

    private IoTInvalidDataHandler _invalid;
    private Table _table;
    private List<Map<String, Object>> _sensorData;

    public MetdataMapper(IoTInvalidDataHandler invalid, Table table, List<Map<String, Object>> sensorData) {

        _invalid = invalid;
        _table = table;
        _sensorData = sensorData;
    }

    IotMetadata map(Map<String,Object> source){
        // A new validator is built on each call, and constructing IotMetadata removes entries that
        // fail the table check, reporting them to the stored handler.
        return new IotMetadata(source,new IotSensorMetadataValidatorImpl(_invalid,_table));
    }



}
