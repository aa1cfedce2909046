/*
 * Binds the metadata validator to one table and one invalid-data handler, forwarding every check
 * to the interface's static helpers and every problem to the handler.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.inviu.ag.plugin.service.DataRecord;

public class IotSensorMetadataValidatorImpl implements IotSensorMetadataValidator {
    private IoTInvalidDataHandler _invalid;
    private Table _table;

    public IotSensorMetadataValidatorImpl(IoTInvalidDataHandler invalid, Table table) {

        _invalid = invalid;
        _table = table;
    }

    @Override
    public void handle(InvalidIotSensorMetadataException e) {
        _invalid.handle(e);
    }

    @Override
    public void validate(final DataRecord record) {
        // Routes a plain record through validateRow, which casts it and comes back to
        // validate(IotMetadata).
        IotSensorMetadataValidator.validateRow(this, record);
    }

    /**
     * Validating an entry against its column
     *
     * @return whether the value is accepted for its column
     */
    @Override
    public boolean validateType(String entryKey, Object object) {
        // Problems are already reported through handle, so a false return has a matching handler
        // call.
        return IotSensorMetadataValidator.validateEntry(this, entryKey, object);
    }

    @Override
    public void validate(IotMetadata record) {
        IotSensorMetadataValidator.validateAllEntries(this, record);
    }

    @Override
    public Table table() {
        return _table;
    }
}
