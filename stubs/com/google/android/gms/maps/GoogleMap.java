package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v2 map, which cannot be had here: it keeps the map type, traffic
 * flag, markers, circles and camera bounds that the app hands it and gives them back; its
 * my-location is the last fix that the LocationManager holds. performMapClick and
 * performInfoWindowClick deliver what a tap on the map or on a marker's info window would.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final Context mContext;
	private final View mView;
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mTrafficEnabled;
	private boolean mMyLocationEnabled;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Circle> mCircles = new ArrayList<Circle>();
	private LatLngBounds mCameraBounds;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMapClickListener mOnMapClickListener;

	GoogleMap(Context context, View view) {
		mContext = context;
		mView = view;
	}

	public void setMapType(int type) {
		mMapType = type;
		mView.postInvalidate();
	}

	public int getMapType() {
		return mMapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		mTrafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return mTrafficEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	/**
	 * Reads the LocationManager's last GPS fix, else its last network fix, whereas the real map
	 * reports the fix shown by its own my-location layer.
	 */
	public Location getMyLocation() {
		if (!mMyLocationEnabled)
			return null;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		mView.postInvalidate();
		return marker;
	}

	/**
	 * getMarkers, getCircles, getCameraBounds and the perform methods exist only in this stub and
	 * let tests read and drive the map.
	 */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		mCircles.add(circle);
		mView.postInvalidate();
		return circle;
	}

	public List<Circle> getCircles() {
		return mCircles;
	}

	public void clear() {
		mMarkers.clear();
		mCircles.clear();
		mView.postInvalidate();
	}

	/**
	 * Sets the bounds at once, with no animation, unlike the real map.
	 */
	public void animateCamera(CameraUpdate update) {
		mCameraBounds = update.mBounds;
		mView.postInvalidate();
	}

	public LatLngBounds getCameraBounds() {
		return mCameraBounds;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void performMapClick(LatLng point) {
		if (mOnMapClickListener != null)
			mOnMapClickListener.onMapClick(point);
	}

	public void performInfoWindowClick(Marker marker) {
		if (mOnInfoWindowClickListener != null)
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
	}
}
