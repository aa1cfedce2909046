/*
 * Plain holder for a map of device error properties, tagged with a serial, a device time and an
 * insert time; it keeps fields directly rather than in a row.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.Map;

public class IoTDeviceErrors {

	public final static Integer BSON_METADATA_EVENT_KEY = new Integer(14);

	/**
	 * String form of the numeric key, "14", used as the map key for the trigger.
	 */
	public final static String METADATA_EVENT_KEY = BSON_METADATA_EVENT_KEY.toString();
	/**
	 * Joins the group and property enum names, giving "errorEventTrigger".
	 */
	public final static String TECHDATA_EVENT_KEY = IoTMetadataPropertiesV2.MetadataGroup.error.name()
			+ IoTMetadataPropertiesV2.MetadataProperty.EventTrigger.name();

	private Long deviceTs;
	private Map<String, Object> errors;
	private String sn;
	private long ts;

	/**
	 * A non-null trigger is put into the caller's props map itself, which is then kept by
	 * reference. props must therefore be non-null whenever a trigger is given.
	 */
	public IoTDeviceErrors(String sn, Long deviceTs, Map<String, Object> props, Number trigger) {
		this.setSerialNumber(sn);
		this.setDeviceTimestamp(deviceTs);
		this.setInsertTs(System.currentTimeMillis());
		if (trigger != null)
			props.put(METADATA_EVENT_KEY, trigger);
		this.setBsonMap(props);
	}

	public Object getEventTrigger() {
		return errors.get(METADATA_EVENT_KEY);
	}

	public Long getTimestamp() {
		return ts;
	}

	private void setBsonMap(Map<String, Object> props) {
		errors = props;
	}

	private void setDeviceTimestamp(Long ts) {
		deviceTs = ts;
	}

	private void setInsertTs(long now) {
		ts = now;
	}

	public Map<String, Object> getBsonErrors() {
		return this.errors;
	}

	public Long getDeviceTs() {
		return this.deviceTs;
	}

	public Integer getEventTriggerKey() {
		return BSON_METADATA_EVENT_KEY;
	}

	public String getSerialNumber() {
		return this.sn;
	}

	public void setSerialNumber(String sn) {
		this.sn = sn;
	}
}
