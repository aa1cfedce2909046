package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;

import java.util.Arrays;
import java.util.List;

/**
 * A data object revealed from the iIoT device representing an error occurred
 */
public class ErrorEvent extends IotSensorData {

	/**
	 * Wraps the given representation with no accessors of its own.
	 */
	public ErrorEvent(String representedBy) {
		super(representedBy);
	}

	/**
	 * An empty list, so no keys are identified for error events.
	 */
	public static List<String> identifiers() {
		return Arrays.asList();
	}

}
