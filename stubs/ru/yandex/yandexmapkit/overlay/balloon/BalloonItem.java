package ru.yandex.yandexmapkit.overlay.balloon;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for a Yandex map kit balloon: the text shown above an item.
 */
public class BalloonItem extends OverlayItem {

	private CharSequence mText;
	private int mOffsetY;

	public BalloonItem(GeoPoint geoPoint, Bitmap bitmap) {
		super(geoPoint, bitmap);
	}

	public void setText(CharSequence text) {
		mText = text;
	}

	public CharSequence getText() {
		return mText;
	}

	public void setOffsetY(int offsetY) {
		mOffsetY = offsetY;
	}
}
