package net.norridex.worldofdrivers.models;

/**
 * Структура, описывающая объект Локация
 */
public class City {
    /**
     * Уникальный идентификатор города
     */
    public String city_key;

    /**
     * Название города
     */
    public String city_name;
}
