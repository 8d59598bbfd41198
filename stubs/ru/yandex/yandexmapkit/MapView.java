package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Yandex map kit's map view, which cannot be had here: its MapController keeps
 * what the app hands it, and the view shows a plain background (beige for the map layer, dark
 * green for the satellite one) instead of map tiles.
 */
public class MapView extends View {

	private final MapController mMapController = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getMapController() {
		return mMapController;
	}

	public void showZoomButtons(boolean show) {
	}

	public void showJamsButton(boolean show) {
	}

	public void showFindMeButton(boolean show) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mMapController.getCurrentMapLayer() == mMapController.getListMapLayer().get(1)
				? Color.rgb(40, 70, 40) : Color.rgb(240, 232, 208));
	}
}
