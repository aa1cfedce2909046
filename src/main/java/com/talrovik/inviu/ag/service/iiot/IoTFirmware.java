/*
 * Firmware record backed by a row map, read through four fixed column keys plus an attachment list
 * under firmware_binary. The copy constructor starts from an empty HashMap and copies codename,
 * type, version and comments from any Firmware, so the binary attachment is not carried over.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IoTFirmware extends DataRecord implements Firmware {
    /**
     * @param src firmware object to copy
     */
    public IoTFirmware(Firmware src) {
        // Delegates to the row constructor so the setters below write into a fresh map rather than
        // into the source's row.
        this(new HashMap());
        setCodename(src.getCodename());
        setType(src.getType());
        setVersion(src.getVersion());
        setComments(src.getComments());
    }

    public List<Map<String, Object>> getAttachment() {
        return super.getAttachment("firmware_binary");
    }

    @Override
    public String getCodename() {
        return super.getNonNullableString("firmware_codename");
    }

    @Override
    public String getComments() {
        return super.getNonNullableString("firmware_comments");
    }

    @Override
    public String getType() {
        return super.getNonNullableString("firmware_type");
    }

    @Override
    public Long getVersion() {
        return super.getAsLong("firmware_version");
    }

    private void setCodename(String codename) {
        super.nonNullPut("firmware_codename", codename);
    }

    private void setComments(String comments) {
        super.nonNullPut("firmware_comments", comments);
    }

    private void setType(String type) {
        super.nonNullPut("firmware_type", type);
    }

    private void setVersion(Long version) {
        super.nonNullPut("firmware_version", version);
    }

    /**
     * @param row the row as a map
     */
    public IoTFirmware(Map<String, Object> row) {
        super(row);
    }
}
