package com.cyvevex.digipass.sdk.utils.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The device's location through Android's LocationManager, and the geofence test.
 */
public final class LocationHelper {

	private LocationHelper() {
	}

	/** Whether a GPS or network provider is on. */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * The most accurate last known fix of the enabled providers when it is within
	 * {@code minAccuracy} metres; otherwise waits up to {@code timeout} seconds for a new fix that
	 * is, and returns the best one seen. No fix at all is a LocationException.
	 */
	@SuppressLint("MissingPermission")
	public static LocationReading getLocation(int timeout, Context context, double minAccuracy) throws LocationException {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null || !isLocationEnabled(context)) {
			throw new LocationException("Location is off");
		}
		try {
			Location best = null;
			List<String> providers = lm.getProviders(true);
			for (String provider : providers) {
				best = better(best, lm.getLastKnownLocation(provider));
			}
			if ((best == null || best.getAccuracy() > minAccuracy) && timeout > 0) {
				best = better(best, waitForFix(lm, providers, timeout, minAccuracy));
			}
			if (best == null) {
				throw new LocationException("No location fix within " + timeout + " s");
			}
			return new LocationReading(best.getLatitude(), best.getLongitude(), best.getAccuracy(), best.getTime());
		} catch (SecurityException e) {
			throw new LocationException("Location permission missing", e);
		}
	}

	/** Whether the fix lies within any bound: at most the bound's accuracy (metres) from its point. */
	public static boolean isInsideBounds(LocationReading fix, List<LocationReading> bounds) {
		if (fix == null || bounds == null) {
			return false;
		}
		float[] distance = new float[1];
		for (LocationReading bound : bounds) {
			Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), bound.getLatitude(), bound.getLongitude(), distance);
			if (distance[0] <= bound.getAccuracy()) {
				return true;
			}
		}
		return false;
	}

	private static Location better(Location a, Location b) {
		if (a == null) {
			return b;
		}
		return b != null && b.getAccuracy() < a.getAccuracy() ? b : a;
	}

	@SuppressLint("MissingPermission")
	private static Location waitForFix(LocationManager lm, List<String> providers, int timeout, final double minAccuracy)
			throws LocationException {
		final AtomicReference<Location> best = new AtomicReference<Location>();
		final CountDownLatch good = new CountDownLatch(1);
		LocationListener listener = new LocationListener() {
			public void onLocationChanged(Location location) {
				best.set(better(best.get(), location));
				if (location.getAccuracy() <= minAccuracy) {
					good.countDown();
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		HandlerThread thread = new HandlerThread("location");
		thread.start();
		try {
			for (String provider : providers) {
				lm.requestLocationUpdates(provider, 0, 0, listener, thread.getLooper());
			}
			good.await(timeout, TimeUnit.SECONDS);
			return best.get();
		} catch (InterruptedException e) {
			throw new LocationException("Interrupted while waiting for a location", e);
		} finally {
			lm.removeUpdates(listener);
			thread.quit();
		}
	}
}
