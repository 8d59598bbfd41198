package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps v2 marker options.
 */
public final class MarkerOptions {

	LatLng mPosition;
	String mTitle;
	BitmapDescriptor mIcon = BitmapDescriptorFactory.defaultMarker();
	boolean mVisible = true;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	/**
	 * The snippet is dropped, unlike the real options, which keep it.
	 */
	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		mVisible = visible;
		return this;
	}
}
