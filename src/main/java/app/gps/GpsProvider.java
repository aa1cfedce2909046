package app.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.location.GpsEventListener;
import app.location.LocationCallback;
import app.log.AppLogger;

/**
 * Requests fixes from the LocationManager for the configured providers. Fixes of the "gps"
 * provider go to the GpsEventListener when one is set; fixes of any provider go to the
 * LocationCallback when one is set.
 */
public class GpsProvider implements LocationListener {

    private static final String LOG_TAG = "GpsProvider";

    private final LocationManager locationManager;
    private GpsEventListener gpsListener;
    private LocationCallback locationListener;
    private String[] providers = new String[]{LocationManager.GPS_PROVIDER};
    private String sessionId;
    private long minTime = 1000L;
    private float minDistance = 0f;
    private boolean gpsOnly = false;
    private boolean started = false;

    public GpsProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setGpsListener(GpsEventListener listener) {
        this.gpsListener = listener;
    }

    public void setLocationListener(LocationCallback listener) {
        this.locationListener = listener;
    }

    public void setProviders(String[] providers) {
        if (providers != null && providers.length > 0) {
            this.providers = providers;
        }
    }

    /**
     * Null values keep the defaults (1000 ms, 0 m).
     */
    public void setRequestParameters(String sessionId, Integer minTime, Long minDistance) {
        this.sessionId = sessionId;
        if (minTime != null) {
            this.minTime = minTime;
        }
        if (minDistance != null) {
            this.minDistance = minDistance;
        }
    }

    /**
     * On: every fix is delivered, the minimum distance is not applied.
     */
    public void setGpsOnly(boolean gpsOnly) {
        this.gpsOnly = gpsOnly;
    }

    public void start() {
        if (locationManager == null) {
            return;
        }
        for (String provider : providers) {
            String name = provider.trim();
            try {
                locationManager.requestLocationUpdates(name, minTime, gpsOnly ? 0f : minDistance, this, Looper.getMainLooper());
                started = true;
                AppLogger.log(AppLogger.LogGroup.SERVICE, LOG_TAG, "Location updates requested from " + name + " (session " + sessionId + ")");
            } catch (SecurityException | IllegalArgumentException e) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, LOG_TAG, "Provider " + name + " not usable: " + e.getMessage());
            }
        }
    }

    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        started = false;
    }

    public void release() {
        gpsListener = null;
        locationListener = null;
    }

    /**
     * True while updates are requested.
     */
    public boolean isEnabled() {
        return started;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (gpsListener != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            gpsListener.onLocationReceived(location);
        }
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
