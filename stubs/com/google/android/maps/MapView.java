package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 map view, which cannot be had here: it keeps the centre, zoom,
 * map mode and overlays that the app hands it, gives them back, and draws its overlays on a plain
 * background (grey for the map, dark green for satellite) instead of map tiles.
 */
public class MapView extends View {

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private boolean mSatellite;
	private boolean mTraffic;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		postInvalidate();
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public void setTraffic(boolean on) {
		mTraffic = on;
		postInvalidate();
	}

	public boolean isTraffic() {
		return mTraffic;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? Color.rgb(40, 70, 40) : Color.rgb(224, 224, 216));
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays))
			overlay.draw(canvas, this, false, getDrawingTime());
	}
}
