package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps v1 map activity: a plain Activity that hosts MapView stand-ins.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
