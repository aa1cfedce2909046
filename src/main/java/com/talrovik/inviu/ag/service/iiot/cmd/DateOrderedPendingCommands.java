/*
 * Deprecated pending-commands holder that only carries a list of per-command maps. setStatus and
 * toPayloadResponseCommands always throw UnsupportedOperationException and point callers to
 * DeviceGroupedPendingCommands.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import app.error.ErrorCode;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.cmd.response.DevicePayloadResponseCommands;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Deprecated
@Data
@AllArgsConstructor
public class DateOrderedPendingCommands implements PendingCommands {

    /**
     * When filled by DatePendingCommandsResponseBuilderImpl, each map holds DSN, cmd and tno keys,
     * in creation-time order.
     */
    List<Map<String, Object>> ordered;

    @Override
    public List<IoTDeviceCommand> setStatus(IoTDeviceCommand.CommandStatus status) {
        throw new UnsupportedOperationException("Use DeviceGroupedPendingCommands");
    }

    @Override
    public DevicePayloadResponseCommands toPayloadResponseCommands(ErrorCode errorCodeEnum) {
        throw new UnsupportedOperationException("Use DeviceGroupedPendingCommands");
    }

}
