package app.location;

import android.location.Location;

/**
 * Receives the fixes of a GpsProvider from any of its providers.
 */
public interface LocationCallback {
    void onLocationChanged(Location location);
}
