/*
 * Models a device solution built from a configuration schema, a mainboard (MB) model and firmware,
 * an optional Ext1 model and firmware, and a name. The constructor fills an empty map in a fixed
 * order and always starts the solution as active and NotPublished. cloneData copies the record but
 * drops the rescind link and the publication fields, then marks the copy NotPublished.
 * SolutionPublication and SolutionPropertyGroup read the id, name and description to point at a
 * solution.
 */
package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceModel;
import com.talrovik.inviu.ag.service.iiot.IoTFirmware;
import com.talrovik.inviu.ag.service.iiot.ModelAndFirmware;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import column.definition.DataTypeRegistry;

public class Solution extends DataRecord {
    // keys that are not carried over into a cloned solution
    private static final List<String> UnSet = Arrays.asList("solution_recindWith", "solution_publicationStatus",
            "solution_publicationTs");

    public Solution(Map<String, Object> data) {
        super(data);
    }

    private void setDescription(String description) {
        nonNullPut("solution_description", description);
    }

    /**
     * The firmware pointer pairs the firmware's id with its codename; setFirmwareMB does the same
     * under the MB key.
     */
    private void setFirmwareExt1(IoTFirmware firmware) {
        nonNullPut("solution_ext1Firmware", DataTypeRegistry.idValueMap(firmware.getId(), firmware.getCodename()));
    }

    private void setFirmwareMB(IoTFirmware firmware) {
        nonNullPut("solution_mbFirmware", DataTypeRegistry.idValueMap(firmware.getId(), firmware.getCodename()));
    }

    /**
     * Writes two pointers that share the model's id: one shows the model id and the other shows
     * the model version.
     */
    private void setModelExt1(IoTDeviceModel model) {
        nonNullPut("solution_ext1ModelId", DataTypeRegistry.idValueMap(model.getId(), model.getModelId()));
        nonNullPut("solution_ext1ModelVersion", DataTypeRegistry.idValueMap(model.getId(), model.getModelVersion()));
    }

    private void setModelMB(IoTDeviceModel model) {
        nonNullPut("solution_mbModelId", DataTypeRegistry.idValueMap(model.getId(), model.getModelId()));
        nonNullPut("solution_mbModelVersion", DataTypeRegistry.idValueMap(model.getId(), model.getModelVersion()));
    }

    private void setSchemaVersion(ConfigurationSchemaRF schema) {
        nonNullPut("solution_version", DataTypeRegistry.idValueMap(schema.getId(), schema.getVersion()));
    }

    private void setStatus(boolean status) {
        nonNullPut("solution_status", status);
    }

    /**
     * Filters the cloned entries, checking each key against UnSet with List.contains. It then
     * writes NotPublished into the filtered map through a DataRecord built over it, so a clone
     * keeps name, boards and schema but carries no rescind row id or publication timestamp.
     */
    @Override
    public Map<String, Object> cloneData() {
        // The three-argument collect builds a HashMap directly, so entries with null values are
        // kept, which Collectors.toMap would reject.
        Map<String, Object> result = super.cloneData().entrySet().stream()
                .filter(entry -> !UnSet.contains(entry.getKey()))
                .collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
        new DataRecord(result).setAsEnum("solution_publicationStatus", PropertySolutionPublication.NotPublished);
        return result;
    }

    public String getDescription() {
        return getNonNullableString("solution_description");
    }

    public Map<String, Object> getFirmwareExt1() {
        return getPointer("solution_ext1Firmware");
    }

    public Map<String, Object> getFirmwareMB() {
        return getPointer("solution_mbFirmware");
    }

    /**
     * Returns the stored constant name as text, for example "NotPublished".
     */
    public String getPublicationStatus() {
        return getNullableString("solution_publicationStatus");
    }

    public String getRecindedWithSolutionRowId() {
        return getNullableString("solution_recindWith");
    }

    public Map<String, Object> getSchemaVersion() {
        return getPointer("solution_version");
    }

    public String getSolutionName() {
        return getNonNullableString("solution_solutionName");
    }

    /**
     * Sets the model before the firmware. The board must supply both getDeviceModel and getFw,
     * because both are read.
     */
    public void setExt1Board(ModelAndFirmware board) {
        setModelExt1(board.getDeviceModel());
        setFirmwareExt1(board.getFw());
    }

    public void setMotherBoard(ModelAndFirmware board) {
        setModelMB(board.getDeviceModel());
        setFirmwareMB(board.getFw());
    }

    public void setPublicationStatus(PropertySolutionPublication publication) {
        setAsEnum("solution_publicationStatus", publication);
    }

    /**
     * Uses nullablePut, which sets it apart from the other setters here, so the rescind link can
     * be passed a null row id.
     */
    public void setRecindedWithSolutionRowId(String rowId) {
        nullablePut("solution_recindWith", rowId);
    }

    public void setSolutionName(String solutionName) {
        nonNullPut("solution_solutionName", solutionName);
    }

    public Solution(ConfigurationSchemaRF schema, ModelAndFirmware motherBoard, ModelAndFirmware ext1Board,
                    String solutionName) {
        this(new HashMap<>());
        setSchemaVersion(schema);
        setMotherBoard(motherBoard);
        // Ext1 is optional, so with a null board no Ext1 model or firmware keys are written.
        if (null != ext1Board) {
            setExt1Board(ext1Board);
        }
        setSolutionName(solutionName);
        setStatus(true);
        setPublicationStatus(PropertySolutionPublication.NotPublished);
        // The description joins the name, the MB board text, the Ext1 board text or "" when it is
        // absent, and the schema version. For example, name "S", MB text "m", no Ext1 and version
        // 3 give "S -> MB: m_Ext1: __sver:3".
        setDescription(new StringBuffer()
                .append(solutionName)
                .append(" -> ")
                .append("MB: ").append(motherBoard.toString())
                .append("_")
                .append("Ext1: ").append(Optional.ofNullable(ext1Board).map(ModelAndFirmware::toString).orElse(""))
                .append("_")
                .append("_")
                .append("sver:").append(schema.getVersion())
                .toString());
    }


}
