/*
 * Names the keys of proximity event data (start, end and comment) and links them to the
 * proximityEvents sensor function.
 */
package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;
import com.talrovik.inviu.ag.service.iiot.SensorFunction;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents the proximity event sensor data
 *
 */
@Deprecated
public class ProximitySensor extends IotSensorData {
	
	public final static String comment = "comment";
	public final static String pe_start = "pe_start";
	public final static String pe_end = "pe_end";
	
	public ProximitySensor(String representedBy) {
		super(representedBy);
	}

	/**
	 * pe_end comes before pe_start here, and comment is not an identifier.
	 */
	public static List<String> identifiers() {
		return Arrays.asList(pe_end, pe_start);
	}
	
	public static String sensorFunction() {
		return SensorFunction.proximityEvents.name();
	}

}
