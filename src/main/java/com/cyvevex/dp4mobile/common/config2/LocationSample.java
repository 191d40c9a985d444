package com.cyvevex.dp4mobile.common.config2;

/**
 * One geofence bound of the location options: a point, the radius around it in metres (accuracy)
 * and the time the bound was set.
 */
public class LocationSample {
	private double latitude;
	private double longitude;
	private double accuracy;
	private double timestamp;

	public double getLatitude() {
		return this.latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAccuracy() {
		return this.accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public double getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}
}
