package ru.yandex.yandexmapkit.overlay;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for a Yandex map kit overlay item: a bitmap at a point, with an optional balloon.
 */
public class OverlayItem {

	private GeoPoint mGeoPoint;
	private final Bitmap mBitmap;
	private BalloonItem mBalloonItem;

	public OverlayItem(GeoPoint geoPoint, Bitmap bitmap) {
		mGeoPoint = geoPoint;
		mBitmap = bitmap;
	}

	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		mGeoPoint = geoPoint;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBalloonItem(BalloonItem balloonItem) {
		mBalloonItem = balloonItem;
	}

	public BalloonItem getBalloonItem() {
		return mBalloonItem;
	}
}
