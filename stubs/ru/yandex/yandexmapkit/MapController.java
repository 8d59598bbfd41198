package ru.yandex.yandexmapkit;

import java.util.Arrays;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for the Yandex map kit's controller: keeps the position, zoom and layer (0 map,
 * 1 satellite) that the app sets, and the overlays of its map.
 */
public class MapController {

	private final MapView mMapView;
	private final OverlayManager mOverlayManager = new OverlayManager();
	private final List<MapLayer> mLayers = Arrays.asList(new MapLayer("map"), new MapLayer("sat"));
	private MapLayer mCurrentLayer = mLayers.get(0);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private float mZoom = 1;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public OverlayManager getOverlayManager() {
		return mOverlayManager;
	}

	public List<MapLayer> getListMapLayer() {
		return mLayers;
	}

	public MapLayer getCurrentMapLayer() {
		return mCurrentLayer;
	}

	public void setCurrentMapLayer(MapLayer layer) {
		mCurrentLayer = layer;
		mMapView.postInvalidate();
	}

	public void setPositionAnimationTo(GeoPoint point) {
		mCenter = point;
		mMapView.postInvalidate();
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public void setZoomCurrent(float zoom) {
		mZoom = zoom;
	}

	public float getZoomCurrent() {
		return mZoom;
	}
}
