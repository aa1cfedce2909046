/*
 * Represents a device as a key-value row, with typed getters and setters over fixed keys such as
 * the serial under tDSN and the company, model and solution entries. Configuration state moves
 * through setPendingConfiguration, which records a target solution and marks the update status
 * pending, and setInstalledConfiguration, which records the installed solution and drops the
 * pending one once the state is applied. The edit subclass seeds a new device with a serial, an
 * optional owner and a time-based processor id. toCustomerDevice projects the row into a customer
 * view.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.config.Solution;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import device.IoTDeviceRecord;
import column.definition.DataTypeRegistry;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IoTDevice extends DataRecord implements IoTDeviceRecord {

    private static final long serialVersionUID = 1L;

    public static class IoTDeviceEdit extends IoTDevice {

        /**
         * The serial is set by the super constructor and again here. A null customer leaves the
         * company unset. The processor id is the creation time in epoch milliseconds, turned into
         * text.
         */
        public IoTDeviceEdit(String gdsn, IoTMainUser customer) {
            super(gdsn);
            setSerialNumber(gdsn);
            if (null != customer)
                this.setCompany(customer);
            super.setProcessorId(Long.toString(System.currentTimeMillis()));
        }

    }

    public IoTDevice(String gdsn) {
        this();
        setSerialNumber(gdsn);
    }

    public IoTDevice() {
        this(new HashMap<String, Object>());
    }

    public IoTDevice(Map<String, Object> sourceData) {
        super(sourceData);
    }

    public String getAes128Key() {
        return super.getAsString("devices_aes128Key");
    }

    /**
     * Objects.toString without a default yields the text "null" when the key is absent, whereas
     * getNFC passes null as its default and so returns a real null.
     */
    public String getComments() {
        return Objects.toString(getRow().get("devices_comments"));
    }

    public Map<String, Object> getCompany() {
        return getAsMap("devices_company");
    }

    public String getConfigUpdateStatus() {
        return Objects.toString(getRow().get("devices_configUpdateStatus"));
    }

    /**
     * The configuration file is held as a pointer map whose id entry is the row id. A missing
     * pointer gives null.
     */
    public String getConfigurationRowId() {
        Map<String, Object> dataMap = getPointer("devices_configurationFileName");
        return dataMap != null ? (String) dataMap.get("id") : null;
    }

    public Long getFirstConfigurationDate() {
        return getAsLong("devices_firstConfigurationDate");
    }

    public Map<String, Object> getModel() {
        return getPointer("devices_model");
    }

    public String getNFC() {
        return Objects.toString(getRow().get("devices_nfc"), null);
    }

    public String getProcessorId() {
        return super.getAsString("devices_processorId");
    }

    @Override
    public String getSerialNumber() {
        return Objects.toString(getRow().get("tDSN"));
    }

    public Map<String, Object> getSolutionInstalled() {
        return super.getPointer("devices_configSolutionInstalled");
    }

    public Map<String, Object> getSolutionPending() {
        return super.getPointer("devices_configSolutionPending");
    }

    @Override
    public String getStatus() {
        return super.getNullableString("devices_status");
    }

    /**
     * Stores the owner as an id-value map built from the user's id and email list, replacing any
     * earlier company entry.
     */
    public void setCompany(IoTMainUser mainUser) {
        List<Map<String, Object>> emails = mainUser.getEmailList();
        Map<String, Object> company = DataTypeRegistry.idValueMap(mainUser.getId(), emails);
        getRow().put("devices_company", company);
    }

    public void setConfigCrcHash(long configCrc) {
        super.nonNullPut("devices_configCrcHash", configCrc);
    }

    public void setConfigVersion(String configVersion) {
        super.nonNullPut("devices_configVersion", configVersion);
    }

    public void setFirmwareVersion(String fwVersion) {
        super.nonNullPut("devices_fwVersion", fwVersion);
    }

    public void setFirstConfigurationDate(Long utc) {
        super.nonNullPut("devices_firstConfigurationDate", utc);
    }

    /**
     * Only the applied state clears the pending solution; any other state leaves it in place. The
     * status is stored as the enum constant's name.
     */
    public void setInstalledConfiguration(Map<String, Object> solution, IotDeviceConfigUpdateState state) {
        getRow().put("devices_configSolutionInstalled", solution);

        if (IotDeviceConfigUpdateState.applied.equals(state))
            super.nullablePut("devices_configSolutionPending", null);

        getRow().put("devices_configUpdateStatus", state.name());
    }

    /**
     * Treats the solution as fully applied, so the pending entry is cleared as well.
     */
    public void setInstalledSolution(Solution solution) {
        setInstalledConfiguration(
                DataTypeRegistry.idValueMap(solution.getId(), solution.getDescription()),
                IotDeviceConfigUpdateState.applied
        );
    }

    public void setLastConfigurationDate(Long utc) {
        super.nonNullPut("devices_lastConfigurationDate", utc);
    }

    public void setModel(Map<String, Object> model) {
        super.nonNullPut("devices_model", model);
    }

    /**
     * Counterpart of setInstalledConfiguration: it records the target solution and sets the status
     * to pending without touching the installed entry.
     */
    public void setPendingConfiguration(Solution solution) {
        getRow().put("devices_configSolutionPending", DataTypeRegistry.idValueMap(solution.getId(), solution.getDescription()));
        getRow().put("devices_configUpdateStatus", IotDeviceConfigUpdateState.pending.name());
    }

    public void setProcessorId(String privateLabelId) {
        super.nonNullPut("devices_processorId", privateLabelId);
    }

    public void setSerialNumber(String gsn) {
        getRow().put("tDSN", gsn);
    }

    public void setStatus(IotDeviceState status) {
        super.setAsEnum("devices_status", status);
    }

    /**
     * Only the serial and, when present, the NFC are copied into the new customer record; no other
     * device field is carried over.
     */
    public IoTDeviceCustomer toCustomerDevice() {
        IoTDeviceCustomer customerDevice = new IoTDeviceCustomer(new HashMap<String, Object>());
        customerDevice.accept(this);
        return customerDevice;
    }

}
