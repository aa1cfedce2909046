/*
 * Wraps one sensor data row as a key-to-value map. The device serial, device name and gateway
 * serial are stored as small maps built by DataTypeRegistry, and the record creation timestamp
 * sits under RCT. accept fills those maps from device and gateway lookups. fromIoTBinary copies
 * the timestamp out of an expanded binary payload using that version's field layout, and the
 * binding form of accept writes any bound property. The nested typed subclass adds a sensor
 * function label.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

import column.definition.DataTypeRegistry;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import app.metadata.MetadataBinding;
import app.metadata.MetadataProvider;

import version.VersionFactory;

public class IotSensorData extends DataRecord implements Serializable, SensorRecord {


    public final static String RECORD_CREATION_TIMESTAMP = "RCT";
    public final static String deviceSerialNumber = "DSN";
    public final static String deviceName = "deviceName";
    public static final String comment = "comment";
    public static final String editHistory = "editHistory";
    public static final String gatewaySerialNumber = "GSN";


    /**
     * Enriching pojo
     *
     * @param device
     * @param gateway
     */
    public void accept(Pair<IoTDevice, IoTDeviceCustomer> device, Pair<IoTDevice, IoTDeviceCustomer> gateway) {
        // Nothing about the device is written unless its customer half is present; the device
        // serial then goes in as a value map and the customer's id as the name's reference map.
        if (device.getRight() != null) {
            String customerCode = device.getRight().getId();
            setDeviceSerialNumber(DataTypeRegistry.valueMap(device.getLeft().getSerialNumber()));
            setDeviceName(DataTypeRegistry.referenceMap(customerCode));
        }
        // A null gateway, or one without a customer, is skipped, so any existing GSN entry stays
        // as it was.
        if (gateway != null && gateway.getRight() != null) {
            gateway.getRight().getId();
            setGatewaySerialNumber(DataTypeRegistry.referenceMap(gateway.getLeft().getSerialNumber()));
        }
    }

    public void fromIoTBinary(Integer version, final Map<String, Object> expanded) {
        Consumer<MetadataBinding> peeker = new Consumer<MetadataBinding>() {
            @Override
            public void accept(MetadataBinding binding) {
                String property = binding.getKey();
                Object value = expanded.get(property);
                // Only bindings whose key has a non-null value in expanded count, and of those
                // only a Timestamp property in the deviceIdentifiers group is used; e.g. a binding
                // with key "t" and expanded {"t": 1234} sets RCT to 1234.
                if (value != null) {
                    switch (binding.getProperty()) {

                        case Timestamp:
                            switch (binding.getGroup()) {
                                case deviceIdentifiers:
                                    setRecordCreationTimestamp(value);
                            }
                            break;
                    }
                }

            }
        };
        // The provider for the payload version supplies the field layout; identifiers, topics and
        // timestamps fields are walked in that order, and each match writes RCT again.
        MetadataProvider provider = VersionFactory.forVersion(version);
        provider.getModel().groups().identifiers().getFields().stream().forEach(peeker);
        provider.getModel().groups().topics().getFields().stream().forEach(peeker);
        provider.getModel().groups().timestamps().getFields().stream().forEach(peeker);

    }

    /**
     * These three getters read the maps accept writes: the name and the gateway serial under
     * "reference", the device serial under "value"; another value type fails the cast.
     */
    public String getDeviceName() {

        return (String) super.getAsMap(deviceName).get("reference");
    }

    public String getDeviceSerialNumber() {

        return (String) super.getAsMap(deviceSerialNumber).get("value");
    }

    public String getGatewaySerialNumber() {

        return (String) super.getAsMap(gatewaySerialNumber).get("reference");
    }

    @Override
    public long getRecordCreationTimestamp() {
        return getAsLong(RECORD_CREATION_TIMESTAMP);
    }

    public void setDeviceName(Map<String, Object> referenceMap) {
        getRow().put(deviceName, referenceMap);
    }

    public void setDeviceSerialNumber(Map<String, Object> valueMap) {
        getRow().put(deviceSerialNumber, valueMap);
    }

    public void setGatewaySerialNumber(Map<String, Object> gatewaySNMap) {
        getRow().put(gatewaySerialNumber, gatewaySNMap);
    }

    @Override
    public void setRecordCreationTimestamp(Object ms) {

        super.nonNullPut(RECORD_CREATION_TIMESTAMP, ms);
    }

    public IotSensorData() {
        super(new TreeMap<>());
    }

    /**
     * Creates data for the given device serial number.
     *
     * @param serialNumber
     */
    public IotSensorData(String serialNumber) {
        // Starts from an empty sorted row and stores the serial under DSN as a value map, which
        // getDeviceSerialNumber reads back.
        this();
        setDeviceSerialNumber(DataTypeRegistry.valueMap(serialNumber));
    }

    public IotSensorData(Map<String, Object> row) {
        super(row);
    }

    public IotSensorData(Map<String, Object> row, IotSensorDataValidator validator) {
        super(row);
        // Validation runs once the row is wrapped; with IotSensorDataValidatorImpl, keys without a
        // table column are removed from it.
        validator.validate(this);
    }

    @Override
    public void accept(MetadataBinding binding, Object value) {

        super.nullablePut(binding.getKey(), value);

    }

    /**
     * Being transient, it is not serialized and is null after deserialization; it lives outside
     * the row map.
     */
    private transient BlockState _blockState;

    @Override
    public BlockState getBlockState() {
        return _blockState;
    }

    @Override
    public void setBlockState(BlockState blockState) {
        _blockState = blockState;
    }

    /**
     * IotSensorData tagged with the sensor function it belongs to.
     */
    @Data
    @NoArgsConstructor
    @EqualsAndHashCode(callSuper = false)
    @ToString
    public static class TypedIotSensorData extends IotSensorData {

        private static final long serialVersionUID = 1L;
        /**
         * Lombok generates its getter and setter, and with callSuper false, equals and hashCode
         * compare only this field, so two typed records with different rows but the same function
         * are equal.
         */
        private String sensorFunction;

        public TypedIotSensorData(IotSensorData iotSensorData, String sensorFunction){
            this(iotSensorData.getRow(), sensorFunction);
        }

        public TypedIotSensorData(Map<String, Object> row, String sensorFunction) {
            super(row);
            this.sensorFunction = sensorFunction;
        }
    }
}
