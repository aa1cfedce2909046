package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;
import java.util.Objects;

/**
 * Line item row. It serves as its own row facade and uses the NFC number as its grouping name.
 */
public class IoTItem extends DataRecord implements Grouping, Sectioned {
    /**
     * comment to the line.
     */
    public static final String item_comment = "item_comment";

    /**
     * Timestamp when device was assigned.
     */
    public static final String item_deviceAssignmentTime = "item_deviceAssignmentTime";

    /**
     * NFC number.
     */
    public static final String item_NFC = "item_NFC";

    /**
     * Item number.
     */
    public static final String item_number = "item_number";

    /**
     * Section name of the line item.
     */
    public static final String item_sectionName = "item_sectionName";

    /**
     * SSO user name of the line item.
     */
    public static final String item_ssoUserName = "item_ssoUserName";

    /**
     * Device serial number.
     */
    public static final String tDSN = "tDSN";

    /**
     * @param row existing row data
     */
    public IoTItem(Map<String, Object> row) {
        super(row);
    }

    /**
     * getValue of comment.
     *
     * @return comment to the line item
     */
    public String getComments() {
        return getAsString(IoTItem.item_comment);
    }

    /**
     * getValue of device asignment time.
     *
     * @return the timestamp when device was assigned
     */
    public Long getDeviceAssignmentTime() {
        return getAsLong(IoTItem.item_deviceAssignmentTime);
    }

    /**
     * getValue of tDSN.
     *
     * @return string of device serial number
     */
    public String getDeviceSerialNumber() {
        // Returns null when tDSN is absent, unlike getSectionId, which returns the string "null".
        return Objects.toString(getRow().get(tDSN), null);
    }

    /**
     * getValue of NFC.
     *
     * @return NFC number of the item
     */
    public String getItemNFC() {
        return getAsString(IoTItem.item_NFC);
    }

    /**
     * getValue of number.
     *
     * @return number of the line item
     */
    public String getItemNumber() {
        return getAsString(IoTItem.item_number);
    }

    /**
     * getValue of NFC.
     *
     * @return NFC number of the item
     */
    public String getNFC() {
        return getAsString(IoTItem.item_NFC);
    }

    /**
     * getValue of NFC.
     *
     * @return NFC number of the item, string based
     */
    @Override
    public String getName() {
        // The name is the NFC number, the same value that getItemNFC and getNFC return.
        return getItemNFC();
    }

    /**
     * getValue of Section name.
     *
     * @return section name of the line item
     */
    @Override
    public Map<String, Object> getSection() {
        return getSectionName();
    }

    /**
     * @return section identifier
     */
    @Override
    public String getSectionId() {
        // A section without "id" yields the string "null", because Objects.toString is called here
        // without a default.
        return Objects.toString(getSection().get("id"));
    }

    /**
     * getValue of Section name.
     *
     * @return section name of the line item
     */
    public Map<String, Object> getSectionName() {
        return getAsMap(IoTItem.item_sectionName);
    }

    /**
     * getValue of SSO username.
     *
     * @return SSO user name of the line item
     */
    public Map<String, Object> getSsoUserName() {
        return getAsMap(IoTItem.item_ssoUserName);
    }

    /**
     * set the value of TDSN.
     *
     * @param tDSN device serial number
     */
    public void setDeviceSerialNumber(String tDSN) {
        // The literal "tDSN" is the same key as the tDSN constant that IoTItemEdit uses.
        super.nonNullPut("tDSN", tDSN);
    }

    /**
     * Returns this item as a row facade.
     */
    @Override
    public DataRecord asRowFacade() {
        // No copy is made: the item itself is the DataRecord.
        return this;
    }

    public static class IoTItemEdit extends IoTItem {

        public IoTItemEdit(Map<String, Object> row) {
            super(row);
        }

        public void setComments(String comments) {
            super.nonNullPut(IoTItem.item_comment, comments);
        }

        public void setDeviceAssignmentTime(Long deviceAssignmentTime) {
            super.nonNullPut(IoTItem.item_deviceAssignmentTime, deviceAssignmentTime);
        }

        @Override
        public void setDeviceSerialNumber(String tDSN) {
            super.nonNullPut(IoTItem.tDSN, tDSN);
        }

        public void setItemNumber(String itemNumber) {
            super.nonNullPut(IoTItem.item_number, itemNumber);
        }

        public void setNFC(String NFC) {
            super.nonNullPut(IoTItem.item_NFC, NFC);
        }

        /**
         * Unlike the other setters, this one and setSsoUserName bypass nonNullPut and write
         * straight into getRow().
         */
        public void setSectionName(Map<String, Object> section) {
            super.getRow().put(IoTItem.item_sectionName, section);
        }

        public void setSsoUserName(Map<String, Object> ssoUserName) {
            super.getRow().put(IoTItem.item_ssoUserName, ssoUserName);
        }
    }
}
