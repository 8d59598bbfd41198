package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps v2 circle options.
 */
public final class CircleOptions {

	LatLng mCenter;
	double mRadius;
	int mStrokeColor;
	float mStrokeWidth;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	/**
	 * Stored but not passed on to Circle, so it has no effect here.
	 */
	public CircleOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}
}
