/*
 * Typed view over a DataRecord map for one MIME payload: getters and setters read and write fixed
 * string keys, and fromFile builds a record from the bytes of a file. Type, size, reserved and
 * data are stored as given. The serial number, the binary record id and the RCT value are first
 * wrapped by DataTypeRegistry.valueMap.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PictureFormat;
import com.talrovik.inviu.ag.plugin.service.DataRecord;
import enums.EnumValues;
import enums.NamedValue;
import column.definition.DataTypeRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IoTMimeData extends DataRecord {

    private static final Logger log = LoggerFactory.getLogger(IoTMimeData.class);

    /**
     * Starts from an empty HashMap, so a new record holds no keys until its setters run.
     */
    public IoTMimeData() {
        super(new HashMap<>());
    }

    public String getData() {
        return super.getNullableString("mimeData_mimeData");
    }

    public Long getDataSize() {
        return super.getAsLong("mimeData_mimeDataSizeBytes");
    }

    public String getMimeType() {
        return super.getNonNullableString("mimeData_mimeDataType");
    }

    public Long getReserved() {
        return super.getAsLong("mimeData_mimeReserved");
    }

    public String getSerialNumber() {
        return super.getNonNullableString("DSN");
    }

    public void setData(Object data) {
        super.nonNullPut("mimeData_mimeData", data);
    }

    public void setDataSize(Long dataSize) {
        super.nonNullPut("mimeData_mimeDataSizeBytes", dataSize);
    }

    public void setMimeType(String mimeType) {
        super.nonNullPut("mimeData_mimeDataType", mimeType);
    }

    public void setReserved(Integer reserved) {
        super.nonNullPut("mimeData_mimeReserved", reserved);
    }

    public void setSerialNumber(String DSN) {
        super.nonNullPut("DSN", DataTypeRegistry.valueMap(DSN));
    }

    public void setTechDataBinaryRecordId(BigInteger id) {
        super.nonNullPut("mimeData_binaryRecordId", DataTypeRegistry.valueMap(id));
    }

    public void setTechDataRTC(Long rtc) {
        super.nonNullPut("RCT", DataTypeRegistry.valueMap(rtc));
    }

    /**
     * The result is always an IoTMimeDataBinary with reserved set to 0.
     */
    public static IoTMimeData fromFile(final String mimeType, final File file) {
        IoTMimeData result = new IoTMimeDataBinary();
        result.setMimeType(mimeType);
        result.setReserved(0);
        // DataSize is the raw file length, not the encoded length: a 300-byte file stores 300 here
        // but 400 Base64 characters in Data.
        result.setDataSize(file.length());
        try (FileInputStream inStream = new FileInputStream(file)) {
            // readFully requires exactly available() bytes and throws EOFException if the stream
            // ends early. Base64 output is ASCII, so the default charset used by new String leaves
            // it unchanged.
            byte[] data = Base64.encodeBase64(IOUtils.readFully(inStream, inStream.available()));
            result.setData(new String(data));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException("Unable to read file " + file, e);
        }
        return result;
    }

    /**
     * Adds no members; fromFile returns this type.
     */
    public static class IoTMimeDataBinary extends IoTMimeData {
    }

    /**
     * JPEG and PNG take their string values from PictureFormat, and fromValue looks up a constant
     * by that value through EnumValues.find.
     */
    public enum BinaryMimeType implements NamedValue {
        JPEG(PictureFormat.JPEG.value()), PNG(PictureFormat.PNG.value());

        private final String value;

        BinaryMimeType(String value) {
            this.value = value;
        }

        public static BinaryMimeType fromValue(String value) {
            return EnumValues.find(BinaryMimeType.class, value, true);
        }

        @Override
        public String value() {
            return value;
        }
    }

}
