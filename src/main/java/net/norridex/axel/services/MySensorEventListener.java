/*
 * Singleton sensor listener that turns accelerometer readings into one total-force figure, in
 * multiples of g, for a registered MyService.ICallback. While started, it also signals a
 * MyOrientationListener after every sensor event.
 */
package net.norridex.axel.services;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MySensorEventListener implements SensorEventListener {

	/**
	 * Shared by every caller of getInstance, so a later registerCallback replaces the earlier
	 * callback.
	 */
	private static MySensorEventListener instance;
	private MyService.ICallback mCallback;
	private MyOrientationListener mListener;
	private boolean listen;

	public static MySensorEventListener getInstance(){
		if(instance == null){
			instance = new MySensorEventListener();
		}
		return instance;
	}

	private MySensorEventListener(){}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}


	public void registerCallback(MyService.ICallback cb){
		mCallback = cb;
	}

	public void startListening(MyOrientationListener orientationListener) 
	{
		mListener = orientationListener;
		listen = true;
	}


	public void stopListening(MyOrientationListener orientationListener) 
	{
		listen = false;
		mListener = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		double gX, gY, gZ;
		double mTotalForce = 0;

		float values[] = event.values;		

		switch(event.sensor.getType()){
		case Sensor.TYPE_ACCELEROMETER:
			// Each axis is divided by standard gravity and the vector length is taken. A device
			// lying still reads about (0, 0, 9.81), which gives gZ = 1 and a total of 1.0.
			gX = values[0] / SensorManager.GRAVITY_EARTH;
			gY = values[1] / SensorManager.GRAVITY_EARTH;
			gZ = values[2] / SensorManager.GRAVITY_EARTH;
			mTotalForce += Math.pow(gX, 2.0);
			mTotalForce += Math.pow(gY, 2.0);
			mTotalForce += Math.pow(gZ, 2.0);		
			mTotalForce = Math.sqrt(mTotalForce);
			if(mCallback != null){
				mCallback.sensorChanged(mTotalForce);
			}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			break;
		}
		// Runs for magnetic-field events and any other event type too, not only for accelerometer
		// events.
		if (mListener != null && listen)
			mListener.onOrientationChanged();
	}
}
