package ru.yandex.yandexmapkit.overlay;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for a Yandex map kit overlay item: a point; its bitmap and balloon are not drawn.
 */
public class OverlayItem {

	private GeoPoint mGeoPoint;

	public OverlayItem(GeoPoint geoPoint, Bitmap bitmap) {
		mGeoPoint = geoPoint;
	}

	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		mGeoPoint = geoPoint;
	}

	public void setBalloonItem(BalloonItem balloonItem) {
	}
}
