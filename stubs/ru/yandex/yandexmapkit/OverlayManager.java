package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

/**
 * Stand-in for the Yandex map kit's overlay list, with the my-location overlay of the map.
 */
public class OverlayManager {

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final Overlay mMyLocation = new Overlay(null);

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void addOverlay(Overlay overlay) {
		mOverlays.add(overlay);
	}

	public Overlay getMyLocation() {
		return mMyLocation;
	}
}
