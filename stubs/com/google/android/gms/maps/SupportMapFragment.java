package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for the Google Maps v2 map fragment: its view draws, on a plain background, the
 * circles and visible markers of its GoogleMap stand-in inside the camera bounds.
 */
public class SupportMapFragment extends Fragment {

	private MapSurface mSurface;
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSurface = new MapSurface(inflater.getContext());
		return mSurface;
	}

	public GoogleMap getMap() {
		if (mMap == null && mSurface != null)
			mMap = new GoogleMap(getActivity(), mSurface);
		return mMap;
	}

	private class MapSurface extends View {

		MapSurface(Context context) {
			super(context);
		}

		/**
		 * Draws a flat colour, dark green only for satellite, then circle outlines and markers,
		 * where the real map draws tiles; traffic and the other map types look the same here.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(mMap != null && mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE
					? Color.rgb(40, 70, 40) : Color.rgb(224, 224, 216));
			LatLngBounds bounds = mMap == null ? null : mMap.getCameraBounds();
			if (bounds == null)
				return;
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			for (Circle circle : mMap.getCircles()) {
				paint.setColor(circle.getStrokeColor());
				// about 111 km to a degree of latitude
				float radius = (float) (circle.getRadius() / 111000 / latitudeSpan(bounds) * getHeight());
				canvas.drawCircle(x(bounds, circle.getCenter().longitude), y(bounds, circle.getCenter().latitude), radius, paint);
			}
			for (Marker marker : mMap.getMarkers()) {
				if (!marker.isVisible())
					continue;
				// A default marker, resource 0, is drawn as the platform's star icon rather than
				// the real map's pin.
				int resourceId = marker.getIcon().getResourceId();
				Bitmap icon = BitmapFactory.decodeResource(getResources(),
						resourceId != 0 ? resourceId : android.R.drawable.star_on);
				canvas.drawBitmap(icon, x(bounds, marker.getPosition().longitude) - icon.getWidth() / 2,
						y(bounds, marker.getPosition().latitude) - icon.getHeight(), null);
			}
		}

		private double latitudeSpan(LatLngBounds bounds) {
			return Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 0.01);
		}

		private float x(LatLngBounds bounds, double longitude) {
			double span = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 0.01);
			return (float) (getWidth() * (0.1 + 0.8 * (longitude - bounds.southwest.longitude) / span));
		}

		private float y(LatLngBounds bounds, double latitude) {
			return (float) (getHeight() * (0.9 - 0.8 * (latitude - bounds.southwest.latitude) / latitudeSpan(bounds)));
		}
	}
}
