package com.talrovik.inviu.ag.service.iiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.inviu.ag.service.iiot.IotSensorData.TypedIotSensorData;
import com.talrovik.inviu.ag.service.iiot.model.ProximityCounter.ProximityCounterEdit;
import com.talrovik.inviu.ag.service.iiot.model.TrackingEventsSensor.TrackingEventsSensorEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/** Payload mapping, validation against a table, the column catalogue, binary records. */
public class PayloadMappingTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    static Table table(String... columns) {
        List<Column> list = new ArrayList<>();
        for (String c : columns) {
            String[] nameType = c.split(":");
            list.add(new Column(nameType[0], nameType[0], nameType.length > 1 ? nameType[1] : "number", new HashMap<>()));
        }
        Table table = new Table();
        table.setColumns(list);
        return table;
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Two readings (one with an unknown key) and metadata become typed readings and a metadata row. */
    @Test
    public void mapsPayloadToReadingsAndMetadataRow() throws Exception {
        Table table = table("RCT", "tm_value", "DSN:text", "deviceName:text", "tDSN:text", "gnssAlt");
        SensorPayload payload = JSON.readValue("{\"metadata\":{\"tDSN\":\"D1\",\"gnssAlt\":12},"
                + "\"data\":[{\"RCT\":1700000000000,\"tm_value\":21.5},"
                + "{\"RCT\":1700000060000,\"tm_value\":22.0,\"humidity\":40}]}", SensorPayload.class);
        payload.setSensorFunction("temperatureMeasurements");

        IoTPayloadMapper mapper = new IoTPayloadMapper(table,
                Pair.of(new IoTDevice("D1"), new IoTDeviceCustomer(row("_id", "cust1"))),
                Pair.of(new IoTDevice("GW1"), new IoTDeviceCustomer(row("_id", "cust1"))));
        Pair<List<TypedIotSensorData>, IotMetadata> result = mapper.map(payload, fn -> new IoTSensorFunctionMapping(table, fn));

        List<TypedIotSensorData> readings = result.getLeft();
        assertEquals(2, readings.size());
        assertEquals("temperatureMeasurements", readings.get(0).getSensorFunction());
        assertEquals(21.5, readings.get(0).getRow().get("tm_value"));
        assertEquals("D1", readings.get(1).getDeviceSerialNumber());
        assertEquals("cust1", readings.get(1).getDeviceName());
        assertEquals("GW1", readings.get(1).getGatewaySerialNumber());
        assertFalse(readings.get(1).getRow().containsKey("humidity"));

        IotMetadata metadata = result.getRight();
        assertEquals("D1", metadata.getSerialNumber());
        Map<?, ?> invalid = JSON.readValue((String) metadata.getRow().get("technicalData_invalidData"), Map.class);
        List<?> payloadErrors = (List<?>) invalid.get("payload");
        assertEquals(1, payloadErrors.size());
        assertEquals("humidity", ((Map<?, ?>) payloadErrors.get(0)).get("property"));
        assertEquals(1700000060000L, ((Number) ((Map<?, ?>) payloadErrors.get(0)).get("timestamp")).longValue());
        List<?> stored = JSON.readValue((String) metadata.getRow().get("technicalData_payload"), List.class);
        assertEquals(2, stored.size());
    }

    /** Keys without a column are dropped from readings and metadata, each one reported. */
    @Test
    public void validatorsDropAndReportUnknownKeys() {
        Table table = table("RCT", "tm_value", "tDSN:text");
        IoTInvalidDataHandler handler = new IoTInvalidDataHandler();

        Map<String, Object> reading = row("RCT", 1700000000000L, "tm_value", 20, "bogus", "x");
        new IotSensorData(reading, new IotSensorDataValidatorImpl(table, handler));
        assertEquals(row("RCT", 1700000000000L, "tm_value", 20), reading);

        Map<String, Object> meta = row("tDSN", "D1", "gnssSpeed", 3);
        new IotMetadata(meta, new IotSensorMetadataValidatorImpl(handler, table));
        assertEquals(row("tDSN", "D1"), meta);

        assertEquals("bogus", handler.getPayloadErrors().get(0).getColumnProperty());
        assertEquals(Long.valueOf(1700000000000L), handler.getPayloadErrors().get(0).getTimestamp());
        assertEquals("gnssSpeed", handler.getMetadataErrors().get(0).getColumnProperty());
        assertTrue(handler.getMetadataErrors().get(0).getError().startsWith("Metadata Column does not exist"));
    }

    /** An unknown key sent as null is dropped and reported as well. */
    @Test
    public void validatorDropsUnknownKeyWithNullValue() {
        IoTInvalidDataHandler handler = new IoTInvalidDataHandler();
        Map<String, Object> reading = row("RCT", 1700000000000L, "tm_value", 20, "humidity", null);
        new IotSensorData(reading, new IotSensorDataValidatorImpl(table("RCT", "tm_value"), handler));
        assertEquals(row("RCT", 1700000000000L, "tm_value", 20), reading);
        assertEquals("humidity", handler.getPayloadErrors().get(0).getColumnProperty());
    }

    /** The catalogue keys are group + property; the server omissions leave out position and mime columns. */
    @Test
    public void metadataCatalogueKeysAndOmissions() {
        Map<String, MetadataPropertyAPI> all = IoTMetadataPropertiesV2.getAllColumns();
        Map<String, MetadataPropertyAPI> served = IoTMetadataPropertiesV2.getMetadataColumns();
        assertTrue(all.containsKey("gnssLat"));
        assertTrue(all.containsKey("mobileIMSI"));
        assertFalse(all.containsKey("headerBitmap"));
        assertFalse(all.containsKey("bleBeaconCount"));
        assertFalse(served.containsKey("gnssLat"));
        assertFalse(served.containsKey("mimeData"));
        assertTrue(served.containsKey("gnssAlt"));
        assertEquals(all.size() - 7, served.size());

        assertEquals("SS", IoTMetadataProperties.forColumnName("bleSS").getLeft().getName());
        assertEquals("ble", IoTMetadataProperties.forColumnName("bleSS").getRight().name());
    }

    /** Expanded binary records of protocol version 2 fill RCT, the counts and the GNSS fields. */
    @Test
    public void decodesBinaryRecords() {
        Map<String, Object> expanded = row("deviceIdentifiersTimestamp", 1700000000000L, "deviceIdentifiersDSN", "D1",
                "proximityCounterCount", 4, "proximityCounterPreviousCount", 1699999000000L,
                "gnssStatus", 0, "gnssLat", 52.5200066, "gnssLon", 13.404954, "gnssSpeed", 7, "powerBL", 88);

        ProximityCounterEdit counter = new ProximityCounterEdit("D1");
        counter.fromIoTBinary(2, expanded);
        assertEquals(1700000000000L, counter.getRecordCreationTimestamp());
        assertEquals(Integer.valueOf(4), counter.getCount());
        assertEquals(Long.valueOf(1699999000000L), counter.getPreviousCount());

        TrackingEventsSensorEdit tracking = new TrackingEventsSensorEdit("D1");
        tracking.fromIoTBinary(2, expanded);
        assertEquals(7, tracking.getRow().get("te_speed"));
        assertEquals(88, tracking.getRow().get("te_bV"));
        assertTrue(tracking.getCoordinates().containsKey("latitude"));
        assertTrue(tracking.getCoordinates().containsKey("longitude"));
    }

    /** Tracking fields are taken only while the GNSS status is 0; version 1 has no previous count. */
    @Test
    public void binaryRecordRules() {
        Map<String, Object> noFix = row("deviceIdentifiersTimestamp", 1L, "gnssStatus", 2, "gnssLat", 1.0, "gnssSpeed", 5,
                "proximityCounterPreviousCount", 9L);
        TrackingEventsSensorEdit tracking = new TrackingEventsSensorEdit("D1");
        tracking.fromIoTBinary(2, noFix);
        assertNull(tracking.getRow().get("te_speed"));
        assertTrue(tracking.getCoordinates().isEmpty());

        ProximityCounterEdit counter = new ProximityCounterEdit("D1");
        counter.fromIoTBinary(1, noFix);
        assertNull(counter.getPreviousCount());

        try {
            new ProximityCounterEdit("D1").fromIoTBinary(9, noFix);
            throw new AssertionError("unknown protocol version accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("9"));
        }
    }
}
