/*
 * Holds a device status row and keeps two static registries that say which incoming fields feed a
 * status column. One registry covers metadata properties written as "group_property" strings, and
 * the other covers payload table and column pairs. Callers query a registry through
 * isDeviceStatusMetadataProperty or isDeviceStatusPayloadProperty, which return every mapping
 * whose deviceStatusColumnFor gives a non-null column, or an empty list when none applies. The
 * numeric getters turn any read failure into null. record copies a StillAliveSensor's battery
 * level and creation timestamp into the row.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.IoTMetadataProperties.MetadataGroup;
import com.talrovik.inviu.ag.service.iiot.IoTMetadataProperties.MetadataProperty;
import com.talrovik.inviu.ag.service.iiot.model.StillAliveSensor;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.collections4.ComparatorUtils;

/**
 * Status record of an IoT device, with mappings from metadata properties
 * and payload columns to device status columns.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class IoTDeviceStatus extends DataRecord
                        implements StillAliveAware {

    /**
     * Public, static and mutable: filled once by the static initializer and shared by every caller
     * in the class loader.
     */
    public static List<MetadataDeviceStatusMapping> deviceStatusMetadataFields = new ArrayList<>();
    public static List<PayloadDeviceStatusMapping> payloadStatusMetadataFields = new ArrayList<>();

    /**
     * Returns the metadata mappings that map the given property to a device status column.
     */
    public static List<MetadataDeviceStatusMapping> isDeviceStatusMetadataProperty(String property) {
        // For example, "pow_EBEOL" matches the ebeolMapping and yields a one-element list, while
        // "pow" or an unknown name yields an empty list.
        return deviceStatusMetadataFields.stream()
                .filter(x -> (x.deviceStatusColumnFor(property) != null))
                .collect(Collectors.toList());
    }

    public static List<PayloadDeviceStatusMapping> isDeviceStatusPayloadProperty(String withName, String andColumn) {
        // The pair is wrapped in a TableColumn. For example, ("trackingEvents", "te_bV") returns
        // the batteryVoltage mapping, and any other pair returns an empty list.
        return payloadStatusMetadataFields.stream()
                .filter(x -> x.deviceStatusColumnFor(new TableColumn(withName,andColumn))
                        != null)
                .collect(Collectors.toList());
    }

    /**
     * These strings serve both as row keys and as the status column names that the mappings
     * return.
     */
    public static final String estimatedBatteryReplacementDate = "estimatedBatteryReplacementDate";
    public static final String batteryVoltage                  = "batteryVoltage";
    public static final String temperature                     = "temperature";
    public static final String DSN                             = "DSN";
    public static final String deviceName                      = "deviceName";
    public static final String lastStillAlive                  = "lastStillAlive";

    static {

        // Registers one metadata mapping and two payload mappings. The payload table names come
        // from SensorFunction constants, and the column names are the payload column names.
        MetadataDeviceStatusMapping ebeolMapping = new MetadataDeviceStatusMapping(
                estimatedBatteryReplacementDate,
                new GroupProperty(MetadataGroup.pow, MetadataProperty.EBEOL));
        deviceStatusMetadataFields.add(ebeolMapping);

        PayloadDeviceStatusMapping temperatureMapping = new PayloadDeviceStatusMapping(
                temperature, SensorFunction.temperatureMeasurements, "tm_value");
        payloadStatusMetadataFields.add(temperatureMapping);

        PayloadDeviceStatusMapping batteryVoltageMapping = new PayloadDeviceStatusMapping(
                batteryVoltage, SensorFunction.trackingEvents, "te_bV");
        payloadStatusMetadataFields.add(batteryVoltageMapping);

    }

    public IoTDeviceStatus() {
        this(new HashMap<>());
    }

    public IoTDeviceStatus(Map<String, Object> row) {
        super(row);
    }

    @JsonProperty(value = "batteryVoltage")
    public Double getBatteryVoltage() {
        try {
            // Any failure reading or converting the value gives null instead of an exception.
            return super.getAsDouble(batteryVoltage);
        } catch (Exception e) {
            return null;
        }
    }

    public String getDeviceSerialNumber() {
        // The DSN column holds a map, and the serial string is stored under its "value" key.
        return (String)super.getAsMap(DSN).get("value");
    }

    @JsonProperty(value = "estimatedBatteryReplacementDate")
    public Long getEstimatedBatteryReplacementDate() {
        try {
            return super.getAsLong(estimatedBatteryReplacementDate);
        } catch (Exception e) {
            return null;
        }
    }

    @JsonProperty(value = "temperature")
    public Double getTemperature() {
        try {
            return super.getAsDouble(temperature);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void record(StillAliveSensor sensor) {
        // The sensor's battery level is stored in the batteryVoltage column, so getBatteryVoltage
        // reads it back.
        setBatteryLevel(sensor.getBatteryLevel());
        setLastStillAlive(sensor.getRecordCreationTimestamp());
    }

    private void setBatteryLevel(Object powerLevel) {
        super.nonNullPut(batteryVoltage, powerLevel);
    }

    public void setDeviceName(Map<String, Object> deviceName) {
        getRow().put(IoTDeviceStatus.deviceName, deviceName);
    }

    public void setDeviceSerialNumber(Map<String, Object> dsn) {
        getRow().put(IoTDeviceStatus.DSN, dsn);
    }

    private void setLastStillAlive(long lastStillAlive) {
        super.nonNullPut(IoTDeviceStatus.lastStillAlive, lastStillAlive);
    }

    /**
     * Maps a source field to a device status column, or to null if the mapping does not apply.
     */
    public interface DeviceStatusMapping<T> {
        public String deviceStatusColumnFor(T property);
    }

    /**
     * A metadata group and property pair.
     */
    @Data
    @AllArgsConstructor
    public static class GroupProperty implements Comparable<GroupProperty>{
        /**
         * nullsFirst covers only a null GroupProperty. The grp and prop keys themselves are
         * compared in enum declaration order.
         */
        private static final Comparator<GroupProperty> grpCompare =
                Comparator.nullsFirst(Comparator.comparing(GroupProperty::getGrp));
        private static final Comparator<GroupProperty> propCompare =
                Comparator.nullsFirst(Comparator.comparing(GroupProperty::getProp));

        static final Comparator<GroupProperty> grpPropComparator =
                ComparatorUtils.chainedComparator(grpCompare, propCompare);

        MetadataGroup grp;
        MetadataProperty prop;
        @Override
        public boolean equals(Object obj) {
            // instanceof is false for null, so equals(null) returns false before any comparison is
            // made.
            if (!(obj instanceof GroupProperty)) {
                return false;
            }

            GroupProperty other = (GroupProperty)obj;
            return compareTo(other) == 0 ? true: false;
        }
        @Override
        public int hashCode() {
            // The hash is (grp.hashCode() + prop.hashCode()) * 31. Equal objects hold the same
            // enum constants, so they get the same hash.
            final int grpHash = grp.hashCode() * 31;
            final int propHash = prop.hashCode() * 31;
            return grpHash + propHash;
        }
        @Override
        public int compareTo(GroupProperty o) {
            return grpPropComparator.compare(this,o);
        }
    }

    /**
     * This converts metadata property information to device status information
     */
    @Data
    @AllArgsConstructor
    public static class MetadataDeviceStatusMapping implements DeviceStatusMapping<String>{
        String deviceStatusColumn;
        GroupProperty groupProperty;

        @Override
        public String deviceStatusColumnFor(String property) {

            // Splits on "_" and uses only the first two tokens. "pow_EBEOL" gives pow and EBEOL,
            // and "pow_EBEOL_x" matches the same way. With fewer than two tokens, nextToken throws
            // NoSuchElementException. A name that is not an enum constant makes valueOf throw
            // IllegalArgumentException. Both are caught below and the method returns null.
            StringTokenizer st = new StringTokenizer(property, "_");
            String p_grp = null;
            String p_prop = null;
            String colStatus = null;
            try {
                p_grp = st.nextToken();
                p_prop = st.nextToken();

                MetadataGroup metadataGroup = MetadataGroup.valueOf(p_grp);
                MetadataProperty metadataProperty = MetadataProperty.valueOf(p_prop);
                // Uses GroupProperty.equals, which compares group then property through the
                // chained comparator.
                if (groupProperty.equals(new GroupProperty(metadataGroup, metadataProperty))) {
                    colStatus = deviceStatusColumn;
                }
            } catch (Exception x) {
                // do nothing as this is used for detection
            }
            return colStatus;
        }

    }

    /**
     * This converts table.column information to device status information
     */
    @Data
    public static class TableColumn implements Comparable<TableColumn> {
        /**
         * As with GroupProperty, nullsFirst covers only a null TableColumn. Table and column
         * strings are compared lexicographically, table first.
         */
        private static final Comparator<TableColumn> tableCompare =
                Comparator.nullsFirst(Comparator.comparing(TableColumn::getTable));
        private static final Comparator<TableColumn> columnCompare =
                Comparator.nullsFirst(Comparator.comparing(TableColumn::getColumn));

        static final Comparator<TableColumn> tableColumnComparator =
                ComparatorUtils.chainedComparator(tableCompare, columnCompare);

        String table, column;
        /**
         * @param table
         * @param column
         */
        public TableColumn(String table, String column) {
            super();
            this.table = table;
            this.column = column;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TableColumn)) {
                return false;
            }
            TableColumn other = (TableColumn)obj;
            return compareTo(other) == 0? true : false;
        }
        @Override
        public int hashCode() {
            final int tableHash = (table.hashCode()*31);
            final int columnHash = (column.hashCode()*31);
            // Equivalent to (table.hashCode() + column.hashCode()) * 31. A swapped pair hashes
            // alike, but equals still tells the two apart.
            return tableHash+columnHash;
        }
        @Override
        public int compareTo(TableColumn o) {
            return tableColumnComparator.compare(this, o);
        }
    }

    @Data
    @AllArgsConstructor
    public static class PayloadDeviceStatusMapping implements DeviceStatusMapping<TableColumn>{
        String deviceStatusColumn;
        SensorFunction table;
        String columnName;

        @Override
        public String deviceStatusColumnFor(TableColumn tableColumn) {
            // The SensorFunction constant's name() is the table name. For example, trackingEvents
            // with "te_bV" equals TableColumn("trackingEvents", "te_bV"), so the result is
            // "batteryVoltage"; any other pair gives null.
            boolean found = new TableColumn(table.name(), columnName).equals(tableColumn);
            return  found ? deviceStatusColumn : null;
        }
    }

}
