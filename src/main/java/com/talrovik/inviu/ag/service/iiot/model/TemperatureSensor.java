/*
 * Names the temperature value key and ties this data to the temperatureMeasurements sensor
 * function.
 */
package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;
import com.talrovik.inviu.ag.service.iiot.SensorFunction;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents the temperature sensor data
 *
 */
@Deprecated
public class TemperatureSensor extends IotSensorData {

	public final static String comment  = "comment";
	public final static String tm_value = "tm_value";

	public TemperatureSensor(String representedBy) {
		super(representedBy);
	}

	/**
	 * Only tm_value identifies this data. The comment key is excluded.
	 */
	public static List<String> identifiers() {
		return Arrays.asList(tm_value);
	}

	public static String sensorFunction() {
		return SensorFunction.temperatureMeasurements.name();
	}
	
}
