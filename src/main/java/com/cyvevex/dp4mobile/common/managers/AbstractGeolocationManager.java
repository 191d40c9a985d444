package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.location.LocationException;
import com.cyvevex.dp4mobile.common.config2.LocationSample;
import com.cyvevex.dp4mobile.common.config2.Options;

import java.util.List;

/**
 * Finds out whether the device stands inside the geofence of the active profile. A subclass reads
 * the location; this class runs it in the background and keeps the outcome.
 *
 * Status: STATUS_WAITING while a location is being acquired, STATUS_KNOWN once the outcome is known
 * (also when geolocation is not configured: the location then counts as not found), STATUS_FAILED
 * when no location could be had. The options' timeout is in milliseconds and goes to
 * acquireLocation in seconds; their retry limit is the minimum accuracy in metres.
 */
public abstract class AbstractGeolocationManager {

    public static final int STATUS_WAITING = 0;
    public static final int STATUS_KNOWN = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * The singleton instance for this class.
     */
    protected static AbstractGeolocationManager instance;

    private volatile int status = STATUS_KNOWN;

    private volatile boolean locationFound;

    /**
     * Static method to get the instance of the singleton.
     * @return The AbstractGeolocationManager instance of the singleton.
     */
    public static AbstractGeolocationManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("AbstractGeolocationManager not initialized");
        return instance;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return whether the last location lay inside the geofence.
     */
    public boolean isLocationFound() {
        return locationFound;
    }

    /**
     * Starts acquiring the location when geolocation is configured and no acquisition runs. Once
     * the outcome is known, GEOLOCATION_STATUS_ACQUIRED is put in the context, so that the next
     * security checks do not start again; a failure leaves it out, so the next check retries.
     */
    public void refreshLocation() {
        final Options options = ConfigurationManager.getActiveConfig().getAppSettings().getGeolocation();
        if (!options.getEnabled()) {
            locationFound = false;
            status = STATUS_KNOWN;
            return;
        }
        synchronized (this) {
            if (status == STATUS_WAITING)
                return;
            status = STATUS_WAITING;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    locationFound = acquireLocation(options.getTimeoutMillis() / 1000, options.getRetryLimit(), options.getItems());
                    ContextDataManager.addContext(Boolean.TRUE, ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
                    status = STATUS_KNOWN;
                } catch (LocationException | RuntimeException e) {
                    locationFound = false;
                    status = STATUS_FAILED;
                }
            }
        }).start();
    }

    /**
     * @return whether location services are on.
     */
    protected abstract boolean isEnabled();

    /**
     * @param timeout seconds to wait for a fix
     * @param minimum the worst accuracy accepted, in metres
     * @param locations the geofence bounds
     * @return whether a fix was had within the minimum accuracy and inside one of the bounds
     */
    protected abstract boolean acquireLocation(int timeout, int minimum, List<LocationSample> locations) throws LocationException;
}
