package ru.yandex.yandexmapkit.map;

/**
 * Stand-in for a Yandex map kit layer, known by its name.
 */
public class MapLayer {

	public final String name;

	public MapLayer(String name) {
		this.name = name;
	}
}
