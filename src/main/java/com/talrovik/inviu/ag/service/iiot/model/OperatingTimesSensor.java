/*
 * Names the keys of operating-times sensor data and ties the class to the operatingTimes sensor
 * function.
 */
package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;
import com.talrovik.inviu.ag.service.iiot.SensorFunction;

import java.util.Arrays;
import java.util.List;

/**
 * This class representing the sensor data responded by sensor id
 * operatingTimes
 *
 */
@Deprecated
public class OperatingTimesSensor  extends IotSensorData {
	
	public final static String comment = "comment";
	public final static String ot_diNum = "ot_diNum";
	public final static String ot_on = "ot_on";
	public final static String ot_off = "ot_off";
	public final static String ot_metVal = "ot_metVal";
	
	public OperatingTimesSensor(String representedBy) {
		super(representedBy);
	}

	/**
	 * Lists the four ot_ keys that identify this data; comment is declared above but left out.
	 */
	public static List<String> identifiers() {
		return Arrays.asList(ot_diNum, ot_on, ot_off, ot_metVal);
	}
	
	/**
	 * Returns the enum constant's name, so a renamed SensorFunction constant changes this string.
	 */
	public static String sensorFunction() {
		return SensorFunction.operatingTimes.name();
	}

}
