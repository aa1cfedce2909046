/*
 * Models a device-model row and turns it into a detached IoTDeviceModelMemento through memento(),
 * which copies the row id, name, model id, version, type and feature list. The memento's identity
 * is defined only by modelId, modelVersion and modelType: compareTo, equals and hashCode all use
 * these three fields, so rowId, modelName and features never affect equality or ordering. Features
 * are kept as strings and matched against IotDeviceModelFeature constants by name.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ComparatorUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IoTDeviceModel extends DataRecord {

    public static class IoTDeviceModelMemento implements Comparable<IoTDeviceModelMemento> {
        /**
         * Each comparator applies nullsFirst twice. A null memento sorts before any memento, and a
         * null field sorts before any non-null string.
         */
        private static final Comparator<IoTDeviceModelMemento> byModelId      =
                Comparator.nullsFirst(Comparator.comparing(IoTDeviceModelMemento::getModelId,
                        Comparator.nullsFirst(Comparator.naturalOrder())));
        private static final Comparator<IoTDeviceModelMemento> byModelVersion =
                Comparator.nullsFirst(Comparator.comparing(IoTDeviceModelMemento::getModelVersion,
                        Comparator.nullsFirst(Comparator.naturalOrder())));
        private static final Comparator<IoTDeviceModelMemento> byModelType    =
                Comparator.nullsFirst(Comparator.comparing(IoTDeviceModelMemento::getModelType,
                        Comparator.nullsFirst(Comparator.naturalOrder())));

        /**
         * Orders by modelId first, then modelVersion, then modelType. For example, ("A","2","x")
         * sorts before ("B","1","x") because modelId decides, while ("A","1","x") sorts before
         * ("A","1","y") only on type. Strings compare lexicographically, so version "10" sorts
         * before "9".
         */
        static final Comparator<IoTDeviceModelMemento> chained                =
                ComparatorUtils.chainedComparator(byModelId, byModelVersion, byModelType);

        String        rowId;
        String        modelName;
        String        modelId;
        String        modelVersion;
        String        modelType;
        List<String>  features;

        public IoTDeviceModelMemento() {
        }

        public IoTDeviceModelMemento(String rowId,
                String  modelName,
                String  modelId,
                String  modelVersion,
                String  modelType,
                List<String> features) {
            super();
            this.rowId = rowId;
            this.modelName = modelName;
            this.modelId = modelId;
            this.modelVersion = modelVersion;
            this.modelType = modelType;
            this.features = features;
        }

        @Override
        // Equality only considers modelId, modelVersion and modelType
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            // isAssignableFrom also accepts instances of subclasses.
            if (! IoTDeviceModelMemento.class.isAssignableFrom(obj.getClass())) {
                return false;
            }
            final IoTDeviceModelMemento other = (IoTDeviceModelMemento)obj;
            // Two mementos with different rowId, name or features but the same id, version and
            // type are equal, consistent with compareTo returning 0.
            return compareTo(other) == 0? true: false;
        }

        public List<String> getFeatures() {
            return features;
        }

        public String getModelId() {
            return modelId;
        }

        public String getModelName() {
            return modelName;
        }

        public String getModelType() {
            return modelType;
        }

        public String getModelVersion() {
            return modelVersion;
        }

        public String getRowId() {
            return rowId;
        }

        @Override
        public int hashCode() {
            // same fields as equals
            return new HashCodeBuilder().append(modelId).append(modelVersion).append(modelType).toHashCode();
        }

        public boolean supportsFeature(IotDeviceModelFeature feature) {
            // Matches by the exact, case-sensitive enum constant name in the features list.
            return getFeatures().contains(feature.name())? true: false;
        }

        public boolean supportsGatewayFeature() {
            return supportsFeature(IotDeviceModelFeature.Gateway);
        }

        public void setFeatures(List<String> features) {
            this.features = features;
        }

        public void setModelId(String modelId) {
            this.modelId = modelId;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public void setModelType(String modelType) {
            this.modelType = modelType;
        }

        public void setModelVersion(String modelVersion) {
            this.modelVersion = modelVersion;
        }

        public void setRowId(String rowId) {
            this.rowId = rowId;
        }

        @Override
        public String toString() {
            return "IoTDeviceModel.IoTDeviceModelMemento(rowId=" + getRowId() + ", modelName=" + getModelName()
                    + ", modelId=" + getModelId() + ", modelVersion=" + getModelVersion() + ", modelType="
                    + getModelType() + ", features=" + getFeatures() + ")";
        }

        @Override
        public int compareTo(IoTDeviceModelMemento o) {
            return chained.compare(this, o);
        }
    }

    public IoTDeviceModel() {
        // Starts from an empty HashMap row, so every getter reads an absent key until values are
        // put.
        super(new HashMap<>());
    }

    public IoTDeviceModel(Map<String, Object> row) {
        super(row);
    }

    public List<String> getFeatures() {
        // The features column is read as a list of enum names as strings, which is the form
        // supportsFeature expects.
        return super.getAsEnums("model_features");
    }

    public String getModelId() {
        return super.getNonNullableString("model_modelId");
    }

    public String getModelName() {
        return super.getNonNullableString("model_model");
    }

    public String getModelType() {
        return super.getNonNullableString("model_type");
    }

    public String getModelVersion() {
        return super.getNonNullableString("model_modelVersion");
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public IoTDeviceModelMemento memento() {
        // getId() supplies the rowId, so the memento keeps a link back to its row while its
        // equality ignores it.
        return new IoTDeviceModelMemento(getId(),
                getModelName(),
                getModelId(),
                getModelVersion(),
                getModelType(),
                getFeatures());
    }

}
