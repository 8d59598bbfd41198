package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps v2 marker image: a drawable resource, or 0 for the default marker.
 */
public final class BitmapDescriptor {

	final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	public int getResourceId() {
		return mResourceId;
	}
}
