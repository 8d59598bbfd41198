package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * Stand-in for a Yandex map kit overlay: keeps its items and whether it is shown.
 */
public class Overlay {

	private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();
	private boolean mEnabled = true;

	public Overlay(MapController controller) {
	}

	public void addOverlayItem(OverlayItem item) {
		mItems.add(item);
	}

	public List<OverlayItem> getOverlayItems() {
		return mItems;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}
}
