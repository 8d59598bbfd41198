/*
 * Mutable pair of a GPS status code and a visible-satellite count; the no-argument constructor
 * starts at NO_DATA_ID with zero satellites, and the other constructor stores both values as
 * given.
 */
package net.norridex.axel.utils;

/**
 * Статус GPS-сервиса и число видимых спутников.
 */
public class MyStatus {

	public static final int NO_DATA_ID = 200;
	public static final int GPS_SIGNAL_WAIT_ID = 201;
	public static final int GPS_AVAILABLE_ID = 204;
	public static final int GPS_CONNECTED_ID = 207;

	/**
	 * Codes for the GPS-not-usable states.
	 */
	public static final int GPS_UNAVAILABLE_ID = 203;
	public static final int GPS_OUT_OF_SERVICE_ID = 205;
	public static final int GPS_TEMPORARILY_UNAVAILABLE_ID = 206;

	public int status;
	public int satellites;

	public MyStatus(){
		this.status = NO_DATA_ID;
		this.satellites = 0;
	}

	public MyStatus(int status, int satellites){
		this.status = status;
		this.satellites = satellites;
	}

}
