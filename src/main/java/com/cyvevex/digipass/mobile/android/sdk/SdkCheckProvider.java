/*
 * Reads one location fix through LocationHelper and reports whether it lies inside the bounds
 * built from the given samples. A fix whose accuracy value exceeds the minimum is rejected before
 * bounds are checked. The location-enabled check treats any exception as disabled.
 */
package com.cyvevex.digipass.mobile.android.sdk;

import android.content.Context;

import com.cyvevex.dp4mobile.common.config2.LocationSample;
import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;
import com.cyvevex.digipass.sdk.utils.location.LocationException;
import com.cyvevex.digipass.sdk.utils.location.LocationHelper;
import com.cyvevex.digipass.sdk.utils.location.LocationReading;

import java.util.ArrayList;
import java.util.List;

public class SdkCheckProvider extends AbstractGeolocationManager {
    private final Context context;

    public SdkCheckProvider(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        instance = new SdkCheckProvider(context);
    }

    @Override
    protected boolean isEnabled() {
        try {
            return LocationHelper.isLocationEnabled(context);
        } catch (Exception e) {
            // Any exception, not only LocationException, counts as location being off.
            return false;
        }
    }

    @Override
    protected boolean acquireLocation(int timeout, int minimum, List<LocationSample> locations) throws LocationException {

        // Gather the current location information
        LocationReading fix = LocationHelper.getLocation(
                timeout,
                context,
                (double) minimum);

        // Reject a fix that is less accurate than required
        if (fix.getAccuracy() > minimum) {
            // With minimum 50, an accuracy of 80 returns false, while exactly 50 passes, since
            // only a larger value fails.
            return false;
        }

        // Gather geo-location bounds
        List<LocationReading> bounds = new ArrayList<>();
        // Each sample is copied field by field into a LocationReading; an empty list gives empty
        // bounds, and the outcome is left to isInsideBounds.
        for (LocationSample sample : locations) {
            bounds.add(new LocationReading(
                    sample.getLatitude(),
                    sample.getLongitude(),
                    sample.getAccuracy(),
                    sample.getTimestamp()));
        }

        return LocationHelper.isInsideBounds(
                fix,
                bounds);
    }
}
