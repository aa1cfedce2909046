/*
 * Applies the same group-to-property scheme as hardware info to device metadata. Nine groups list
 * their properties, each property holds a column data type, and a static block builds one map
 * keyed by group name plus property name. forColumnName reverses a key into its property and
 * group, and main prints every key as a table row. Lat, Lon and FV belong to no group, so they get
 * no key.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

import column.definition.DataTypeRegistry;
import app.form.DataTypeDefinition;

public class IoTMetadataProperties {
    /**
     * Filled only by the static block below and returned as-is by getAllColumns, so every caller
     * shares the same map.
     */
    private static final Map<String, MetadataProperty> allColumns = new HashMap<>();
    static {
        EnumSet.allOf(MetadataGroup.class).stream().forEach(
            new Consumer<MetadataGroup>() {
                private void putColumn(MetadataGroup type, MetadataProperty column) {
                    // The wifi list names MAC twice, and the second put writes to the same
                    // "wifiMAC" key. The nine lists hold 57 entries in total, but the map ends up
                    // with 56 keys.
                    MetadataProperty previous = allColumns.put(type.name() + column.getName(), column);
                }

                @Override
                public void accept(MetadataGroup type) {
                    type.getProperties().stream().forEach(field -> putColumn(type, field));
                }
            });
    }

    public static Pair<MetadataProperty, MetadataGroup> forColumnName(String name) {
        MetadataProperty column = allColumns.get(name);
        // For "gnssHt", indexOf("Ht") is 4 and substring(0, 4) is "gnss", which valueOf turns into
        // the group. This relies on group names being lowercase and property names starting
        // uppercase, so the first match sits right after the prefix. An unknown name leaves column
        // null, and getName then throws a NullPointerException.
        return Pair.of(
            column,
            MetadataGroup.valueOf(
                name.substring(0, name.indexOf(column.getName()))
            )
        );
    }

    /**
     * Prints a pipe-delimited table to standard output with one row per key. The first column
     * holds the key prefixed with system_table_resource_device_metadata., the second the key
     * prefixed with system_table_resource_device_technicalData., and the third is left empty.
     */
    public static void main(String[] args) {
        // The buffer is effectively final, so the anonymous consumer below can append to it.
        StringBuffer sb = new StringBuffer();
        sb.append("|old key|new key|new value EN|");
        sb.append("\n");
        Map<String, MetadataProperty> columns = getAllColumns();
        // Rows follow HashMap iteration order, which is neither sorted nor guaranteed to stay the
        // same when the key set changes.
        columns.entrySet().stream().forEach(
            new Consumer<Map.Entry<String, MetadataProperty>>() {
                @Override
                public void accept(Map.Entry<String, MetadataProperty> entry) {
                    String key = entry.getKey();
                    sb.append("|");
                    sb.append("system_table_resource_device_metadata.");
                    sb.append(key);
                    sb.append("|");
                    sb.append("system_table_resource_device_technicalData.");
                    sb.append(key);
                    sb.append("|");
                    sb.append("|");
                    sb.append("\n");
                }
            });
        System.out.println(sb.toString());
    }

    /**
     * @return map that contains all columns in with type name + column name keys and column objects as values
     */
    public static Map<String, MetadataProperty> getAllColumns() {
        return allColumns;
    }

    /**
     * Several properties, such as SS, PC and MAC, appear in more than one group, and the group
     * prefix in each key keeps their entries apart.
     */
    public enum MetadataGroup {
        cnt(Arrays.asList(MetadataProperty.Thr, MetadataProperty.S)),
        ble(Arrays.asList(MetadataProperty.SS, MetadataProperty.PC, MetadataProperty.PCM, MetadataProperty.SUT,
                MetadataProperty.SUTM, MetadataProperty.Near, MetadataProperty.MAC)),
        lora(Arrays.asList(MetadataProperty.SS, MetadataProperty.PC, MetadataProperty.PCM, MetadataProperty.SUT,
                MetadataProperty.SUTM, MetadataProperty.Near, MetadataProperty.PCap, MetadataProperty.PRej)),
        net(Arrays.asList(MetadataProperty.IPA)),
        pow(Arrays.asList(MetadataProperty.RSLF, MetadataProperty.ECSLF, MetadataProperty.BCR, MetadataProperty.APCPR,
                MetadataProperty.EBEOL)),
        gnss(Arrays.asList(MetadataProperty.Coord, MetadataProperty.Ht, MetadataProperty.SIV, MetadataProperty.SFF,
                MetadataProperty.P, MetadataProperty.S, MetadataProperty.H)),
        gprs(Arrays.asList(MetadataProperty.SS, MetadataProperty.MCC, MetadataProperty.Coord, MetadataProperty.MNC)),
        tech(Arrays.asList(MetadataProperty.BL, MetadataProperty.ECSLR, MetadataProperty.ComC, MetadataProperty.GoD,
                MetadataProperty.LRS, MetadataProperty.ET, MetadataProperty.MTRIB, MetadataProperty.EV,
                MetadataProperty.BPP)),
        wifi(Arrays.asList(MetadataProperty.SS, MetadataProperty.SSID, MetadataProperty.VAPL, MetadataProperty.NVAP,
                MetadataProperty.MAC, MetadataProperty.UAP, MetadataProperty.EncT, MetadataProperty.LIP,
                MetadataProperty.PC, MetadataProperty.PCM, MetadataProperty.SUT, MetadataProperty.SUTM,
                MetadataProperty.Near, MetadataProperty.MAC));

        private List<MetadataProperty> _properties;

        MetadataGroup(List<MetadataProperty> properties) {
            _properties = properties;
        }

        public List<MetadataProperty> getProperties() {
            return _properties;
        }
    }

    public enum MetadataProperty implements ValueTypeEnum {

        /**
         * Each constant looks up its data type by registry name ("number", "text" or "dateTime")
         * when the enum is initialized.
         */
        SS(DataTypeRegistry.getColumnDefinition("number")), Coord(DataTypeRegistry.getColumnDefinition("number")), Lat(DataTypeRegistry.getColumnDefinition("number")),
        Lon(DataTypeRegistry.getColumnDefinition("number")), Ht(DataTypeRegistry.getColumnDefinition("number")), SIV(DataTypeRegistry.getColumnDefinition("number")),
        SFF(DataTypeRegistry.getColumnDefinition("number")), P(DataTypeRegistry.getColumnDefinition("number")), S(DataTypeRegistry.getColumnDefinition("number")),
        H(DataTypeRegistry.getColumnDefinition("number")), Thr(DataTypeRegistry.getColumnDefinition("number")), MCC(DataTypeRegistry.getColumnDefinition("text")),
        MNC(DataTypeRegistry.getColumnDefinition("text")), IPA(DataTypeRegistry.getColumnDefinition("text")), RSLF(DataTypeRegistry.getColumnDefinition("number")),
        BCR(DataTypeRegistry.getColumnDefinition("number")), APCPR(DataTypeRegistry.getColumnDefinition("number")), EBEOL(DataTypeRegistry.getColumnDefinition("dateTime")),
        ECSLF(DataTypeRegistry.getColumnDefinition("number")), FV(DataTypeRegistry.getColumnDefinition("text")), BL(DataTypeRegistry.getColumnDefinition("number")),
        ECSLR(DataTypeRegistry.getColumnDefinition("text")), ComC(DataTypeRegistry.getColumnDefinition("text")), GoD(DataTypeRegistry.getColumnDefinition("text")),
        LRS(DataTypeRegistry.getColumnDefinition("dateTime")), ET(DataTypeRegistry.getColumnDefinition("text")), MTRIB(DataTypeRegistry.getColumnDefinition("number")),
        EV(DataTypeRegistry.getColumnDefinition("number")), SSID(DataTypeRegistry.getColumnDefinition("text")), VAPL(DataTypeRegistry.getColumnDefinition("text")),
        NVAP(DataTypeRegistry.getColumnDefinition("text")), MAC(DataTypeRegistry.getColumnDefinition("text")), UAP(DataTypeRegistry.getColumnDefinition("text")),
        EncT(DataTypeRegistry.getColumnDefinition("text")), LIP(DataTypeRegistry.getColumnDefinition("text")), PC(DataTypeRegistry.getColumnDefinition("number")),
        PCM(DataTypeRegistry.getColumnDefinition("number")), SUT(DataTypeRegistry.getColumnDefinition("dateTime")), SUTM(DataTypeRegistry.getColumnDefinition("dateTime")),
        Near(DataTypeRegistry.getColumnDefinition("text")), PCap(DataTypeRegistry.getColumnDefinition("number")), PRej(DataTypeRegistry.getColumnDefinition("number")),

        BPP(DataTypeRegistry.getColumnDefinition("text"));

        private final DataTypeDefinition dataType;

        MetadataProperty(DataTypeDefinition type) {
            dataType = type;
        }

        @Override
        public DataTypeDefinition dataType() {
            return dataType;
        }

        /**
         * The static block builds keys from getName rather than name(), and both give the
         * constant's name here.
         */
        @Override
        public String getName() {
            return name();
        }
    }
}
