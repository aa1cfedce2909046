package com.talrovik.inviu.ag.service.iiot.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovik.inviu.ag.service.iiot.FirmwareUpload;
import com.talrovik.inviu.ag.service.iiot.IoTBusinessItem;
import com.talrovik.inviu.ag.service.iiot.IoTConfigurationFile;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand.CommandStatus;
import com.talrovik.inviu.ag.service.iiot.IoTFacility;
import com.talrovik.inviu.ag.service.iiot.IoTSection;
import com.talrovik.inviu.ag.service.iiot.cmd.IoTCommandModels.BinaryModelCommand;
import com.talrovik.inviu.ag.service.iiot.cmd.response.PayloadResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.junit.Test;

import app.error.ErrorCode;
import app.metadata.FieldType;

/** Pending-command replies and ordering, command life-cycle and resolution, bean validation. */
public class CommandsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    static IoTDeviceCommand command(String dsn, String cmd, long tno, long created, String status) {
        Map<String, Object> row = new HashMap<>();
        row.put("DSN", new HashMap<>(Collections.singletonMap("value", dsn)));
        row.put("command_command", cmd);
        row.put("command_tno", tno);
        row.put("command_creation", created);
        row.put("command_status", new ArrayList<>(Collections.singletonList(status)));
        return new IoTDeviceCommand(row);
    }

    /** A finder over a fixed list of commands, as the command-type table would give. */
    static class ListFinder implements CommandFinder {
        final List<CommandConfiguration> configs;

        ListFinder(CommandConfiguration... configs) {
            this.configs = Arrays.asList(configs);
        }

        public CommandConfiguration forType(BinaryModelCommand type) {
            return configs.stream().filter(c -> c.getType().equals(type)).findFirst().orElse(null);
        }

        public CommandConfiguration byCommandName(String name) {
            return configs.stream().filter(c -> c.getType().getName().equals(name)).findFirst().orElse(null);
        }

        public CommandConfiguration byCommandId(int id) {
            return configs.stream().filter(c -> c.getType().getCommandIndex() == id).findFirst().orElse(null);
        }

        public String commandNameFor(Integer id) {
            return byCommandId(id).getType().getName();
        }

        public int commandIdFor(String name) {
            return byCommandName(name).getType().getCommandIndex();
        }

        public Triple<CommandConfiguration, Integer, String> determineCommandPayload(IoTDeviceCommand command) {
            return CommandResolver.parseCommand(this, command);
        }

        public List<BinaryModelCommand> allOf() {
            List<BinaryModelCommand> all = new ArrayList<>();
            configs.forEach(c -> all.add(c.getType()));
            return all;
        }
    }

    /** Commands of two devices are grouped per DSN, oldest first, with each device's config CRC. */
    @Test
    public void buildsDeviceGroupedReply() throws Exception {
        List<IoTDeviceCommand> commands = new ArrayList<>(Arrays.asList(
                command("D1", "3;x=1", 11, 1700000002000L, "PENDING"),
                command("D2", "5;y=2", 12, 1700000001000L, "PENDING"),
                command("D1", "4", 10, 1700000000000L, "PENDING")));
        Map<String, IoTConfigurationFile> files = new HashMap<>();
        files.put("D1", new IoTConfigurationFile(new HashMap<>(Collections.singletonMap("configurationFiles_hash", 1234L))));

        DeviceGroupedPendingCommands pending = new DeviceGroupedPendingCommandsResponseBuilderImpl(commands, files, "1.2").build();
        Map<?, ?> reply = JSON.readValue(JSON.writeValueAsString(new PayloadResponse(ErrorCode.INTERNAL_ERROR, pending)), Map.class);

        assertEquals("1.2", reply.get("fwVer"));
        Map<String, Map<?, ?>> byDsn = new HashMap<>();
        for (Object o : (List<?>) reply.get("pending")) {
            byDsn.put((String) ((Map<?, ?>) o).get("DSN"), (Map<?, ?>) o);
        }
        assertEquals(1234, ((Number) byDsn.get("D1").get("cfgCrc")).intValue());
        assertEquals(0, ((Number) byDsn.get("D2").get("cfgCrc")).intValue());
        List<?> d1 = (List<?>) byDsn.get("D1").get("commands");
        assertEquals("4", ((Map<?, ?>) d1.get(0)).get("command"));
        assertEquals("3;x=1", ((Map<?, ?>) d1.get(1)).get("command"));

        List<IoTDeviceCommand> sent = pending.setStatus(CommandStatus.SENT);
        assertEquals(3, sent.size());
        assertEquals("SENT", sent.get(0).getStatus());
    }

    /** The deprecated groupings by date and by location, and the ordering by state then time. */
    @Test
    public void dateAndLocationGroupingsAndOrdering() {
        IoTDeviceCommand a = command("D1", "1", 1, 300L, "SENT");
        IoTDeviceCommand b = command("D2", "2", 2, 200L, "PENDING");
        IoTDeviceCommand c = command("D1", "3", 3, 100L, "TIMEOUT");

        DateOrderedPendingCommands byDate = new DatePendingCommandsResponseBuilderImpl(new ArrayList<>(Arrays.asList(a, b, c))).build();
        List<Map<String, Object>> ordered = byDate.getOrdered();
        assertEquals("3", ordered.get(0).get("cmd"));
        assertEquals("D2", ordered.get(1).get("DSN"));

        Map<String, Object> hall = new HashMap<>();
        hall.put("_id", "S1");
        hall.put("section_name", "Hall");
        Map<String, Object> yard = new HashMap<>();
        yard.put("_id", "S2");
        yard.put("section_name", "Yard");
        IoTFacility plant = new IoTFacility(new HashMap<>(Collections.singletonMap("facility_name", "Plant")));
        Map<IoTDeviceCommand, IoTBusinessItem> items = new LinkedHashMap<>();
        items.put(a, new IoTBusinessItem(null, new IoTSection(hall), plant, null, null, null));
        items.put(b, new IoTBusinessItem(null, new IoTSection(yard), plant, null, null, null));
        items.put(c, new IoTBusinessItem(null, new IoTSection(hall), plant, null, null, null));
        TNOGroupedPendingCommands bySection = new LocationGroupedPendingCommandsResponseBuilderImpl(CommandGroupingModel.Section, items).build();
        assertEquals("Section", bySection.getGroupedBy());
        assertEquals(Arrays.asList(a, c), bySection.getGrouped().get("Hall"));
        assertEquals(Collections.singletonList(b), bySection.getGrouped().get("Yard"));

        List<IoTDeviceCommand> list = new ArrayList<>(Arrays.asList(a, b, c));
        list.sort(PendingCommandsResponseBuilder.ByStateAndTimestamp);
        assertEquals(Arrays.asList(c, b, a), list);
    }

    /** Commands that ended in different states are ordered by creation time. */
    @Test
    public void endedCommandsOrderByCreation() {
        IoTDeviceCommand timedOut = command("D1", "1", 1, 200L, "TIMEOUT");
        IoTDeviceCommand canceled = command("D1", "2", 2, 100L, "CANCELED");
        List<IoTDeviceCommand> list = new ArrayList<>(Arrays.asList(timedOut, canceled));
        list.sort(PendingCommandsResponseBuilder.ByStateAndTimestamp);
        assertEquals(Arrays.asList(canceled, timedOut), list);
    }

    /** A command row is created from its configuration, tracked through its states and resolved. */
    @Test
    public void createsTracksAndResolvesCommand() {
        CommandConfiguration reboot = new CommandConfiguration(new BinaryModelCommand("reboot", 7, FieldType.uint8_t), 30);
        CommandConfiguration ping = new CommandConfiguration(new BinaryModelCommand("ping", 2, FieldType.none), 10);
        RuntimeCommandConfiguration runtime = new RuntimeCommandConfiguration(reboot, type -> 60, () -> "api", () -> "c-1");

        IoTDeviceCommand command = new IoTDeviceCommand(42L, "7;a=1", "D1", runtime);
        assertEquals("PENDING", command.getStatus());
        assertEquals(7, command.getCommandType());
        assertEquals(60, command.getCommandTimeoutSeconds());
        assertEquals("D1", command.getDeviceSerialNumber());
        assertEquals("c-1", command.getExternalCommandId());
        assertEquals(Integer.valueOf(30), reboot.getTimeoutSeconds());

        command.changeStatus(CommandStatus.SENT);
        command.setResponse("{\"ack\":true}");
        assertEquals("SENT", command.getStatus());
        assertEquals(Boolean.TRUE, command.getResponse().get("ack"));
        command.invalidate("no answer");
        assertEquals("INVALID", command.getStatus());
        assertEquals("no answer", command.getComments());

        ListFinder finder = new ListFinder(reboot, ping);
        Triple<?, ?, ?> parsed = CommandResolver.parseCommand(finder, command);
        assertSame(reboot, parsed.getLeft());
        assertEquals(7, parsed.getMiddle());
        assertEquals("a=1", parsed.getRight());
        assertSame(ping, CommandResolver.resolveCommand(finder, "ping"));
    }

    /** A command string whose id is not a number is refused. */
    @Test(expected = NumberFormatException.class)
    public void commandIdMustBeNumeric() {
        CommandResolver.parseCommand(new ListFinder(), command("D1", "reboot;a=1", 1, 1L, "PENDING"));
    }

    /** Valid requests give 200; missing or out-of-range fields give 406 with one line per violation. */
    @Test
    public void beanValidatesRequests() throws Exception {
        CommandRequest request = JSON.readValue("{\"dsn\":\"D1\",\"timeoutSeconds\":30,\"command\":{\"type\":\"reboot\",\"data\":\"01\"},"
                + "\"externalParams\":{\"sender\":\"api\",\"commandId\":\"c-1\"}}", CommandRequest.class);
        assertEquals(200, (int) JavaxObjectValidator.validate(request).getLeft());
        assertNull(JavaxObjectValidator.errorFrom(JavaxObjectValidator.validate(request)));

        Pair<Integer, Set<ConstraintViolation<FirmwareUpload>>> fw = JavaxObjectValidator.validate(new FirmwareUpload("fw", "mb", null, null));
        assertEquals(406, (int) fw.getLeft());
        assertTrue(JavaxObjectValidator.errorFrom(fw).startsWith("version => "));

        CommandConfiguration bad = new CommandConfiguration(new BinaryModelCommand("reboot", -1, null), -5);
        Pair<Integer, Set<ConstraintViolation<CommandConfiguration>>> result = JavaxObjectValidator.validate(bad);
        assertEquals(406, (int) result.getLeft());
        assertEquals(3, result.getRight().size());
        String error = JavaxObjectValidator.errorFrom(result);
        assertTrue(error, error.contains("type.commandIndex => "));
        assertTrue(error, error.contains("type.dataType => "));
        assertTrue(error, error.contains("timeoutSeconds => "));
        assertEquals(2, error.split(";\n").length - 1);
    }
}
