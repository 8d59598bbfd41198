package net.norridex.worldofdrivers.models;

import java.io.Serializable;

/**
 * Класс, описывающий объект на карте
 */

public class GeoObject implements Serializable {
    /**
     * Kept fixed so instances serialized earlier still deserialize after compatible field changes;
     * changing it makes them fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1999221028655082501L;
    /**
     * Номер города текущего объекта.
     */
    public String city;

    /**
     * Идентификатор объекта.
     */
    public String id;

    /**
     * Тип объекта.
     */
    public String type;

    /**
     * Номер раздела, к которому относится текущий объект.
     */
    public String subtype;

    /**
     * Широта
     */
    public double lat;

    /**
     * Долгота
     */
    public double lng;

    /**
     * Название текущего объекта.
     */
    public String name;

    /**
     * Адрес текущего объекта.
     */
    public String address;

    /**
     * Телефон текущего объекта.
     */
    public String phone;

    /**
     * Список цен для услуг, оказываемых в текущем объекте.
     */
    public String cost;

    /**
     * Пропускная способность текущего объекта или сколько машин поместится в объект одновременно.
     */
    public int capacity;

    /**
     * Расписание работы текущего объекта.
     */
    public int schedule;

    /**
     * Рейтинг текущего объекта.
     */
    public double rating;

    public String todo;

    public boolean isAdd;

    /**
     * Описание объекта.
     */
    public String description;

    /**
     * Leaves every field at its default: null strings, zero numbers, false flags.
     */
    public GeoObject() {
    }

    public GeoObject(String id, String type, String subtype, double lat, double lng, String name, String address, String phone, String cost, int capacity, int schedule, double rating) {
        this.id = id;
        this.type = type;
        this.subtype = subtype;
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.cost = cost;
        this.capacity = capacity;
        this.schedule = schedule;
        this.rating = rating;
    }
}
