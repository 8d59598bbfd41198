package net.norridex.axel.activities.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import net.norridex.axel.R;

import ru.yandex.yandexmapkit.overlay.OverlayItem;

/**
 * The map of a saved route, for WatchTrackActivity and WatchVideoActivity. Subclasses fill
 * fullRouteList and the drawing routes; live fixes from MyService and the record button of
 * MyMapActivity leave them alone.
 */
public class WatchMapActivity extends MyMapActivity {

	/** Marker of the playback position on the Yandex map. */
	protected OverlayItem yandexMyOverlayItem;
	protected Bitmap bmpYandex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bmpYandex = BitmapFactory.decodeResource(mResources, R.drawable.user_location_gps);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replaces the live-map handler: the route shown is the saved one.
		mServiceHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.map_recordView)
			super.onClick(v);
	}
}
