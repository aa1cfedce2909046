package app.location;

import android.location.Location;

/**
 * Receives the fixes of a GpsProvider when GPS precision is asked for.
 */
public interface GpsEventListener {
    void onLocationReceived(Location location);
}
