package com.talrovik.inviu.ag.service.iiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovik.inviu.ag.service.iiot.IoTDevice.IoTDeviceEdit;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceInsights.IoTDeviceInsightsEdit;
import com.talrovik.inviu.ag.service.iiot.IoTMimeData.BinaryMimeType;
import com.talrovik.inviu.ag.service.iiot.config.ConfigurationSchemaRF;
import com.talrovik.inviu.ag.service.iiot.config.JSRule;
import com.talrovik.inviu.ag.service.iiot.config.JSRuleBookSchemaRF;
import com.talrovik.inviu.ag.service.iiot.config.Solution;
import com.talrovik.inviu.ag.service.iiot.config.SolutionPublication;
import com.talrovik.inviu.ag.service.iiot.model.StillAliveSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.error.ErrorCode;

/** Device registry, solutions, firmware, status, test jig, MIME data, windows, errors. */
public class DeviceRecordsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static IoTDeviceModel model(String rowId, String type, String... features) {
        return new IoTDeviceModel(row("_id", rowId, "model_modelId", "7", "model_modelVersion", "2", "model_model", "Tracker " + rowId,
                "model_type", type, "model_features", new ArrayList<>(Arrays.asList(features))));
    }

    static IoTFirmware firmware(String codename) {
        return new IoTFirmware(row("_id", "FW-" + codename, "firmware_codename", codename, "firmware_type", "mb", "firmware_version", 5L));
    }

    static Solution solution(String name) {
        Solution solution = new Solution(new ConfigurationSchemaRF(row("_id", "CS1", "configurationSchema_version", 3)),
                new ModelAndFirmware(model("M1", "mb"), firmware("x")), null, name);
        solution.getRow().put("_id", "SOL-" + name);
        return solution;
    }

    /** A device is registered for a customer, gets a pending configuration and then the applied one. */
    @Test
    public void deviceRegistryAndConfigUpdate() {
        IoTMainUser customer = new IoTMainUser(row("_id", "U1",
                "customers_mainUserEmail", Collections.singletonList(row("id", "e1", "name", "ops@example.org"))));
        IoTDeviceEdit device = new IoTDeviceEdit("D1", customer);
        assertEquals("D1", device.getSerialNumber());
        assertEquals("U1", device.getCompany().get("id"));
        assertEquals(IotDeviceConfigUpdateState.pending, IotDeviceConfigUpdateState.configUpdateStatusOf(device));
        assertEquals(IotDeviceState.accept, IotDeviceState.statusOf(device));

        Solution first = solution("S1");
        device.setInstalledSolution(first);
        Solution second = solution("S2");
        device.setPendingConfiguration(second);
        assertEquals(IotDeviceConfigUpdateState.pending, IotDeviceConfigUpdateState.configUpdateStatusOf(device));
        assertEquals("SOL-S2", device.getSolutionPending().get("id"));

        IoTDeviceConfigUpdate update = new IoTDeviceConfigUpdate(device, new IoTDeviceCommand(row("command_tno", 77L)));
        assertEquals(row("value", second.getDescription()), update.getSolutionPending());
        assertEquals(row("value", first.getDescription()), update.getRow().get("deviceConfigUpdate_configSolutionInstalled"));
        assertEquals("pending", update.getRow().get("deviceConfigUpdate_result"));
        update.setResult(IotDeviceConfigUpdateState.applied, 1700000000000L);
        assertEquals("applied", update.getRow().get("deviceConfigUpdate_result"));

        device.setInstalledSolution(second);
        assertEquals(IotDeviceConfigUpdateState.applied, IotDeviceConfigUpdateState.configUpdateStatusOf(device));
        assertNull(device.getSolutionPending());
        device.setStatus(IotDeviceState.blocked);
        assertEquals(IotDeviceState.blocked, IotDeviceState.statusOf(device));
        assertEquals("D1", device.toCustomerDevice().getSerialNumber());
    }

    /** A solution names its schema, boards and firmware; copies are unpublished; rules name their book. */
    @Test
    public void solutionAndRuleAssembly() {
        IoTDeviceModel ext = model("M2", "ext1");
        Solution solution = new Solution(new ConfigurationSchemaRF(row("_id", "CS1", "configurationSchema_version", 3)),
                new ModelAndFirmware(model("M1", "mb"), firmware("x")), new ModelAndFirmware(ext, firmware("y")), "S1");
        assertEquals("S1 -> MB: mid:7_mver:2_fw:x_Ext1: mid:7_mver:2_fw:y__sver:3", solution.getDescription());
        assertEquals(row("id", "FW-y", "value", "y", "original", "y"), solution.getFirmwareExt1());
        assertEquals(row("id", "CS1", "value", 3, "original", 3), solution.getSchemaVersion());
        assertEquals("NotPublished", solution.getPublicationStatus());

        solution.getRow().put("_id", "SOL1");
        solution.getRow().put("solution_recindWith", "OLD");
        Map<String, Object> copy = solution.cloneData();
        assertFalse(copy.containsKey("_id"));
        assertFalse(copy.containsKey("solution_recindWith"));
        assertEquals(solution.getDescription(), copy.get("solution_description"));

        assertEquals(row("id", "SOL1", "value", "S1", "original", "S1"), new SolutionPublication(solution).getRow().get("solutionPublication_solution"));

        JSRule rule = new JSRule(new JSRuleBookSchemaRF(row("_id", "RB1", "jsRuleBookSchema_ruleBook", "Alarms")), "R1");
        assertEquals("R1 -> rbk:Alarms", rule.getDescription());
        assertEquals(row("id", "RB1", "value", "Alarms", "original", "Alarms"), rule.getRow().get("jsRule_ruleBook"));
    }

    /** A solution whose row holds a field without value (here no ext1 firmware) can be copied. */
    @Test
    public void copiesSolutionWithEmptyField() {
        Solution solution = solution("S1");
        solution.getRow().put("solution_ext1Firmware", null);
        Map<String, Object> copy = solution.cloneData();
        assertTrue(copy.containsKey("solution_ext1Firmware"));
        assertEquals(solution.getDescription(), copy.get("solution_description"));
    }

    /** Firmware rows from an upload, model mementos compared on id/version/type, the OTA report JSON. */
    @Test
    public void firmwareModelAndOtaRecords() throws Exception {
        IoTFirmware fw = new IoTFirmware(new FirmwareUpload("fw", "mb", 5L, "first build"));
        assertEquals("fw", fw.getCodename());
        assertEquals(Long.valueOf(5), fw.getVersion());
        assertEquals("first build", fw.getComments());

        IoTDeviceModel gateway = model("M1", "mb", "Gateway");
        assertTrue(gateway.memento().supportsGatewayFeature());
        assertFalse(model("M3", "mb").memento().supportsGatewayFeature());
        assertEquals(gateway.memento(), model("M9", "mb").memento());
        assertNotEquals(gateway.memento(), model("M1", "ext1").memento());
        assertEquals("mid:7_mver:2_fw:x", new ModelAndFirmware(gateway, firmware("x")).toString());

        ObjectMapper json = new ObjectMapper();
        OtaReport report = json.readValue("{\"status\":0,\"nodes_num\":2,\"nodes_addrs\":[\"aa:bb\",\"cc:dd\"]}", OtaReport.class);
        assertEquals(Integer.valueOf(2), report.getNumNodes());
        assertEquals(Arrays.asList("aa:bb", "cc:dd"), report.getMacAddresses());
        report.setMacAddresses(null);
        assertEquals("{\"status\":0,\"nodes_num\":2}", json.writeValueAsString(report));
    }

    /** A still-alive reading updates status and insights; TNOs count up; status mappings are looked up. */
    @Test
    public void deviceStatusAndInsights() {
        StillAliveSensor alive = new StillAliveSensor(row("RCT", 1700000000000L, "techBL", 3.6));

        IoTDeviceStatus status = new IoTDeviceStatus();
        status.record(alive);
        assertEquals(Double.valueOf(3.6), status.getBatteryVoltage());
        assertEquals(1700000000000L, status.getRow().get("lastStillAlive"));

        IoTDeviceInsightsEdit insights = new IoTDeviceInsightsEdit(new HashMap<>());
        assertNull(insights.getError());
        insights.record(alive);
        insights.setDSN("D1");
        insights.setGSN("");
        insights.setError(ErrorCode.INTERNAL_ERROR);
        assertEquals(Long.valueOf(1), insights.incrementTNO());
        assertEquals(Long.valueOf(2), insights.incrementTNO());
        assertEquals("D1", insights.getDSN());
        assertFalse(insights.getRow().containsKey("GSN"));
        assertEquals(ErrorCode.INTERNAL_ERROR, insights.getError());
        insights.setError(null);
        assertNull(insights.getError());
        assertEquals(1700000000000L, insights.getRow().get("deviceInsights_lastStillAlive"));
        assertEquals(3.6, insights.getRow().get("deviceInsights_lastStillAliveBattery"));

        assertEquals("estimatedBatteryReplacementDate",
                IoTDeviceStatus.isDeviceStatusMetadataProperty("pow_EBEOL").get(0).deviceStatusColumnFor("pow_EBEOL"));
        assertEquals(1, IoTDeviceStatus.isDeviceStatusPayloadProperty("temperatureMeasurements", "tm_value").size());
        assertTrue(IoTDeviceStatus.isDeviceStatusPayloadProperty("temperatureMeasurements", "te_bV").isEmpty());
    }

    /** A test-jig line becomes a test-results row; the jig time stamp is required. */
    @Test
    public void testJigImport() {
        Map<String, String> line = new HashMap<>();
        line.put("deviceSerial", "D1");
        line.put("deviceId", "X");
        line.put("jigTimeStamp", "1700000000000");
        line.put("imei", "490154203237518");
        IoTTestResults results = new IoTTestResults(TestJigResults.from(line, 1700000005000L));
        assertEquals("D1", results.getDeviceSerial());
        assertEquals("X", results.getDeviceId());
        assertEquals(1700000000000L, results.getJigTimeStamp());
        assertEquals(1700000005000L, results.getServerTimeStamp());
        assertEquals("testJig", results.getSource());
        assertEquals("490154203237518", results.getImei());

        line.remove("jigTimeStamp");
        try {
            TestJigResults.from(line, 1L);
            throw new AssertionError("line without jig time stamp accepted");
        } catch (NullPointerException expected) {
            // the jig time stamp is required
        }
    }

    /** A picture file becomes a MIME record with its Base64 data and raw size. */
    @Test
    public void mimeRecordFromFile() throws Exception {
        File picture = tmp.newFile("p.jpg");
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(picture.toPath(), bytes);

        IoTMimeData mime = IoTMimeData.fromFile(BinaryMimeType.JPEG.value(), picture);
        assertEquals("image/jpeg", mime.getMimeType());
        assertEquals(Long.valueOf(3000), mime.getDataSize());
        assertEquals(Long.valueOf(0), mime.getReserved());
        assertEquals(4000, mime.getData().length());
        assertEquals(BinaryMimeType.PNG, BinaryMimeType.fromValue("image/png"));
    }

    /** Rate windows split the UTC hour; a block state starts unblocked on its window. */
    @Test
    public void timeWindowsAndBlockState() {
        long hour = 1700000000000L - 1700000000000L % 3600_000L;
        Window quarter = Window.fromSeconds(hour + 1000_000L, 900);
        assertEquals(hour + 900_000L, quarter.getWindowId().getBegin());
        assertEquals(hour + 1800_000L, quarter.getWindowId().getEnd());
        assertTrue(quarter.getWindowId().contains(hour + 1800_000L));
        assertFalse(quarter.getWindowId().hasEnded(hour + 1800_000L));
        assertTrue(quarter.getWindowId().hasEnded(hour + 1800_001L));
        assertTrue(quarter.getWindowId().precedes(hour + 900_001L));

        Window fiveMinutes = Window.fromMinutes(hour + 1000_000L, 5);
        assertEquals(hour + 900_000L, fiveMinutes.getWindowId().getBegin());
        assertEquals(hour + 1200_000L, fiveMinutes.getWindowId().getEnd());

        BlockState state = new BlockState(quarter);
        assertFalse(state.isBlocked());
        state.setFail(new BlockState.BlockStateFail(3, 120, Collections.singletonMap("D1", 5L)));
        state.setBlocked(true);
        IotSensorData reading = new IotSensorData("D1");
        reading.setBlockState(state);
        assertEquals(quarter, reading.getBlockState().getWindow());
    }

    /** A device error bundle keeps its properties and stores the trigger under key 14. */
    @Test
    public void deviceErrorBundle() {
        Map<String, Object> props = new HashMap<>();
        props.put("errorDSize", 2);
        props.put("errorData", "0A0B");
        IoTDeviceErrors errors = new IoTDeviceErrors("D1", 1700000000000L, props, 3);
        assertEquals(3, errors.getEventTrigger());
        assertEquals(3, props.get("14"));
        assertEquals("D1", errors.getSerialNumber());
        assertEquals(Long.valueOf(1700000000000L), errors.getDeviceTs());
        assertEquals("errorEventTrigger", IoTDeviceErrors.TECHDATA_EVENT_KEY);
        assertTrue(errors.getTimestamp() > 0);

        IoTDeviceErrors noTrigger = new IoTDeviceErrors("D2", null, new HashMap<>(), null);
        assertNull(noTrigger.getEventTrigger());
    }
}
