/*
 * Wraps a configuration-file row and exposes the CRC stored under its hash key. The nested edit
 * subclass is built from an existing record's row so that a new CRC can be written.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

public class IoTConfigurationFile extends DataRecord {

    public static class IoTConfigurationFileEdit extends IoTConfigurationFile {
        public IoTConfigurationFileEdit( IoTConfigurationFile source) {
            super(source.getRow());
        }

        public void setCrc(Long crc) {
            super.nonNullPut("configurationFiles_hash", crc);
        }
    }

    public IoTConfigurationFile(Map<String, Object> sourceData) {
        super(sourceData);
    }

    public Long getCrc() {
        return getAsLong("configurationFiles_hash");
    }
}
