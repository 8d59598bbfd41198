/*
 * Collects the description of a new map object and hands it back to the calling activity instead
 * of sending it anywhere. onCreate reads the coordinates, the by-address flag and the city from
 * the extras, then sets the form up in one of two modes. In address mode the address field is
 * editable and prefilled with the city. In coordinate mode the latitude and longitude are shown
 * and the address field is locked. Spinner and seek bar listeners keep the type icon, the capacity
 * buttons and the cost label current. The add button copies the form into the GeoObject and
 * finishes with RESULT_OK.
 */
package net.norridex.worldofdrivers.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import net.norridex.axel.R;
import net.norridex.worldofdrivers.Consts;
import net.norridex.worldofdrivers.models.GeoObject;

/**
 * Form for describing a new object. It sends nothing itself; the filled GeoObject goes back to the
 * caller as the EXT_OBJ result.
 */
public class AddObjectActivity extends Activity implements Consts {
	private GeoObject mMap;
	private EditText address;
	private EditText description;
	private EditText name;
	private SeekBar cost;
	private Spinner type;
	private TextView costText;
	private TextView lat_name;
	private TextView lng_name;
	private Button btnAdd;
	protected RadioButton capacity1;
	protected RadioButton capacity2;
	protected RadioButton capacity3;
	protected RadioButton time_all;
	protected RadioButton time_day;
	protected boolean byAddress;
	protected String city;
	private ImageView typeIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_object);

		mMap = new GeoObject();
		// getExtras() is called without a null check, so the starting intent must carry a Bundle;
		// each individual key is optional.
		if (getIntent().getExtras().containsKey(EXT_LAT))
			mMap.lat = getIntent().getExtras().getDouble(EXT_LAT);

		if (getIntent().getExtras().containsKey(EXT_LNG))
			mMap.lng = getIntent().getExtras().getDouble(EXT_LNG);
		
		if (getIntent().getExtras().containsKey(EXT_BYADDRESS))
			byAddress = getIntent().getExtras().getBoolean(EXT_BYADDRESS);
		
		if (getIntent().getExtras().containsKey(EXT_CITY))
			city = getIntent().getExtras().getString(EXT_CITY);
			
		address = (EditText)findViewById(R.id.add_object_address);
		description = (EditText)findViewById(R.id.add_object_description);
		name = (EditText)findViewById(R.id.add_object_name);
		cost = (SeekBar)findViewById(R.id.add_object_cost);
		capacity1 = (RadioButton)findViewById(R.id.add_object_capacity1);
		capacity2 = (RadioButton)findViewById(R.id.add_object_capacity2);
		capacity3 = (RadioButton)findViewById(R.id.add_object_capacity3);
		time_all = (RadioButton)findViewById(R.id.add_object_time1);
		time_day = (RadioButton)findViewById(R.id.add_object_time2);
		type= (Spinner) findViewById(R.id.add_object_type);
		lat_name = (TextView)findViewById(R.id.add_object_lat_name);
		lng_name = (TextView)findViewById(R.id.add_object_lng_name);
		costText = (TextView)findViewById(R.id.add_object_costtext);
		typeIcon = (ImageView)findViewById(R.id.type_icon);
		btnAdd = (Button) findViewById(R.id.add_object_button);

		// These literals serve as the spinner items, as the value stored in mMap.type, and as the
		// strings the selection listener compares against. Renaming one means changing it in all
		// three places.
		String typeArray[] = {"СТО", "Шиномонтаж", "Автомойка", "Парковка", "АЗС", "Автостоянка"};
		if (byAddress) {
			lat_name.setVisibility(View.GONE);
			lng_name.setVisibility(View.GONE);
			address.setText(city+", ");
		} else {
			// The float cast narrows the double, and %.6f follows the default locale. In a comma
			// locale 55.75 formats as "55,750000", and the replace turns it into "55.750000".
			lat_name.setText("широта: " + String.format("%.6f", (float)mMap.lat).replace(",", "."));
			lng_name.setText("долгота: " + String.format("%.6f", (float)mMap.lng).replace(",", "."));
			
			lat_name.setEnabled(false);
			lng_name.setEnabled(false);
			
			// The address cannot be edited in coordinate mode; the add button then stores an empty
			// address.
			address.setEnabled(false);
			address.setFocusable(false);
		}
		
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, typeArray);
				aa.setDropDownViewResource(android.R.layout.select_dialog_item);
		type.setAdapter(aa);	
		type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (type.getSelectedItem().toString().equals("СТО")) {
					typeIcon.setImageResource(R.drawable.folk_geo_service);
				} else if (type.getSelectedItem().toString().equals("Шиномонтаж")) {
					typeIcon.setImageResource(R.drawable.folk_geo_tire);
				} else if (type.getSelectedItem().toString().equals("Автомойка")) {
					typeIcon.setImageResource(R.drawable.folk_geo_wash);
				} else if (type.getSelectedItem().toString().equals("Парковка")) {
					typeIcon.setImageResource(R.drawable.folk_geo_parking);
				} else if (type.getSelectedItem().toString().equals("АЗС")) {
					typeIcon.setImageResource(R.drawable.folk_geo_fueling);
				} else if (type.getSelectedItem().toString().equals("Автостоянка")) {
					typeIcon.setImageResource(R.drawable.folk_geo_park);
				}
				// Capacity applies only to the two parking types. Disabling the buttons does not
				// uncheck them, and the add button reads isChecked regardless of whether they are
				// enabled.
				if (type.getSelectedItem().toString().equals("Парковка") || type.getSelectedItem().toString().equals("Автостоянка")) {
					capacity1.setEnabled(true);
					capacity2.setEnabled(true);
					capacity3.setEnabled(true);
				} else {
					capacity1.setEnabled(false);
					capacity2.setEnabled(false);
					capacity3.setEnabled(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		cost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows ten times the raw progress, so progress 7 reads "70". The add
				// button stores the raw progress.
				costText.setText(String.valueOf(progress * 10));
			}
		});
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.name = name.getText().toString();
				if (byAddress) {
					mMap.address = address.getText().toString();
					mMap.todo = "addParkingByAddress";
				} else {
					mMap.address = "";
					mMap.todo = "addParkingByCoords";
				}
				
				mMap.type = type.getSelectedItem().toString();
				
				// The checks run in order, so a later checked button wins. If none is checked,
				// capacity keeps the value the new GeoObject started with; schedule below follows
				// the same rule.
				if (capacity1.isChecked()) {
					mMap.capacity = 1;
				}
				if (capacity2.isChecked()) {
					mMap.capacity = 2;
				}
				if (capacity3.isChecked()) {
					mMap.capacity = 3;
				}
				
				if(time_all.isChecked()) {
					mMap.schedule = 1;
				}
				if(time_day.isChecked()) {
					mMap.schedule = 2;
				}
				
				mMap.description = description.getText().toString();
				// Stores the raw seek bar progress as a string, for example "7", not the value
				// shown in the label.
				mMap.cost = ""+cost.getProgress();

				Intent intent = new Intent();
				// The GeoObject travels back to the caller as a Serializable extra under EXT_OBJ,
				// the same key AddCommentActivity reads.
				intent.putExtra(EXT_OBJ, mMap);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}


	@Override
	public void onStart() {
		super.onStart();
		// Each start opens an analytics session, closed again in onStop, and logs the class name
		// as an event.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
