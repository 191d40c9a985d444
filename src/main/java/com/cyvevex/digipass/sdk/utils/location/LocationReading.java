package com.cyvevex.digipass.sdk.utils.location;

/**
 * A point with its accuracy in metres and the time it was taken: a fix of the device, or a bound
 * of the geofence (where the accuracy is the radius around the point).
 */
public class LocationReading {

	private final double latitude;
	private final double longitude;
	private final double accuracy;
	private final double timestamp;

	public LocationReading(double latitude, double longitude, double accuracy, double timestamp) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.timestamp = timestamp;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public double getTimestamp() {
		return timestamp;
	}
}
