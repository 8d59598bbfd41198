/*
 * Bound service that listens to GPS and network location and relays the results to one client
 * through ICallback. onCreate sets up the listeners in startService and then opens the DBHelper.
 * Each listener is a MyListener whose inner callback updates shared state (locationVector,
 * speedLoc, lastGPSmillis) before passing events on to the client's mCallback. A client binds,
 * gets the service from MyBinder and calls registerCallback, which replays the current GPS state,
 * the collected fixes and the top-speed fix at once. onDestroy detaches all three listeners and
 * closes the database.
 */
package net.norridex.axel.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Vector;

import net.norridex.axel.R;
import net.norridex.axel.database.DBHelper;

public class MyService extends Service {
    
    private LocationManager lm;
    private MyListener gpsListener;
    private MyListener gsmListener;
    private ICallback mCallback;
    private DBHelper mDBHelper;
    /**
     * Fixes from both providers in arrival order. It is appended on every fix and not cleared
     * here, and the same Vector instance is handed to the client each time.
     */
    private Vector<Location> locationVector;
    
    /**
     * Wall-clock time of the latest GPS fix; 0 means there has been none yet, which suppresses
     * status 202.
     */
    private long lastGPSmillis = 0;
    
    /**
     * Fix with the highest reported speed so far; null until the first GPS fix arrives.
     */
    private Location speedLoc = null;
    
    private GpsStatus.Listener gpsStatusListener;
    
    private final IBinder mBinder = new MyBinder();
    
    public class MyBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    /**
     * Reads lm, so this works only after onCreate has run.
     */
    public void registerCallback(ICallback cb) {
        mCallback = cb;
        if(mCallback!=null) {
            // 208: GPS enabled, 203: GPS disabled
            mCallback.statusChanged(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)?
                    208:203);
            mCallback.sendLocationVector(locationVector);
            mCallback.speedChanged(speedLoc);       
        } else {
            Toast.makeText(this, "dev error: mCallback == null", Toast.LENGTH_LONG).show();
        }
    }


    public interface ICallback {
        void locationChanged(Location location);
        void statusChanged(int status);
        void sendLocationVector(Vector<Location> locationVector);
        void speedChanged(Location location);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        startService();
        mDBHelper = new DBHelper(this);
        mDBHelper.open();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
   
    @Override
    public void onDestroy() {
        // Passes the same listener objects registered in startService, since other instances would
        // not be removed.
        lm.removeUpdates(gpsListener);
        lm.removeUpdates(gsmListener);
        lm.removeGpsStatusListener(gpsStatusListener);
        lm = null;
        mDBHelper.close();
        
        Toast.makeText(this, getString(R.string.speedy_off), Toast.LENGTH_LONG).show();
    }
    
    private void startService() {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationVector = new Vector<Location>();

        lm.addGpsStatusListener(gpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        if (mCallback != null) {
                            mCallback.statusChanged(201);
                        }
                        break;
                    // Satellite status events keep arriving while the GPS searches, so this check
                    // runs again and again; e.g. a last fix at t=10000 ms and an event at t=13500
                    // gives 3500 > 3000 and reports 202.
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        // no GPS fix received for more than 3 seconds
                        if (
                                System.currentTimeMillis() - lastGPSmillis > 3000 &&
                                lastGPSmillis != 0 &&
                                mCallback != null
                        ) {
                            mCallback.statusChanged(202);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        gpsListener = new MyListener();
        // Relays only status and location events, because MyListener never calls the vector or
        // speed methods, so those are left empty.
        gpsListener.registerCallback(new ICallback() {
            @Override public void statusChanged(int status) { if(mCallback!=null) {mCallback.statusChanged(status);}}
            @Override public void sendLocationVector(Vector<Location> vect) {}
            @Override public void speedChanged(Location location) {}

            @Override
            public void locationChanged(Location location) {
                
                // Stamped before any other work so the satellite-status check measures the time
                // since this fix.
                lastGPSmillis = System.currentTimeMillis();
                
                locationVector.add(location);
                double speed = 0;
                // getSpeed is in m/s, and multiplying by 3.6 gives km/h, e.g. 10 m/s becomes 36.
                // Without a speed the value stays 0.
                if(location.hasSpeed())
                    speed = location.getSpeed()*3.6f;
                
                mDBHelper.open();
                
                if (speed > mDBHelper.getMaxSpeed()) {
                    // Coordinates are stored as integer millionths of a degree, e.g. latitude 52.5
                    // becomes 52500000.
                    mDBHelper.addMaxSpeed(speed, location.getTime(), (int)(location.getLatitude()*1000000), (int)(location.getLongitude()*1000000) );
                }

                if (speedLoc != null) {
                    // Compares raw m/s values; >= lets a tie replace the stored fix with the newer
                    // one.
                    if(location.getSpeed() >= speedLoc.getSpeed()) {
                        speedLoc = location;
                        if(mCallback!=null) {
                            mCallback.speedChanged(speedLoc);
                        }
                    }
                } else {
                    speedLoc = location;
                    if(mCallback!=null) {
                        mCallback.speedChanged(speedLoc);
                    }
                }
                
                if(mCallback!=null) {
                    mCallback.sendLocationVector(locationVector);
                    mCallback.locationChanged(location);
                }
            }});
        
        // Asks for updates at most every 250 ms and after 0.25 m of movement.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 250, .25f, gpsListener);
        


        gsmListener = new MyListener();
        // Network fixes only feed the shared vector; they don't touch speed, the database or
        // lastGPSmillis.
        gsmListener.registerCallback(new ICallback() {
            @Override public void speedChanged(Location location) {}
            @Override public void statusChanged(int status) {if(mCallback!=null) {mCallback.statusChanged(status);}}
            @Override public void sendLocationVector(Vector<Location> vect) {}

            @Override
            public void locationChanged(Location location) {
                locationVector.add(location);
                if(mCallback!=null) {
                    mCallback.sendLocationVector(locationVector);
                }
            }});

        // Zero time and distance ask for network updates as often as the provider supplies them.
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, gsmListener);
        
        Toast.makeText(this, getString(R.string.speedy_on), Toast.LENGTH_LONG).show();

    }

}
