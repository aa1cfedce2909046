package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;
import com.talrovik.inviu.ag.service.iiot.SensorFunction;

import java.util.Arrays;
import java.util.List;

/**
 * A Binary sensor data object that represents every sensor data from binaries
 */
public class BinarySensorData extends IotSensorData {

	/**
	 * Wraps the given representation; this type adds no fields or accessors of its own.
	 */
	public BinarySensorData(String representedBy) {
		super(representedBy);
	}

	/**
	 * Returns an empty, fixed-size list, so no keys are identified for binary data.
	 */
	public static List<String> identifiers() {
		return Arrays.asList();
	}

	public static String sensorFunction() {
		return SensorFunction.binary.name();
	}

}
