/*
 * Models one command queued for a device as a key-value row: its type, timeout, transaction number
 * (TNO), text and hex payload, sender, status and response. The parameter constructors chain, so
 * each command built from parameters gets a type, a timeout, a status with a status-change time,
 * and a TNO. The configuration-based constructor also adds the sender, external id, command text,
 * device serial and creation time. Status changes go through changeStatus, which stamps the change
 * time; invalidate uses it to close a command as INVALID. Responses are kept as JSON text and
 * parsed back into a map on read.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.cmd.IoTCommandModels;
import com.talrovik.inviu.ag.service.iiot.cmd.RuntimeCommandConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import column.definition.DataTypeRegistry;

public class IoTDeviceCommand extends DataRecord {

    /**
     * Device-side failure reasons, each pairing a readable message with a numeric code from 1 to
     * 3.
     */
    public enum CommandError {
        COMMAND_REJECTED("NAK received by device", 1),
        ERROR_ILLEGAL_HEX("Queue holds illegal HEX code for the command. (NULL, or illegal chars.)", 2),
        ERROR_NO_TNO("Command in queue has no TNO.", 3);

        private String msg;
        private int code;

        CommandError(String msg, int code) {
            this.msg = msg;
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return msg;
        }
    }

    public enum CommandStatus {
        PENDING, SENT, RESPONSE_RECEIVED, CANCELED, TIMEOUT, INVALID;

        /**
         * Lists the constant names in declaration order, from PENDING to INVALID.
         */
        public static List<String> names() {
            List<String> ret = new ArrayList<String>();
            Arrays.stream(values())
                    .forEach(cs -> ret.add(cs.name()));
            return ret;
        }
    }

    /**
     * One Jackson mapper shared by all instances, used only to parse stored responses.
     */
    private final static ObjectMapper mapper = new ObjectMapper();

    /**
     * Every parameter constructor ends here. Because changeStatus runs in this constructor, a new
     * command carries a status-change time from the start. The TNO is set last.
     */
    public IoTDeviceCommand(CommandStatus initialStatus, Long tno, IoTCommandModels.BinaryModelCommand commandType, Integer timeout) {
        this(new HashMap<String, Object>());
        this.setCommandType(commandType.getCommandIndex());
        this.setCommandTimeout(timeout);
        this.changeStatus(initialStatus);
        this.setTNO(tno);
    }

    /**
     * Takes the type and timeout from the runtime configuration and, through the three-argument
     * constructor, starts as PENDING. The device serial is wrapped as a value map under DSN.
     */
    public IoTDeviceCommand(Long tno, String command, String dsn, RuntimeCommandConfiguration config) {
        this(tno, config.getConfig().getType(), config.getConfig().getTimeoutSeconds());
        this.setSender(config.getSender());
        this.setExternalCommandId(config.getExternalCommandId());
        this.setCommand(command);
        this.setDeviceSerialNumber(dsn);
        this.setCreationTimestamp(System.currentTimeMillis());
    }

    public IoTDeviceCommand(Long tno, IoTCommandModels.BinaryModelCommand commandType, Integer timeout) {
        this(CommandStatus.PENDING, tno, commandType, timeout);
    }

    public IoTDeviceCommand(Map<String, Object> sourceData) {
        super(sourceData);
    }

    private void setCommandTimeout(Integer timeout) {
        super.nonNullPut("command_timeout", timeout);
    }

    private void setCommandType(int commandType) {
        super.nonNullPut("command_type", commandType);
    }

    private void setCreationTimestamp(long ts) {
        super.nonNullPut("command_creation", ts);
    }

    private void setExternalCommandId(String externalCommandId) {
        super.nonNullPut("command_externalId", externalCommandId);
    }

    private void setSender(String sender) {
        super.nonNullPut("command_source", sender);
    }

    private void setTNO(Long tno) {
        super.nonNullPut("command_tno", tno);
    }

    public void changeStatus(CommandStatus status) {
        super.setAsEnum("command_status", status);
        getRow().put("command_status_change", System.currentTimeMillis());
    }

    public String getCommand() {
        return (String) getRow().getOrDefault("command_command", null);
    }

    public Map<String, String> getCommandParameters() {
        return new HashMap<>();
    }

    /**
     * Falls back to 0 when the stored timeout cannot be parsed as a number.
     */
    public int getCommandTimeoutSeconds() {
        int ret = 0;
        try {
            ret = super.getAsInteger("command_timeout");
        } catch (NumberFormatException ex) {
        }
        return ret;
    }

    public int getCommandType() {
        return super.getAsInteger("command_type");
    }

    public String getComments() {
        return super.getAsString("command_comments");
    }

    public Long getCreationTimestamp() {
        return getAsLong("command_creation");
    }

    /**
     * Reads the serial back from the value entry of the DSN map that setDeviceSerialNumber writes.
     */
    public String getDeviceSerialNumber() {
        return (String) super.getAsMap("DSN").get("value");
    }

    public String getErrorCode() {
        return super.getNullableString("command_error_code");
    }

    public String getExternalCommandId() {
        return super.getNullableString("command_externalId");
    }

    public String getHexBinary() {
        return super.getAsString("command_outboundCommandMessageHexEncodedBites");
    }

    /**
     * The stored response text is parsed as JSON into a map. An absent response and text that
     * fails to parse both give null.
     */
    public Map<String, Object> getResponse() {
        String result = super.getNullableString("command_response");
        Map<String, Object> ret = null;
        if (result != null)
            try {
                ret = mapper.readValue(result, Map.class);
            } catch (IOException e) {
                ret = null;
            }
        return ret;
    }

    public String getSender() {
        return super.getAsString("command_source");
    }

    public String getStatus() {
        return super.getNullableString("command_status");
    }

    /**
     * Falls back to 0 when the stored change time cannot be parsed.
     */
    public long getStatusChangeTimestamp() {
        long ret = 0L;
        try {
            ret = super.getAsLong("command_status_change");
        } catch (NumberFormatException ex) {
        }
        return ret;
    }

    public Long getTNO() {
        return getAsLong("command_tno");
    }

    /**
     * Stores the comment, colours the row red and moves the status to INVALID, which also stamps
     * the change time.
     */
    public void invalidate(String comment) {
        super.nonNullPut("command_comments", comment);
        super.setColor(ThemeColor.Red);
        changeStatus(CommandStatus.INVALID);
    }

    public void setCommand(String command) {
        super.nonNullPut("command_command", command);
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        super.nonNullPut("DSN", DataTypeRegistry.valueMap(deviceSerialNumber));
    }

    /**
     * Writes to the row directly rather than through nonNullPut, so a null code is passed to the
     * row's put as is.
     */
    public void setErrorCode(Integer code) {
        getRow().put("command_error_code", code);
    }

    public void setHexBinary(String queueDataHex) {
        super.nonNullPut("command_outboundCommandMessageHexEncodedBites", queueDataHex);
    }

    /**
     * Keeps the raw response text, null included; getResponse parses it on each call.
     */
    public void setResponse(String result) {
        getRow().put("command_response", result);
    }
}
