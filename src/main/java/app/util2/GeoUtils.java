/*
 * Parses a polygon string into GPS points and tests whether a point lies inside it by counting how
 * many edges a ray from the point toward higher longitude crosses.
 */
package app.util2;

import com.obrolio.entities.datatypes.DtGps;

import java.util.ArrayList;

public abstract class GeoUtils {

    // Ray-casting test: does a ray from point r cross the edge s1-s2?
    private static boolean rayCrossesEdge(DtGps r, DtGps s1, DtGps s2) {

        double rLon = r.getLongitude();
        double rLat = r.getLatitude();
        double s1Lon = s1.getLongitude();
        double s1Lat = s1.getLatitude();
        double s2Lon = s2.getLongitude();
        double s2Lat = s2.getLatitude();

        // Swap so s1 is the lower-latitude end; the band and slope tests below rely on that order.
        if(s1Lat > s2Lat) {
            s1Lon = s2.getLongitude();
            s1Lat = s2.getLatitude();
            s2Lon = s1.getLongitude();
            s2Lat = s1.getLatitude();
        }

        // Negative longitudes gain 360, so -10 becomes 350, putting all three points on one 0 to
        // 360 scale.
        if(r.getLongitude() < 0.0D) {
            rLon += 360.0D;
        }

        if(s1Lon < 0.0D) {
            s1Lon += 360.0D;
        }

        if(s2Lon < 0.0D) {
            s2Lon += 360.0D;
        }

        // A ray at a vertex latitude moves up by 1e-8 so a vertex shared by two edges is not
        // counted twice.
        if(rLat == s2Lat || rLat == s1Lat) {
            rLat += 1.0E-8D;
        }

        if(!(rLat > s2Lat) && !(rLat < s1Lat)) {
            if(rLon > Math.max(s1Lon, s2Lon)) {
                return false;
            } else if(rLon < Math.min(s1Lon, s2Lon)) {
                return true;
            } else {
                // Float.MAX_VALUE serves as the slope of a vertical line; the ray crosses when the
                // slope from s1 to the point is at least the edge's slope.
                double _m_red = s1Lon != rLon?(rLat - s1Lat) / (rLon - s1Lon):3.4028234663852886E38D;
                double _m_blue = s1Lon != s2Lon?(s2Lat - s1Lat) / (s2Lon - s1Lon):3.4028234663852886E38D;
                return _m_red >= _m_blue;
            }
        } else {
            return false;
        }
    }

    public static ArrayList parsePolygon(String polygon) {
        if (polygon.startsWith("POLYGON")) {
            // Each point is then "lon lat" split on a space, so the first number is the longitude.
            polygon = polygon.replace("POLYGON((", "");
            polygon = polygon.replace("))", "");
        }

        ArrayList gpslist = new ArrayList();
        String[] pointarray = polygon.split(",");
        String[] points = pointarray;
        int pointCount = pointarray.length;

        for(int index = 0; index < pointCount; ++index) {
            String point = points[index];
            String[] latlng = point.split(" ");
            DtGps gps = new DtGps();
            gps.setLatitude(Double.parseDouble(latlng[1]));
            gps.setLongitude(Double.parseDouble(latlng[0]));
            gpslist.add(gps);
        }

        return gpslist;
    }

    public static boolean isPointInPolygon(DtGps r, ArrayList pointlist) {
        boolean rval = false;
        if(r != null && pointlist != null) {
            int pointcount = pointlist.size();
            int zeroedCount = 0;

            for(int i = 0; i < pointcount; ++i) {
                DtGps s1 = (DtGps)pointlist.get(i);
                // The last point pairs with the first to close the ring.
                DtGps s2 = (DtGps)pointlist.get(i + 1 >= pointcount?0:i + 1);
                if(rayCrossesEdge(r, s1, s2)) {
                    ++zeroedCount;
                }
            }

            // An odd count means inside, e.g. one crossing gives 1 % 2 == 1; a null point or list
            // leaves false.
            if(zeroedCount % 2 == 1) {
                rval = true;
            }
        }

        return rval;
    }

}
