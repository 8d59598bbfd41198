package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * Stand-in for a Yandex map kit overlay: keeps its items.
 */
public class Overlay {

	private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public Overlay(MapController controller) {
	}

	public void addOverlayItem(OverlayItem item) {
		mItems.add(item);
	}

	public List<OverlayItem> getOverlayItems() {
		return mItems;
	}

	public void setEnabled(boolean enabled) {
	}
}
