/*
 * Holds still-alive event data, whose one identifying key is the techBL battery level, and exposes
 * it as a number.
 */
package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;
import com.talrovik.inviu.ag.service.iiot.SensorFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class represents the StillAlive sensor data
 *
 */
@Deprecated
public class StillAliveSensor extends IotSensorData {
	
	public final static String comment  = "comment";
	public final static String techBL  = "techBL";

	public StillAliveSensor(String representedBy) {
		super(representedBy);
	}

	public StillAliveSensor(Map<String, Object> representedBy) {
		super(representedBy);
	}

	public static List<String> identifiers() {
		return Arrays.asList(techBL);
	}

	public static String sensorFunction() {
		return SensorFunction.stillAliveEvents.name();
	}
	
	/**
	 * Reads techBL with getAsNumber and returns it as Object, so callers must cast or check the
	 * type.
	 */
	public Object getBatteryLevel() {
		return super.getAsNumber(techBL);
	}

}
