/*
 * Defines hardware-info groups, each listing the properties it carries, and a property enum whose
 * constants each hold a column data type. A static block flattens every group/property pair into
 * one lookup map keyed by group name followed by property name. forColumnName splits such a key
 * back into its property and group. CRC and EV appear in no group, so they get no key.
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

public class IoTHardwareInfoProperties {

    /**
     * Shared, mutable lookup filled once during class initialization. getAllColumns returns this
     * same map, so any change a caller makes also affects forColumnName.
     */
    private static final Map<String, HardwareInfoProperty> allColumns = new HashMap<>();

    static {
        EnumSet.allOf(HardwareInfoGroup.class).stream().forEach(
            new Consumer<HardwareInfoGroup>() {
                private void putColumn(HardwareInfoGroup type, HardwareInfoProperty column) {
                    // Prefixing with the group name keeps shared properties apart, for example
                    // "devT", "batT" and "gnssT".
                    HardwareInfoProperty previous = allColumns.put(type.name() + column.name(), column);
                }

                @Override
                public void accept(HardwareInfoGroup type) {
                    type.getProperties().stream().forEach(field -> putColumn(type, field));
                }
            });
    }

    public static Pair<HardwareInfoProperty, HardwareInfoGroup> forColumnName(String name) {
        HardwareInfoProperty column = allColumns.get(name);
        // Recovers the group from the part of the key before the property name. For "gprsIMEI",
        // indexOf("IMEI") is 4, so substring(0, 4) gives "gprs". This works because group names
        // are lowercase and property names begin uppercase. A key not in the map leaves column
        // null, and column.name() then throws a NullPointerException.
        return Pair.of(
                column, HardwareInfoGroup.valueOf(
                        name.substring(0, name.indexOf(column.name()))
                )
        );
    }

    /**
     * @return map that contains all columns in with type name + column name keys and column objects as values
     */
    public static Map<String, HardwareInfoProperty> getAllColumns() {
        return allColumns;
    }

    /**
     * Constant names form the key prefix, so renaming one changes every key built from it, and
     * valueOf in forColumnName must still accept that prefix.
     */
    public enum HardwareInfoGroup {
        dev(Arrays.asList(HardwareInfoProperty.T, HardwareInfoProperty.Rev, HardwareInfoProperty.FV,
                HardwareInfoProperty.Proc, HardwareInfoProperty.Rst)),
        bat(Arrays.asList(HardwareInfoProperty.T, HardwareInfoProperty.Mo, HardwareInfoProperty.Ma,
                HardwareInfoProperty.Cap)),
        lora(Arrays.asList(HardwareInfoProperty.MT)),
        gnss(Arrays.asList(HardwareInfoProperty.T, HardwareInfoProperty.V)),
        gprs(Arrays.asList(HardwareInfoProperty.IMEI, HardwareInfoProperty.IMSI)),
        b(Arrays.asList(HardwareInfoProperty.MAC)),
        w(Arrays.asList(HardwareInfoProperty.MAC));

        private List<HardwareInfoProperty> _properties;

        HardwareInfoGroup(List<HardwareInfoProperty> properties) {
            _properties = properties;
        }

        public List<HardwareInfoProperty> getProperties() {
            return _properties;
        }
    }

    public enum HardwareInfoProperty implements ValueTypeEnum {

        /**
         * Each constant looks up its definition in DataTypeRegistry when the enum is initialized,
         * which the outer static block triggers.
         */
        T(DataTypeRegistry.getColumnDefinition("text")),
        V(DataTypeRegistry.getColumnDefinition("text")),
        Rev(DataTypeRegistry.getColumnDefinition("number")),
        FV(DataTypeRegistry.getColumnDefinition("text")),
        CRC(DataTypeRegistry.getColumnDefinition("text")),
        Rst(DataTypeRegistry.getColumnDefinition("text")),

        Proc(DataTypeRegistry.getColumnDefinition("text")),
        IMSI(DataTypeRegistry.getColumnDefinition("text")),
        IMEI(DataTypeRegistry.getColumnDefinition("text")),
        Mo(DataTypeRegistry.getColumnDefinition("text")),
        Ma(DataTypeRegistry.getColumnDefinition("text")), Cap(DataTypeRegistry.getColumnDefinition("text")),
        MT(DataTypeRegistry.getColumnDefinition("text")),
        EV(DataTypeRegistry.getColumnDefinition("number")),
        MAC(DataTypeRegistry.getColumnDefinition("text"));

        private final DataTypeDefinition dataType;

        HardwareInfoProperty(DataTypeDefinition type) {
            dataType = type;
        }

        @Override
        public DataTypeDefinition dataType() {
            return dataType;
        }
    }

    public interface ValueTypeEnum {
        DataTypeDefinition dataType();

        String name();
    }
}
