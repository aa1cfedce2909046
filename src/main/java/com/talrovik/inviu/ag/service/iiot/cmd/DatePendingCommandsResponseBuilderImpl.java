/*
 * Deprecated builder that sorts the given device commands by creation timestamp, turns each one
 * into a small map, and wraps the ordered list in a DateOrderedPendingCommands.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

@Deprecated
@Data
@AllArgsConstructor
public class DatePendingCommandsResponseBuilderImpl implements PendingCommandsResponseBuilder<DateOrderedPendingCommands> {

    /**
     * nullsFirst puts null commands ahead of all others; timestamps are compared by their natural
     * order.
     */
    private static final Comparator<IoTDeviceCommand> ByCreationTimestamp
            = Comparator.nullsFirst(Comparator.comparing(IoTDeviceCommand::getCreationTimestamp));

    List<IoTDeviceCommand> commands;

    @Override
    public DateOrderedPendingCommands build() {

        // Sorts the stored list itself, so the caller's list is reordered and must be modifiable;
        // timestamps 30 then 10 become 10 then 30.
        Collections.sort(commands, ByCreationTimestamp);

        java.util.function.Function<IoTDeviceCommand, Map<String, Object>> mapper = new java.util.function.Function<IoTDeviceCommand, Map<String, Object>>() {

            @Override
            public Map<String, Object> apply(IoTDeviceCommand command) {
                HashMap<String, Object> map = new HashMap<>();
                // One map per command, keyed DSN, cmd and tno; HashMap keeps no key order.
                map.put("DSN", command.getDeviceSerialNumber());
                map.put("cmd", command.getCommand());
                map.put("tno", command.getTNO());

                return map;
            }
        };

        List<Map<String, Object>> ordered = commands.stream()
                .map(mapper)
                .collect(Collectors.toList());

        return new DateOrderedPendingCommands(ordered);

    }

}
