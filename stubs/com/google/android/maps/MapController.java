package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 controller: moves and zooms its MapView at once.
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.postInvalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
		mMapView.postInvalidate();
		return mMapView.mZoom;
	}
}
