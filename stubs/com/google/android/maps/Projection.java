package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps v1 projection: Web Mercator at the view's zoom, with the map's
 * centre in the middle of the view.
 */
public class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double scale = 256 * Math.pow(2, mMapView.mZoom);
		GeoPoint center = mMapView.mCenter;
		out.x = (int) Math.round(mMapView.getWidth() / 2.0 + (x(in) - x(center)) * scale);
		out.y = (int) Math.round(mMapView.getHeight() / 2.0 + (y(in) - y(center)) * scale);
		return out;
	}

	// The world is the unit square: x from the longitude, y from the latitude's Mercator value.
	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
