/*
 * Holds tracking event data (position, heading, speed, altitude, voltages and four digital inputs)
 * under fixed string keys. The nested editable subclass decodes a versioned IoT binary. It walks
 * the trackingEvents field bindings in order and copies position and motion values only while the
 * most recent Status seen is 0.
 */
package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.plugin.service.Holder;
import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2;
import com.talrovik.inviu.ag.service.iiot.IotSensorData;
import com.talrovik.inviu.ag.service.iiot.SensorFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import geo.GeoPoint;
import app.metadata.MetadataBinding;
import version.VersionFactory;

/**
 * This class represents the trackingEvents sensor data
 *
 */
@Deprecated
public class TrackingEventsSensor extends IotSensorData {
	
	public final static String comment = "comment";
	
	/**
	 * The position is stored as a map under te_coord, and the setters below write latitude and
	 * longitude into that map, not under te_coord_lat or te_coord_lon.
	 */
	public final static String te_coord 		= "te_coord";
	public final static String te_coord_lat 	= "te_coord_lat";
	public final static String te_coord_lon 	= "te_coord_lon";
	public final static String te_head 			= "te_head";
	public final static String te_speed			= "te_speed";
	public final static String te_bV 			= "te_bV";
	public final static String te_eV 			= "te_eV";
	public final static String te_di1 			= "te_di1";
	public final static String te_di2 			= "te_di2";
	public final static String te_di3 			= "te_di3";
	public final static String te_di4 			= "te_di4";
	public final static String te_altitude 		= "te_altitude";

	public TrackingEventsSensor(String representedBy) {
		super(representedBy);
	}

	/**
	 * Includes the nested te_coord_lat and te_coord_lon names alongside te_coord, twelve keys in
	 * all.
	 */
	public static List<String> identifiers() {
		return Arrays.asList(te_coord,te_coord_lat,te_coord_lon,te_head,te_speed, te_bV, te_eV,te_di1,te_di2,te_di3,te_di4,te_altitude);
	}

	public static String sensorFunction() {
		return SensorFunction.trackingEvents.name();
	}

	public static class TrackingEventsSensorEdit extends TrackingEventsSensor {

		public TrackingEventsSensorEdit(String representedBy) {
			super(representedBy);
		}

		public Map<String, Object> getCoordinates() {
			return super.getAsMap(te_coord);
		}
		
		/**
		 * Rebuilds a GeoPoint from the current te_coord map, replaces its latitude with the value
		 * truncated by DecimalHelper, and writes the whole row back. The argument must be a
		 * Double, or the cast throws.
		 */
		public void setGNSSLat(Object lat) {
			GeoPoint aGeoPoint = new GeoPoint(getCoordinates());
			
			aGeoPoint.setLatitude(DecimalHelper.formatLatOrLong((Double) lat));
			
			super.nonNullPut(te_coord, aGeoPoint.getRow());
		}

		/**
		 * Same read-modify-write as setGNSSLat, so longitude is kept alongside any latitude
		 * already stored in te_coord.
		 */
		public void setGNSSLon(Object lon) {
			GeoPoint aGeoPoint = new GeoPoint(getCoordinates());
			
			aGeoPoint.setLongitude(DecimalHelper.formatLatOrLong((Double) lon));
			
			super.nonNullPut(te_coord, aGeoPoint.getRow());
		}

		public void setGNSSSpeed(Object speed) {
			super.nonNullPut(te_speed, speed);
		}
		
		/**
		 * te_bV receives the BL property value during decoding. This setter is reachable only from
		 * within the class.
		 */
		private void setBatteryLevel(Object batteryLevel) {
			super.nonNullPut(te_bV, batteryLevel);
		}

		public void setGNSSHeading(Object heading) {
			super.nonNullPut(te_head, heading);
		}

		public void setGNSSAltitude(Object altitude) {
			super.nonNullPut(te_altitude, altitude);
		}

		@Override
		public void fromIoTBinary(Integer versionID, Map<String, Object> map) {
			// Runs the inherited decoding first, and the fields set below are written after it.
			super.fromIoTBinary(versionID, map);

			// the other fields are only taken over while the status value is 0
			Holder<Integer> status = new Holder<>();
			
			// The status value is shared across calls of this consumer, so the binding order
			// matters. Fields before the Status binding are dropped, and later ones follow the
			// latest Status. For example, Status=0, Lat=48.1, Speed=12 sets both values, but
			// Status=2 skips them.
			Consumer<MetadataBinding> bindingsIterator = new Consumer<MetadataBinding>() {

				@Override
				public void accept(MetadataBinding binding) {

					String key = binding.getKey();
					Object value = map.get(key);

					binding.getGroup();

					if (value == null ) {
						return;
					}

					IoTMetadataPropertiesV2.MetadataProperty property = binding.getProperty();

					switch (property) {
					case Status:
						// The Status value must be an Integer, or this cast throws and stops the
						// stream.
						status.setValue((Integer) value);
						break;
					default:
						// Equals is used so an unset or non-zero status simply skips the field.
						if (Integer.valueOf(0).equals(status.getValue())) {
							switch (property) {
							case Alt:
								setGNSSAltitude(value);
								break;
							case Lat:
								setGNSSLat(value);
								break;
							case Lon:
								setGNSSLon(value);
								break;
							case Speed:
								setGNSSSpeed(value);
								break;
							case Heading:
								setGNSSHeading(value);
								break;
							case BL:
								setBatteryLevel(value);
								break;
							default:
								break;
							}
						}
					}
				}
			};

			// Bindings come from the metadata for this version, so the key and property sets can
			// differ by version.
			VersionFactory.forVersion(versionID).getMetadata().groups().trackingEvents().getFields().stream().forEach(bindingsIterator);

		}
	}

}
