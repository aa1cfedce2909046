package com.talrovik.inviu.ag.service.iiot;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Collects payload and metadata exceptions in separate lists instead of stopping at the first one.
 */
public class IoTInvalidDataHandler {

    /**
     * list of Metadata exceptions.
     */
    List<InvalidIotSensorMetadataException> metadataErrors = new LinkedList<>();

    /**
     * list of IoT sensor exceptions.
     */
    List<InvalidIotSensorDataException> payloadErrors = new LinkedList<>();

    /**
     * @return errors map
     */
    public Map<String, Object> getErrors() {
        // A new map is built on each call, but its values are the live lists, so exceptions
        // handled later are visible through it.
        Map<String, Object> errors = new HashMap<>();
        errors.put("payload", payloadErrors);
        errors.put("metadata", metadataErrors);

        return errors;
    }

    /**
     * @param e exception to add
     */
    public void handle(InvalidIotSensorDataException e) {
        payloadErrors.add(e);
    }

    /**
     * @param e exception to add
     */
    public void handle(InvalidIotSensorMetadataException e) {
        metadataErrors.add(e);
    }

    /**
     * @return the metadataErrors
     */
    public List<InvalidIotSensorMetadataException> getMetadataErrors() {
        return metadataErrors;
    }

    /**
     * @return the payloadErrors
     */
    public List<InvalidIotSensorDataException> getPayloadErrors() {
        return payloadErrors;
    }
}
