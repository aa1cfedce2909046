package geo;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

/**
 * Facade over the map of a GPS column value: {latitude, longitude, ...}. Setters write into the
 * wrapped map, so getRow() returns the changed map.
 */
public class GeoPoint extends DataRecord {

    public static final String latitude = "latitude";
    public static final String longitude = "longitude";

    public GeoPoint(Map<String, Object> row) {
        super(row);
    }

    public void setLatitude(Double value) {
        nullablePut(latitude, value);
    }

    public void setLongitude(Double value) {
        nullablePut(longitude, value);
    }
}
