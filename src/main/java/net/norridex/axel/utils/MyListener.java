/*
 * Adapts Android location-provider events to a single MyService.ICallback: each fix is passed on
 * unchanged, and provider enable, disable and status events become integer codes sent through
 * statusChanged. A callback must be registered first; until then, or if null is registered, every
 * event is dropped.
 */
package net.norridex.axel.utils;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

public class MyListener implements LocationListener {

    /**
     * Only one callback is held, so a later registerCallback replaces the earlier one.
     */
    private MyService.ICallback mCallback;

    public MyListener() {
        super();
    }

    public void registerCallback(MyService.ICallback cb) {
        mCallback = cb;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mCallback != null) {
            mCallback.locationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (mCallback != null) {
            // provider disabled
            mCallback.statusChanged(203);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (mCallback != null) {
            // provider enabled
            mCallback.statusChanged(204);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status other than the three listed constants produces no call.
        switch (status) {
            case LocationProvider.AVAILABLE:
                if (mCallback != null) {
                    mCallback.statusChanged(207);
                }
                break;
            case LocationProvider.OUT_OF_SERVICE:
                if (mCallback != null) {
                    mCallback.statusChanged(205);
                }
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                if (mCallback != null) {
                    mCallback.statusChanged(206);
                }
                break;
        }
    }
}
