package ru.yandex.yandexmapkit.overlay.balloon;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for a Yandex map kit balloon: its text is not drawn.
 */
public class BalloonItem extends OverlayItem {

	public BalloonItem(GeoPoint geoPoint, Bitmap bitmap) {
		super(geoPoint, bitmap);
	}

	public void setText(CharSequence text) {
	}

	public void setOffsetY(int offsetY) {
	}
}
