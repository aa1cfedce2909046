/*
 * Builds a fixed catalogue of flat column keys from the nested group and property enums, and
 * prints it as table rows. At class load the static block walks the groups, skips
 * deviceIdentifiers, gatewayIdentifiers and the Bitmap property, keeps only JSON for six groups,
 * and stores each remaining property under its group name followed by its property name.
 * getAllColumns copies that catalogue minus a set of omitted group and property pairs, and
 * getMetadataColumns applies the fixed pairs from getServerDataProcessingOmissions. main picks a
 * handler from its first argument; the handler supplies its omissions, gets the filtered columns
 * in key order, and formats them.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import app.form.DataTypeDefinition;
import column.definition.DataTypeRegistry;

public class IoTMetadataPropertiesV2 {

    /**
     * Written only by the static block below; other code here only reads it. Keys join the group
     * name and the property name with no separator, so gnss and Lat give gnssLat. A property
     * listed in several groups, such as RSSI in lora, wifi, bleBeacon and loraBeacon, gets one key
     * per group. A later put with an equal key would replace the earlier entry.
     */
    private static final Map<String, MetadataProperty> allColumns = new HashMap<>();

    static {
        EnumSet<MetadataGroup> groups = EnumSet.allOf(MetadataGroup.class);
        // Because both identifier groups are skipped and bleBeacon, loraBeacon and flag keep only
        // JSON, no key for Timestamp is ever built.
        groups.stream().filter(group -> !MetadataGroup.deviceIdentifiers.equals(group)).filter(group -> !MetadataGroup.gatewayIdentifiers.equals(group)).forEach(grp -> {
            // For the six groups in the switch only JSON passes, so bleBeacon yields just
            // bleBeaconJSON and drops its Count, ID and RSSI. Every other group falls out of the
            // switch to return true and keeps all its properties.
            Predicate<MetadataProperty> groupFilter = property -> {
                switch (grp) {
                    case bleBeacon:
                    case loraBeacon:
                    case ad:
                    case flag:
                    case version:
                    case cellView:
                        return MetadataProperty.JSON.equals(property);
                }
                return true;
            };
            // header is the only group that lists Bitmap, so the first filter affects only header.
            // getName is used instead of name(), so mobile's IMSI2 is stored as mobileIMSI.
            grp.getProperties().stream().filter(property -> !MetadataProperty.Bitmap.equals(property)).filter(groupFilter).forEach(property -> allColumns.put(grp.name() + property.getName(), property));
        });
    }

    /**
     * Each omitted pair is turned into a key the same way the static block builds keys, and any
     * catalogue entry with a matching key is left out. A pair that names no catalogue entry, for
     * example one from deviceIdentifiers, simply matches nothing. A null array, which
     * ModulationPropertyHandler supplies, counts as no omissions. Each left side is cast to
     * MetadataGroup, so any other MetadataGroupAPI implementation causes a ClassCastException.
     */
    public static Map<String, MetadataPropertyAPI> getAllColumns(Pair<MetadataGroupAPI, MetadataPropertyAPI>... omits) {
        List<String> omittedKeys = Arrays.stream(Optional.ofNullable(omits).orElse((Pair<MetadataGroupAPI, MetadataPropertyAPI>[]) new Pair[0])).map(n -> ((MetadataGroup) n.getLeft()).name() + n.getRight().getName())
                .collect(Collectors.toList());
        // The keys come from a map and are already distinct, so toMap without a merge function
        // cannot meet a duplicate. The result is a new map built by the collector, not a view of
        // allColumns.
        return allColumns.entrySet().stream().filter(kv -> !omittedKeys.contains(kv.getKey())).collect(Collectors.toMap(kv -> kv.getKey(), kv -> kv.getValue()));
    }

    /**
     * Returns the catalogue without gnssLat, gnssLon, ackPacketID, mimeDType, mimeReserved,
     * mimeDSize and mimeData.
     */
    public static Map<String, MetadataPropertyAPI> getMetadataColumns() {
        return getAllColumns(getServerDataProcessingOmissions());
    }

    public static Pair<MetadataGroupAPI, MetadataPropertyAPI>[] getServerDataProcessingOmissions() {
        //error pairs are built but not part of the returned omissions
        Pair.of(MetadataGroup.error, MetadataProperty.DSize);
        Pair.of(MetadataGroup.error, MetadataProperty.Data);
        Pair.of(MetadataGroup.error, MetadataProperty.EventTrigger);
        // A new array is built on each call. Only the listed keys are removed, so ackType,
        // headerPacketID and the other gnss keys such as gnssAlt remain.
        return new Pair[]{
                //gnss
                Pair.of(MetadataGroup.gnss, MetadataProperty.Lat),
                Pair.of(MetadataGroup.gnss, MetadataProperty.Lon),
                //ack
                Pair.of(MetadataGroup.ack, MetadataProperty.PacketID),

                //mime
                Pair.of(MetadataGroup.mime, MetadataProperty.DType),
                Pair.of(MetadataGroup.mime, MetadataProperty.Reserved),
                Pair.of(MetadataGroup.mime, MetadataProperty.DSize),
                Pair.of(MetadataGroup.mime, MetadataProperty.Data)
        };
    }

    public static void main(String[] args) {

        // Only the first argument is read, and it must match a constant name exactly, or valueOf
        // throws IllegalArgumentException. The RedMine default applies only when args itself is
        // null.
        MetadataGroupPropertyOutputModel outputModel = MetadataGroupPropertyOutputModel.valueOf(Arrays.stream(Optional.ofNullable(args).orElse(new String[]{MetadataGroupPropertyOutputModel.RedMine.name()})).findFirst().get());
        BasePropertyHandler handler;
        // The default label shares the RedMine branch, so a constant with no case of its own gets
        // the table handler.
        switch (outputModel) {
            case PropertyModulator:
                handler = new ModulationPropertyHandler();

                break;
            case RedMine:
            default:
                String applicationCode = args.length == 1 ? null : args[1];
                handler = new RedMineTablePropertyHandler();
                break;
        }
        handler.execute();
    }

    /**
     * Template for output: execute asks the subclass for its omissions, and process filters the
     * catalogue with them and calls handle with the result. Subclasses supply only getOmissions
     * and handle.
     */
    public static abstract class BasePropertyHandler {
        public void execute() {
            process(getOmissions());
        }

        protected void process(Pair<MetadataGroupAPI, MetadataPropertyAPI>[] omits) {
            // The descending comparator orders only the stream. Collecting into a TreeMap sorts
            // again by natural String order, so handle receives keys in ascending order, for
            // example ackType before adJSON before bootCount. The merge function keeps the first
            // value, but it is never reached because the keys are distinct.
            handle(getAllColumns(omits).entrySet().stream().
                    sorted((o1, o2) -> StringUtils.compare(o2.getKey(), o1.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry<String, MetadataPropertyAPI>::getValue, (v1, v2) -> v1, TreeMap::new)));
        }

        /**
         * May return null; getAllColumns then omits nothing.
         */
        protected abstract Pair<MetadataGroupAPI, MetadataPropertyAPI>[] getOmissions();

        /**
         * Receives the filtered columns keyed by full column key, in ascending key order.
         */
        protected abstract void handle(Map<String, MetadataPropertyAPI> nameValueMap);
    }

    public static class MainStartWithArgument<T, E extends Enum<?>> {

    }

    /**
     * Prints one pipe-delimited row per column to standard output, leaving out the server data
     * processing omissions.
     */
    public static class RedMineTablePropertyHandler extends BasePropertyHandler {
        @Override
        protected Pair<MetadataGroupAPI, MetadataPropertyAPI>[] getOmissions() {
            return IoTMetadataPropertiesV2.getServerDataProcessingOmissions();
        }

        @Override
        protected void handle(Map<String, MetadataPropertyAPI> nameValueMap) {
            // All rows go into one buffer and are printed by a single println. For the key gnssAlt
            // the row is
            // |system_table_resource_device_technicalData.gnssAlt|system_table_resource_device_technicalData.gnssAlt||
            // with the key in two cells followed by an empty cell. The last row's newline plus
            // println's own newline end the output with a blank line.
            StringBuffer sb = new StringBuffer();
            nameValueMap.entrySet().stream().forEach(entry -> {
                String propertyName = entry.getKey();
                sb.append("|");
                sb.append("system_table_resource_device_technicalData.");
                sb.append(propertyName);
                sb.append("|");
                sb.append("system_table_resource_device_technicalData.");
                sb.append(propertyName);
                sb.append("|");
                sb.append("|");
                sb.append("\n");
            });
            System.out.println(sb.toString());
        }
    }

    public static class ModulationPropertyHandler extends BasePropertyHandler {

        @Override
        protected Pair<MetadataGroupAPI, MetadataPropertyAPI>[] getOmissions() {
            // Returning null means nothing is omitted, so this handler works on the full
            // catalogue, including the mime keys and gnssLat and gnssLon.
            return null;
        }

        @Override
        protected void handle(Map<String, MetadataPropertyAPI> nameValueMap) {

        }
    }

    /**
     * Names accepted as main's first argument; each one selects a BasePropertyHandler subclass.
     */
    public static enum MetadataGroupPropertyOutputModel {
        RedMine,
        PropertyModulator
    }

    /**
     * Each constant holds an ordered property list, and its name() becomes the key prefix in
     * allColumns, so renaming a constant renames all of its column keys.
     */
    public static enum MetadataGroup implements MetadataGroupAPI {
        header(Arrays.asList(
                MetadataProperty.ProtocolVersion,
                MetadataProperty.ProtocolVersionOutbound,
                MetadataProperty.PacketLength,
                MetadataProperty.SensorType,
                MetadataProperty.PacketID,
                MetadataProperty.Bitmap
        )),

        deviceIdentifiers(Arrays.asList(
                MetadataProperty.DSN,
                MetadataProperty.Timestamp
        )),

        gatewayIdentifiers(Arrays.asList(
                MetadataProperty.GSN,
                MetadataProperty.Timestamp
        )),

        gnss(Arrays.asList(
                MetadataProperty.Status,
                MetadataProperty.Lat,
                MetadataProperty.Lon,
                MetadataProperty.Alt,
                MetadataProperty.Speed,
                MetadataProperty.Heading,
                MetadataProperty.SIV,
                MetadataProperty.SFF,
                MetadataProperty.VDOP,
                MetadataProperty.HDOP
        )),

        sensors(Arrays.asList(
                MetadataProperty.Temperature,
                MetadataProperty.Humidity
        )),

        proximityCounter(Arrays.asList(
                MetadataProperty.Count
        )),

        boot(Arrays.asList(
                MetadataProperty.Count,
                MetadataProperty.OperationTime
        )),

        net(Arrays.asList(
                MetadataProperty.IPA
        )),

        gprs(Arrays.asList(
                MetadataProperty.IMSI,
                MetadataProperty.MNC,
                MetadataProperty.MCC,
                MetadataProperty.SS,
                MetadataProperty.NetType
        )),

        lora(Arrays.asList(
                MetadataProperty.RSSI,
                MetadataProperty.SNR
        )),

        device(Arrays.asList(
                MetadataProperty.FV,
                MetadataProperty.RR,
                MetadataProperty.ECSLC,
                MetadataProperty.FSFS,
                MetadataProperty.ECSLR,
                MetadataProperty.ComC
        )),

        wifi(Arrays.asList(
                MetadataProperty.RSSI,
                MetadataProperty.SSID
        )),

        command(Arrays.asList(
                MetadataProperty.TNO,
                MetadataProperty.ResponseType,
                MetadataProperty.ResponseDataSizeBytes,
                MetadataProperty.ResponseData
        )),

        bleBeacon(Arrays.asList(
                MetadataProperty.JSON,
                MetadataProperty.Count,
                MetadataProperty.Timestamp,
                MetadataProperty.ID,
                MetadataProperty.RSSI
        )),

        loraBeacon(Arrays.asList(
                MetadataProperty.JSON,
                MetadataProperty.Count,
                MetadataProperty.Timestamp,
                MetadataProperty.ID,
                MetadataProperty.RSSI
        )),

        power(Arrays.asList(
                MetadataProperty.BL,
                MetadataProperty.EV,
                MetadataProperty.LifeCons,
                MetadataProperty.BootCons
        )),

        ad(Arrays.asList(
                MetadataProperty.JSON,
                MetadataProperty.Count,
                MetadataProperty.Type,
                MetadataProperty.ID,
                MetadataProperty.Value
        )),

        flag(Arrays.asList(
                MetadataProperty.JSON,
                MetadataProperty.Count,
                MetadataProperty.Type,
                MetadataProperty.Timestamp,
                MetadataProperty.Value
        )),

        extra(Arrays.asList(
                MetadataProperty.DType,
                MetadataProperty.DSize,
                MetadataProperty.Data
        )),

        error(Arrays.asList(
                MetadataProperty.DSize,
                MetadataProperty.Data,
                MetadataProperty.EventTrigger
        )),

        mime(Arrays.asList(
                MetadataProperty.DType,
                MetadataProperty.Reserved,
                MetadataProperty.DSize,
                MetadataProperty.Data
        )),

        tele(Arrays.asList(
                MetadataProperty.Odometer
        )),

        version(Arrays.asList(
                MetadataProperty.JSON,
                MetadataProperty.Count,
                MetadataProperty.Type,
                MetadataProperty.Value
        )),

        digInput(Arrays.asList(
                MetadataProperty.EnabledData,
                MetadataProperty.StatesData
        )),

        mobile(Arrays.asList(
                MetadataProperty.IMSI2,
                MetadataProperty.IMEI,
                MetadataProperty.NetType

        )),

        cell(Arrays.asList(
                MetadataProperty.ID,
                MetadataProperty.LAC,
                MetadataProperty.MNC,
                MetadataProperty.MCC,
                MetadataProperty.SS
        )),

        cellView(Arrays.asList(
                MetadataProperty.JSON,
                MetadataProperty.Count,
                MetadataProperty.ID,
                MetadataProperty.LAC,
                MetadataProperty.MNC,
                MetadataProperty.MCC,
                MetadataProperty.SS
        )),

        ack(Arrays.asList(
                MetadataProperty.PacketID,
                MetadataProperty.Type
        )),

        termination(Arrays.asList(
                MetadataProperty.Crc8
        ));

        /**
         * Holds the Arrays.asList list passed to the constructor. getProperties returns this same
         * fixed-size list, so add or remove on it throws UnsupportedOperationException.
         */
        private List<MetadataProperty> _properties;

        MetadataGroup(List<MetadataProperty> properties) {
            this._properties = properties;
        }

        public List<MetadataProperty> getProperties() {
            return _properties;
        }


    }

    /**
     * Each constant looks up its column type through DataTypeRegistry, using only the names number
     * and text, once while the enum class initializes.
     */
    public static enum MetadataProperty implements MetadataPropertyAPI {

        SS(DataTypeRegistry.getColumnDefinition("number")),
        Lat(DataTypeRegistry.getColumnDefinition("number")),
        Lon(DataTypeRegistry.getColumnDefinition("number")),
        Alt(DataTypeRegistry.getColumnDefinition("number")),
        SIV(DataTypeRegistry.getColumnDefinition("number")),
        SFF(DataTypeRegistry.getColumnDefinition("number")),
        Speed(DataTypeRegistry.getColumnDefinition("number")),
        Heading(DataTypeRegistry.getColumnDefinition("number")),
        MCC(DataTypeRegistry.getColumnDefinition("number")),
        MNC(DataTypeRegistry.getColumnDefinition("number")),
        NetType(DataTypeRegistry.getColumnDefinition("number")),
        IPA(DataTypeRegistry.getColumnDefinition("text")),
        ECSLC(DataTypeRegistry.getColumnDefinition("number")),
        FV(DataTypeRegistry.getColumnDefinition("number")),
        BL(DataTypeRegistry.getColumnDefinition("number")),
        ECSLR(DataTypeRegistry.getColumnDefinition("text")),
        ComC(DataTypeRegistry.getColumnDefinition("number")),
        EV(DataTypeRegistry.getColumnDefinition("number")),
        SSID(DataTypeRegistry.getColumnDefinition("text")),
        VDOP(DataTypeRegistry.getColumnDefinition("number")),
        HDOP(DataTypeRegistry.getColumnDefinition("number")),
        RSSI(DataTypeRegistry.getColumnDefinition("number")),
        Status(DataTypeRegistry.getColumnDefinition("number")),
        Temperature(DataTypeRegistry.getColumnDefinition("number")),
        Humidity(DataTypeRegistry.getColumnDefinition("number")),
        Count(DataTypeRegistry.getColumnDefinition("number")),
        PreviousCount(DataTypeRegistry.getColumnDefinition("number")),
        OperationTime(DataTypeRegistry.getColumnDefinition("number")),
        IMSI(DataTypeRegistry.getColumnDefinition("text")),
        SNR(DataTypeRegistry.getColumnDefinition("number")),
        RR(DataTypeRegistry.getColumnDefinition("number")),
        FSFS(DataTypeRegistry.getColumnDefinition("number")),
        DType(DataTypeRegistry.getColumnDefinition("number")),
        DSize(DataTypeRegistry.getColumnDefinition("number")),
        Data(DataTypeRegistry.getColumnDefinition("text")),
        EventTrigger(DataTypeRegistry.getColumnDefinition("text")),
        ProtocolVersion(DataTypeRegistry.getColumnDefinition("number")),
        ProtocolVersionOutbound(DataTypeRegistry.getColumnDefinition("number")),
        PacketLength(DataTypeRegistry.getColumnDefinition("number")),
        SensorType(DataTypeRegistry.getColumnDefinition("number")),
        Crc8(DataTypeRegistry.getColumnDefinition("number")),
        PacketID(DataTypeRegistry.getColumnDefinition("number")),
        Bitmap(DataTypeRegistry.getColumnDefinition("text")),
        DSN(DataTypeRegistry.getColumnDefinition("text")),
        GSN(DataTypeRegistry.getColumnDefinition("text")),
        Timestamp(DataTypeRegistry.getColumnDefinition("number")),
        TNO(DataTypeRegistry.getColumnDefinition("number")),
        ResponseType(DataTypeRegistry.getColumnDefinition("number")),
        ResponseDataSizeBytes(DataTypeRegistry.getColumnDefinition("number")),
        ResponseData(DataTypeRegistry.getColumnDefinition("text")),
        JSON(DataTypeRegistry.getColumnDefinition("text")),
        Type(DataTypeRegistry.getColumnDefinition("number")),
        ID(DataTypeRegistry.getColumnDefinition("number")),
        LifeCons(DataTypeRegistry.getColumnDefinition("number")),
        BootCons(DataTypeRegistry.getColumnDefinition("number")),
        Value(DataTypeRegistry.getColumnDefinition("number")),
        Odometer(DataTypeRegistry.getColumnDefinition("number")),
        EnabledData(DataTypeRegistry.getColumnDefinition("text")),
        StatesData(DataTypeRegistry.getColumnDefinition("text")),
        /**
         * IMSI2 passes IMSI.name() as its override, so getName returns IMSI. This compiles only
         * while IMSI is declared above it. If one group listed both IMSI and IMSI2, they would
         * produce the same key and the later one would overwrite the earlier in allColumns.
         */
        IMSI2(DataTypeRegistry.getColumnDefinition("number"), IMSI.name()),
        IMEI(DataTypeRegistry.getColumnDefinition("number")),
        LAC(DataTypeRegistry.getColumnDefinition("number")),
        Reserved(DataTypeRegistry.getColumnDefinition("number"));

        private final DataTypeDefinition dataType;
        /**
         * Null for every constant except IMSI2.
         */
        private final String nameOverride;

        MetadataProperty(DataTypeDefinition dtDef) {
            this(dtDef, null);
        }

        MetadataProperty(DataTypeDefinition dtDef, String nameOverride) {
            this.dataType = dtDef;
            this.nameOverride = nameOverride;

        }

        @Override
        public DataTypeDefinition dataType() {
            return dataType;
        }

        public String getName() {
            // All column keys use this instead of name(), so an override changes the key but not
            // the constant's name() or its valueOf lookup.
            return Optional.ofNullable(this.nameOverride).orElse(name());
        }

    }
}
