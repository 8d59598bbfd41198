/*
 * Receives location-provider callbacks and passes them on to one registered MyService.ICallback.
 * Each fix goes to locationChanged. Each provider enable, disable or known status change rewrites
 * one MyStatus object, which is then passed to statusChanged. Events that arrive while no callback
 * is set are dropped.
 */
package net.norridex.axel.services;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.regex.Pattern;

import net.norridex.axel.utils.MyStatus;

public class MyLocationListener implements LocationListener {

	private MyService.ICallback mCallback;
	/**
	 * One instance is reused for every report, so receivers always get the same object; satellites
	 * keeps its last value until the next AVAILABLE report that has a valid count.
	 */
	private MyStatus mMyStatus = new MyStatus();

	public void registerCallback(MyService.ICallback cb){
		mCallback = cb;
	}

	@Override
	public void onLocationChanged(Location location) {		
		if(mCallback != null){
			mCallback.locationChanged(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		mMyStatus.status = MyStatus.GPS_UNAVAILABLE_ID;
		if(mCallback != null){
			mCallback.statusChanged(mMyStatus);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {	
		mMyStatus.status = MyStatus.GPS_AVAILABLE_ID;
		if(mCallback != null){
			mCallback.statusChanged(mMyStatus);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch(status)
		{
		case LocationProvider.OUT_OF_SERVICE:
			mMyStatus.status = MyStatus.GPS_OUT_OF_SERVICE_ID;
			if(mCallback != null){
				mCallback.statusChanged(mMyStatus);
			}
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			mMyStatus.status = MyStatus.GPS_TEMPORARILY_UNAVAILABLE_ID;
			if(mCallback != null){
				mCallback.statusChanged(mMyStatus);
			}
			break;
		case LocationProvider.AVAILABLE:
			mMyStatus.status = MyStatus.GPS_CONNECTED_ID;
			String mSatellites = null;
			// Allows one to nine digits, so the largest accepted value, 999999999, still fits an
			// int and Integer.valueOf cannot overflow.
			String regex = "[0-9]{1,9}";

			if(extras != null)        
				if(extras.containsKey("satellites"))
					mSatellites = extras.get("satellites").toString();

			// A missing key, or a value such as "abc" or "-3", leaves satellites unchanged.
			if(mSatellites != null && Pattern.matches(regex, mSatellites))
				mMyStatus.satellites = Integer.valueOf(mSatellites);
			if(mCallback != null){
				mCallback.statusChanged(mMyStatus);
			}
			break;
		default:
			break;
		}
	}
}
