/*
 * Checks a sensor data row against a table's columns. Every key that has no column in the table is
 * removed from the row, reported to the invalid-data handler and logged.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates whether properties of the sensor data
 * correspond to columns defined for the table; others are dropped and reported.
 */
public class IotSensorDataValidatorImpl implements IotSensorDataValidator {
    final static Logger logger = LoggerFactory.getLogger(IotSensorDataValidatorImpl.class);

    private Table _table;
    private IoTInvalidDataHandler _invalid;

    public IotSensorDataValidatorImpl(Table table, IoTInvalidDataHandler invalid) {
        this._table = table;
        this._invalid = invalid;
    }

    @Override
    public void validate(final IotSensorData data) {

        Stream<Map.Entry<String, Object>> stream = data.getRow().entrySet().stream();
        // Collecting the partition first reads the whole row before any removal, so no entry is
        // removed while its entry stream is open; true holds keys with a column, false the rest.
        Map<Boolean, List<Map.Entry<String, Object>>> partitions = stream.collect(
                Collectors.partitioningBy((Map.Entry<String, Object> e) -> _table.getColumnByName(e.getKey()) != null)
        );
        List<Map.Entry<String, Object>> invalid = partitions.get(Boolean.FALSE);
        Consumer<Map.Entry<String, Object>> notifier = new Consumer<Map.Entry<String, Object>>() {

            @Override
            public void accept(Map.Entry<String, Object> invalidData) {
                // Each dropped key becomes an exception carrying the record's RCT timestamp, the
                // key and the value as text; e.g. key "foo" with value 5 gives "5".
                Object e = data.getRow().remove(invalidData.getKey());
                _invalid.handle(new InvalidIotSensorDataException(data.getRecordCreationTimestamp(), invalidData.getKey(), String.valueOf(invalidData.getValue())));
                logger.warn("Property {} does not map to a column in table {} {} and the value of {} was dropped: {}", invalidData.getKey(), _table.getName(), _table.getId(), invalidData.getValue(), e);
            }
        };
        invalid.stream().forEach(notifier);

    }
}
