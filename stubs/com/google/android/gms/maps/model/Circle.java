package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps v2 circle: centre and radius in metres.
 */
public final class Circle {

	private final LatLng mCenter;
	private final double mRadius;
	private final int mStrokeColor;

	public Circle(CircleOptions options) {
		mCenter = options.mCenter;
		mRadius = options.mRadius;
		mStrokeColor = options.mStrokeColor;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public double getRadius() {
		return mRadius;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}
}
