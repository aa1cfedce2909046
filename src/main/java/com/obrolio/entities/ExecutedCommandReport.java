/*
 * Report of one executed command, built as a string-keyed map so it can be written out as a flat
 * object. Each setter writes one fixed key and overwrites any earlier value under it.
 */
package com.obrolio.entities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutedCommandReport extends HashMap<String, Object> {
    private static final String ATTACHMENTFIELD = "attachment";
    private static final String COMMANDFIELD = "command";
    private static final String COMPANYNAMEFIELD = "companyName";
    private static final String DEVICESERIALNUMBERFIELD = "deviceSerialNumber";
    private static final String RESULTFIELD = "result";
    private static final String TIMESTAMPFIELD = "timestamp";
    private static final String USERNAMEFIELD = "userName";

    public void setAttachment(List<Map<String, Object>> attachment) {
        put(ATTACHMENTFIELD, attachment);
    }

    public void setCommandId(String id, String value) {
        // The command is nested as its own map with id and value keys; setCommandId("c1", "Run")
        // stores {id=c1, value=Run} under command.
        HashMap<String, String> command = new HashMap<>();
        command.put("id", id);
        command.put("value", value);
        put(COMMANDFIELD, command);
    }

    public void setCompanyName(String companyName) {
        put(COMPANYNAMEFIELD, companyName);
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        put(DEVICESERIALNUMBERFIELD, deviceSerialNumber);
    }

    public void setResult(String result) {
        put(RESULTFIELD, result);
    }

    public void setTimestamp(long timestamp) {
        // Boxed to Long because the map holds objects.
        put(TIMESTAMPFIELD, Long.valueOf(timestamp));
    }

    public void setUserName(String userName) {
        put(USERNAMEFIELD, userName);
    }
}
