/*
 * Records one configuration update sent to a device, linking the device serial, the command's TNO,
 * and the installed and pending solutions at the time of sending. The snapshot constructor starts
 * the result as pending with an insert time. setResult later overwrites that same result field and
 * adds a result time.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.Map;

import column.definition.DataTypeRegistry;
import app.option.MappedOption;

public class IoTDeviceConfigUpdate extends DataRecord {

    /**
     * Device and command must be non-null, since their getters are called directly. A device with
     * no pending solution yields a record with no pending entry.
     */
    public IoTDeviceConfigUpdate(IoTDevice device, IoTDeviceCommand command) {
        this(new HashMap<String, Object>());
        this.setStatus(IotDeviceConfigUpdateState.pending);
        this.setProvisioningTs(System.currentTimeMillis());
        this.setDSN(device);
        this.setInstalled(device.getSolutionInstalled());
        this.setPending(device.getSolutionPending());
        this.setTno(command);
    }

    public IoTDeviceConfigUpdate(Map<String, Object> sourceData) {
        super(sourceData);
    }

    private void setDSN(IoTDevice device) {
        super.nonNullPut("DSN", DataTypeRegistry.valueMap(device.getSerialNumber()));
    }

    /**
     * A missing installed solution is reported through error and writes no entry. Otherwise only
     * the option's value is kept, wrapped as a value map.
     */
    private void setInstalled(Map<String, Object> solutionInstalled) {
        if (solutionInstalled != null) {
            MappedOption inst = new MappedOption(solutionInstalled);
            super.nonNullPut("deviceConfigUpdate_configSolutionInstalled", DataTypeRegistry.valueMap(inst.getValue()));
        } else
            super.error("No solutionInstalled specified");
    }

    /**
     * Unlike setInstalled, a missing pending solution is skipped without any error.
     */
    private void setPending(Map<String, Object> solutionPending) {
        if (solutionPending != null) {
            MappedOption pend = new MappedOption(solutionPending);
            super.nonNullPut("deviceConfigUpdate_configSolutionPending", DataTypeRegistry.valueMap(pend.getValue()));
        }
    }

    private void setProvisioningTs(long ts) {
        super.nonNullPut("deviceConfigUpdate_insertTs", ts);
    }

    private void setStatus(IotDeviceConfigUpdateState status) {
        super.nonNullPut("deviceConfigUpdate_result", status.name());
    }

    private void setTno(IoTDeviceCommand command) {
        super.nonNullPut("deviceConfigUpdate_TNO", DataTypeRegistry.valueMap(command.getTNO()));
    }

    public Map<String, Object> getSolutionPending() {
        return super.getPointer("deviceConfigUpdate_configSolutionPending");
    }

    /**
     * Replaces the pending result set at construction with the final state and records when that
     * state was reached.
     */
    public void setResult(IotDeviceConfigUpdateState status, long ts) {
        super.nonNullPut("deviceConfigUpdate_result", status.name());
        super.nonNullPut("deviceConfigUpdate_resultTs", ts);
    }
}
