package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for the Google Maps v1 overlay: MapView draws each of its overlays through
 * draw(Canvas, MapView, boolean, long).
 */
public class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
