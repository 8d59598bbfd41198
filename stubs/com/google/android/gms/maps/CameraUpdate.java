package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for a Google Maps v2 camera move: the bounds to show.
 */
public final class CameraUpdate {

	final LatLngBounds mBounds;

	CameraUpdate(LatLngBounds bounds) {
		mBounds = bounds;
	}
}
