/*
 * Defines metadata validation against a table, with static helpers that implementations delegate
 * to. validate(IotMetadata) walks the row and sends each entry through validateType. An entry
 * passes only when its key names a table column and EntryValidator accepts the value. Otherwise
 * the problem goes to handle and the entry is removed from the row.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.inviu.ag.plugin.service.DataRecord;

import app.table.error.TableException;

import app.validation.EntryValidator;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IotSensorMetadataValidator extends IotSensorPayloadValidator {

    Logger logger = LoggerFactory.getLogger(IotSensorMetadataValidator.class);


    static void validateRow(IotSensorMetadataValidator validator, DataRecord record) {
        // The cast throws ClassCastException for any record that is not an IotMetadata.
        validator.validate((IotMetadata) record);
    }

    static void validateAllEntries(IotSensorMetadataValidator validator, IotMetadata record) {
        // entries failing the type check are removed from the row

        Iterator<Map.Entry<String, Object>> iterator = record.getRow().entrySet().iterator();
        Consumer<Map.Entry<String, Object>> peeker = new Consumer<Map.Entry<String, Object>>() {
            @Override
            public void accept(Map.Entry<String, Object> e) {
                String key = e.getKey();
                Object value = e.getValue();
                if (!validator.validateType(key, value)) {
                    // Removal goes through the same iterator that feeds the consumer, so the row
                    // map is changed in place.
                    iterator.remove();
                }

            }
        };


        iterator.forEachRemaining(peeker);
    }


    /*
     * Checks that a column exists for the entry and that the value fits it;
     * otherwise the problem is handed to the validator.
     */
    static boolean validateEntry(IotSensorMetadataValidator validator, String entryKey, Object object) {
        boolean output = false;
        Table table = validator.table();
        Column column = table.getColumnByName(entryKey);
        // An unknown key is reported but not logged; e.g. key "color" with value 3 gives a message
        // ending "value provided was '3'".
        if (column == null) {
            validator.handle(new InvalidIotSensorMetadataException(entryKey, "Metadata Column does not exist; value provided was '" + object + "'"));
        } else {
            try {
                EntryValidator.validateColumnValue(object, column, table);
                // Reached only when validateColumnValue returns without a TableException, so true
                // means the column exists and accepts the value.
                output = true;
            } catch (TableException e) {
                validator.handle(new InvalidIotSensorMetadataException(entryKey, e.getMessage()));
                logger.warn("Dropping metadata property {} with value {} bc of error {}", entryKey, object, e.getMessage());
            }


        }

        return output;

    }

    void handle(InvalidIotSensorMetadataException e) ;

    Table table();

    @Override
    void validate(final DataRecord record);

    void validate(IotMetadata record);

    boolean validateType(String entryKey, Object object);


}
