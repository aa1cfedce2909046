/*
 * Reads proximity counter data (current count, previous count and a comment) from the key-value
 * data held by IotSensorData. The nested editable subclass adds setters and fills both counts from
 * a decoded IoT binary. It does so by walking the proximityCounters field bindings that
 * VersionFactory supplies for the given version.
 */
package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2;
import com.talrovik.inviu.ag.service.iiot.IotSensorData;
import com.talrovik.inviu.ag.service.iiot.SensorFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.metadata.MetadataBinding;
import version.VersionFactory;

/**
 * This class represents the proximity counter sensor data
 *
 */
@Deprecated
public class ProximityCounter extends IotSensorData {

	public final static String comment = "comment";
	public final static String cnt = "cnt";
	public final static String p_RCT = "p_RCT";
	
	public ProximityCounter(String representedBy) {
		super(representedBy);
	}

	public ProximityCounter(Map<String, Object> representedBy) {
		super(representedBy);
	}

	public static List<String> identifiers() {
		return Arrays.asList(cnt, p_RCT);
	}
	
	public static String sensorFunction() {
		return SensorFunction.proximityCounters.name();
	}
	
	public String getComment() {
		return super.getAsString(comment);
	}
	
	/**
	 * Any exception from the lookup or conversion, such as a missing or non-numeric cnt, yields a
	 * count of 1, not an error.
	 */
	public Integer getCount() {
		try {
			return getAsInteger(cnt);
		} catch (Exception e) {
			return 1;
		}
	}
	
	/**
	 * Falls back to 0 when p_RCT cannot be read as a Long.
	 */
	public Long getPreviousCount() {
		try {
			return getAsLong(p_RCT);
		} catch (Exception e) {
			return 0l;
		}
	}
	
	/**
	 * Editable form whose setters store values through nonNullPut.
	 */
	public static class ProximityCounterEdit extends ProximityCounter {

		public ProximityCounterEdit(String representedBy) {
			super(representedBy);
		}

		public ProximityCounterEdit(Map<String, Object> representedBy) {
			super(representedBy);
		}
		
		public void setCount(Object count) {
			super.nonNullPut(cnt, count);
		}
		
		public void setPreviousCount(Object count) {
			super.nonNullPut(p_RCT, count);
		}
		
		/**
		 * Copies the count values of the decoded IoT binary of the given
		 * version into this {@link ProximityCounter} object.
		 */
		@Override
		public void fromIoTBinary(Integer versionID, Map<String, Object> map) {
			// Runs the inherited decoding first, so the counts written below are set after, and on
			// top of, whatever it stored.
			super.fromIoTBinary(versionID, map);
			Consumer<MetadataBinding> bindingsIterator = new Consumer<MetadataBinding>() {

				@Override
				public void accept(MetadataBinding binding) {

					String key = binding.getKey();
					// The binding's key selects the entry in the decoded map, and bindings whose
					// key has a null or absent value are skipped.
					Object value = map.get(key);
					
					if (value == null ) {
						return;
					}
					
					IoTMetadataPropertiesV2.MetadataProperty property = binding.getProperty();

					// Only the Count and PreviousCount properties are copied, into cnt and p_RCT.
					// Every other property of the group is ignored.
					switch (property) {
					case Count:
						setCount(value);
						break;
					case PreviousCount:
						setPreviousCount(value);
						break;
					default:
						break;
					}
				}
			};

			VersionFactory.forVersion(versionID).getMetadata().groups().proximityCounters()
			.getFields().stream().forEach(bindingsIterator);
		}

	}

}
