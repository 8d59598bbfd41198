package ru.yandex.yandexmapkit.utils;

/**
 * Stand-in for the Yandex map kit point, in degrees.
 */
public class GeoPoint {

	private final double mLat;
	private final double mLon;

	public GeoPoint(double lat, double lon) {
		mLat = lat;
		mLon = lon;
	}

	public double getLat() {
		return mLat;
	}

	public double getLon() {
		return mLon;
	}
}
