/*
 * Shows one stored best speed as a marker on a map. onCreate reads the session flag, the latitude
 * and longitude in microdegrees, the speed and the time from the intent extras, and decodes the
 * marker bitmap. Each onResume inflates the dialog layout and attaches one map view, chosen by
 * S.prefMapState. The Google branch draws the marker and text through MyLocationOverlay, and the
 * Yandex branch shows a balloon item. The title is then written into bestSpeedText. onPause strips
 * the layout so that the map view kept in a field can be added again on the next resume.
 */
package net.norridex.axel.activities.maps;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;

import java.io.IOException;
import java.util.Calendar;

import net.norridex.axel.R;
import net.norridex.axel.activities.BaseActivity;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.S;

import org.xmlpull.v1.XmlPullParserException;

import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;

public class BestSpeedActivity extends BaseActivity {

	/**
	 * Decoded once in onCreate and drawn by MyLocationOverlay on every map redraw.
	 */
	protected Bitmap							bmpMarker;

	/**
	 * Shared by the balloon text and the overlay, each of which sets it to mTime before formatting
	 * the date and time.
	 */
	protected Calendar							mCalendar;

	protected RelativeLayout					dialog_layout;

	protected TextView							bestSpeedText;

	protected boolean							isSession;
	/**
	 * Microdegrees: the Google GeoPoint takes them as ints, and the Yandex branch divides them by
	 * 1E6.
	 */
	protected int								lat;
	protected int								lng;
	protected float								mMaxSpeed;
	protected long								mTime;

	protected Resources							mResources;

	protected GeoPoint							googleLocation;
	protected com.google.android.maps.MapView	googleMapView;
	protected MyLocationOverlay					googleLocationOverlay;
	protected MapController						googleMapController;

	protected ru.yandex.yandexmapkit.MapView			yandexMapView;
	protected ru.yandex.yandexmapkit.MapController	yandexMapController;
	protected OverlayManager					yandexOverlayManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bmpMarker = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
		// The launching intent must carry extras, because the reads below use the bundle without a
		// null check.
		Bundle bundle = getIntent().getExtras();
		isSession = bundle.getBoolean(Consts.EXT_ISSESSION);
		lat = bundle.getInt(Consts.EXT_LAT);
		lng = bundle.getInt(Consts.EXT_LNG);
		mMaxSpeed = bundle.getFloat(Consts.EXT_SPEED);
		mTime = bundle.getLong(Consts.EXT_TIME);
		mCalendar = Calendar.getInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The layout is inflated again on every resume, so both views are looked up afresh each
		// time.
		setContentView(R.layout.dialog_best_speed);

		dialog_layout = (RelativeLayout) findViewById(R.id.dialog_layout);
		bestSpeedText = (TextView) findViewById(R.id.bestSpeedText);

		dialog_layout.removeView(yandexMapView);
		dialog_layout.removeView(googleMapView);

		if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE))
		{
			// Created only once and then kept across resumes, so its overlays are cleared below
			// before the new one is added.
			if (googleMapView == null)
				googleMapView = new com.google.android.maps.MapView(this, "YOUR_GOOGLE_MAPS_API_KEY");

			googleMapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			googleMapView.setClickable(true);

			googleLocationOverlay = new MyLocationOverlay();
			googleMapView.getOverlays().clear();
			googleMapView.getOverlays().add(googleLocationOverlay);

			googleMapView.setBuiltInZoomControls(true);
			googleMapView.setLongClickable(true);
			googleMapView.buildDrawingCache();

			googleMapController = googleMapView.getController();
			googleMapController.setZoom(15);

			// The point is kept in a field because MyLocationOverlay.draw reads it to place the
			// marker.
			googleLocation = new GeoPoint(lat, lng);
			googleMapController.setCenter(googleLocation);
			googleMapController.setZoom(14);
			googleMapView.getOverlays().clear();
			googleMapView.getOverlays().add(googleLocationOverlay);

			dialog_layout.addView(googleMapView);
		}
		else
		{
			mResources = getResources();
			Bitmap innerBitmap = BitmapFactory.decodeResource(mResources, R.drawable.user_location_lbs);

			if (yandexMapView == null)
			{
				// Build the Yandex map view from the attributes of its tag in the layout XML
				XmlResourceParser parser = mResources.getXml(R.layout.view_yandexmap);
				// Steps through the layout XML until the MapView start tag, so its attributes can
				// be passed to the constructor. If the end of the document comes first, the view
				// is built with null attributes. A parse exception is only printed, and the loop
				// then looks at the old state value again.
				int state = 0;
				AttributeSet as = null;

				do {
					try
					{
						state = parser.next();
					}
					catch (XmlPullParserException e1)
					{
						e1.printStackTrace();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
					if (state == XmlResourceParser.START_TAG && parser.getName().equals("ru.yandex.yandexmapkit.MapView"))
						as = Xml.asAttributeSet(parser);
					else if (state != XmlResourceParser.END_DOCUMENT)
						continue;
					yandexMapView = new ru.yandex.yandexmapkit.MapView(this, as);
					break;
				} while (true);

			}

			dialog_layout.addView(yandexMapView);
			yandexMapView.showZoomButtons(true);
			yandexMapView.showJamsButton(false);
			yandexMapView.showFindMeButton(false);
			yandexMapController = yandexMapView.getMapController();
			yandexOverlayManager = yandexMapController.getOverlayManager();
			yandexOverlayManager.getMyLocation().setEnabled(false);
			Overlay overlay = new Overlay(yandexMapController);
			// Converts microdegrees to degrees; for example, 55750000 becomes 55.75.
			ru.yandex.yandexmapkit.utils.GeoPoint mLocation = new ru.yandex.yandexmapkit.utils.GeoPoint(lat / 1E6, lng / 1E6);
			yandexMapController.setPositionAnimationTo(mLocation);
			yandexMapController.setZoomCurrent(15);

			OverlayItem point = new OverlayItem(mLocation, innerBitmap);
			BalloonItem balloon = new BalloonItem(point.getGeoPoint(), innerBitmap);
			mCalendar.setTimeInMillis(mTime);
			// The speed is printed to one decimal place (87.345 shows as 87.3) with the km_h
			// string, followed by day.month.year and hour:minute:second in parentheses.
			balloon.setText(String.format("%.1f " + getString(R.string.km_h), mMaxSpeed) + " (" + String.format(
					"%1$te.%1$tm.%1$tY", mCalendar.getTimeInMillis()) + " "
					+ String.format("%1$tH:%1$tM:%1$tS", mCalendar.getTimeInMillis()) + ")");
			balloon.setOffsetY(10);
			point.setBalloonItem(balloon);
			overlay.addOverlayItem(point);
			yandexOverlayManager.addOverlay(overlay);
		}

		// The word after best_speed is all_time or this_session, depending on the isSession extra.
		StringBuilder title = new StringBuilder();
		title.append(getString(R.string.best_speed));
		title.append(" ");
		title.append(!isSession ? getString(R.string.all_time) : getString(R.string.this_session));
		title.append(" ");
		title.append(String.format("%.1f", mMaxSpeed));
		title.append(" ");
		title.append(getString(R.string.km_h));
		bestSpeedText.setText(title.toString());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaves the cached map view with no parent, because addView in the next onResume would
		// fail if it were still attached to the old layout.
		dialog_layout.removeAllViews();
	}

	/**
	 * Draws the marker with its bottom centre on googleLocation, and writes the speed beside it at
	 * the marker's top edge. When mTime is non-zero, it also writes the date level with the point
	 * and the time one marker height below. For example, a 32x32 marker at pixel (100,200) is
	 * drawn from (84,168), the speed at (132,168), the date at (132,200) and the time at
	 * (132,232). Returning true asks the map to redraw right away.
	 */
	protected class MyLocationOverlay extends com.google.android.maps.Overlay
	{
		@Override
		public boolean draw(Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow, long when)
		{
			super.draw(canvas, mapView, shadow);

			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setTextSize(20);
			Point p = new Point();

			if (googleLocation != null)
			{
				mapView.getProjection().toPixels(googleLocation, p);
				canvas.drawBitmap(bmpMarker, p.x - bmpMarker.getWidth() / 2, p.y - bmpMarker.getHeight(), paint);
				canvas.drawText(String.format("%.1f " + getString(R.string.km_h), mMaxSpeed), p.x + bmpMarker.getWidth(), p.y
						- bmpMarker.getHeight(), paint);
				if (mTime != 0)
				{
					mCalendar.setTimeInMillis(mTime);
					canvas.drawText(String.format("%1$te.%1$tm.%1$tY", mCalendar.getTimeInMillis()), p.x + bmpMarker.getWidth(),
							p.y, paint);
					canvas.drawText(String.format("%1$tH:%1$tM:%1$tS", mCalendar.getTimeInMillis()), p.x + bmpMarker.getWidth(),
							p.y + bmpMarker.getHeight(), paint);
				}
			}

			Paint pp = new Paint();
			pp.setAntiAlias(true);
			pp.setARGB(30, 255, 0, 0);
			pp.setStrokeWidth(3);

			return true;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Each start opens an analytics session and logs this class's name; onStop closes the
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
