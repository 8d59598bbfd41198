package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps v2 marker: keeps what its options gave it.
 */
public final class Marker {

	private final LatLng mPosition;
	private final String mTitle;
	private final BitmapDescriptor mIcon;
	private boolean mVisible;

	public Marker(MarkerOptions options) {
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mIcon = options.mIcon;
		mVisible = options.mVisible;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * The real Marker has no icon getter; this stub adds one for drawing.
	 */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}
}
