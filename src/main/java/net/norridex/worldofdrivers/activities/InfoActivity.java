/*
 * Shows the details of one geographic object passed in the launching intent, and lists that
 * object's comments, which are fetched from the server every time the screen resumes. onCreate
 * fills the fixed detail rows once and wires the add button. ListRefresher downloads the comments
 * on a background thread and rebuilds the comment list and average rating on the UI thread. Each
 * comment view sends edit or delete requests back through mHandler. The handler either opens
 * AddCommentActivity in edit mode or asks for confirmation and runs DeleteCommentTask, whose
 * success triggers another refresh.
 */
package net.norridex.worldofdrivers.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import net.norridex.axel.R;
import net.norridex.banners.DeviceUuidFactory;
import net.norridex.worldofdrivers.Consts;
import net.norridex.worldofdrivers.NetworkUtils;
import net.norridex.worldofdrivers.PostItem;
import net.norridex.worldofdrivers.models.GeoObject;
import net.norridex.worldofdrivers.models.ListItem;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InfoActivity extends Activity implements Consts {

	/**
	 * These views are looked up once in onCreate. info_add is assigned only when an object was
	 * passed, so it stays null otherwise.
	 */
	protected TextView info_name, info_type, info_schedule, info_address, info_phone, info_cost, info_capacity;
	protected LinearLayout info_rating_layout, info_comments;
	protected RatingBar info_rating;
	protected Button info_add;
	protected ProgressBar info_progressbar;
	
	/**
	 * This is read from the EXT_OBJ extra and is null when the intent lacks it. In that case no
	 * detail rows are filled and ListRefresher fetches nothing.
	 */
	protected GeoObject mGeoObject;
	/**
	 * Holds the delete request parameters and is rebuilt on the background thread for every
	 * delete.
	 */
	protected List<NameValuePair> nameValuePairs;
	
	/**
	 * Handed to each PostItem, so comment views can post EDIT_MSG or DELETE_MSG with their
	 * ListItem as msg.obj. It is created before any comments are shown.
	 */
	protected Handler mHandler;
	
    protected DeleteCommentTask mDeleteCommentTask;
		
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);	
		
		if (getIntent().hasExtra(EXT_OBJ)){
			mGeoObject = (GeoObject) getIntent().getExtras().getSerializable(EXT_OBJ);
		}
		
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {		
				case EDIT_MSG: // edit comment
					// Edit mode is flagged with CHANGE true, and the comment's current id, text,
					// signature and rating are passed along with the object. When that activity
					// closes, onResume reloads the list.
					Intent mIntent = new Intent().setClass(InfoActivity.this, AddCommentActivity.class);
					mIntent.putExtra(CHANGE, true);
					mIntent.putExtra(COMMENT_ID, ((ListItem) msg.obj).id);
					mIntent.putExtra(COMMENT_WHAT, ((ListItem) msg.obj).text);
					mIntent.putExtra(COMMENT_SIGN, ((ListItem) msg.obj).signature);
					mIntent.putExtra(COMMENT_RATING, ((ListItem) msg.obj).rating);
					mIntent.putExtra(EXT_OBJ, mGeoObject);
					startActivity(mIntent);
					break;
				case DELETE_MSG: // delete comment
					callDeleteDialog(((ListItem) msg.obj));
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};
				
		info_name = (TextView) findViewById(R.id.info_name);
		info_type = (TextView) findViewById(R.id.info_type);
		info_schedule = (TextView) findViewById(R.id.info_schedule);
		info_address = (TextView) findViewById(R.id.info_address);
		info_phone = (TextView) findViewById(R.id.info_phone);
		info_cost = (TextView) findViewById(R.id.info_cost);
		info_capacity = (TextView) findViewById(R.id.info_capacity);
		info_rating_layout = (LinearLayout) findViewById(R.id.info_rating_layout);
		info_rating = (RatingBar) findViewById(R.id.info_rating);
		info_progressbar = (ProgressBar) findViewById(R.id.info_progresssbar);
		// Stays hidden until a delete request is running.
		info_progressbar.setVisibility(View.GONE);
		
		//set text for info_* fields
		if (mGeoObject != null) {
			if (mGeoObject.name != null)
				info_name.setText("Название: " + mGeoObject.name);
			else
				info_name.setVisibility(View.GONE);
			if (mGeoObject.type != null)
				info_type.setText("Тип: " + mGeoObject.type);
			else
				info_type.setVisibility(View.GONE);
			// Code 0 hides the row and 1 or 2 pick a fixed label. Any other value leaves the
			// layout's own text and visibility untouched.
			switch (mGeoObject.schedule) {
			case 0:
				info_schedule.setVisibility(View.GONE);
				break;
			case 1:
				info_schedule.setText("Время работы: Круглосуточно");
				break;
			case 2:
				info_schedule.setText("Время работы: Днём");
				break;

			default:
				break;
			}
			if (mGeoObject.address != null)
				info_address.setText("Адрес: " + mGeoObject.address);
			else
				info_address.setVisibility(View.GONE);
			
			// Unlike the other rows, which check only for null, the phone row is also hidden for
			// an empty string.
			if (mGeoObject.phone != null && !mGeoObject.phone.equals(""))
				info_phone.setText("Телефон: " + mGeoObject.phone);
			else
				info_phone.setVisibility(View.GONE);
			
			if (mGeoObject.cost != null)
				info_cost.setText("Стоимость: " + mGeoObject.cost);			
			else
				info_cost.setVisibility(View.GONE);
			
			// Same scheme as the schedule: 0 hides the row and 1 to 3 select one of three seat
			// ranges.
			switch (mGeoObject.capacity) {
			case 0:
				info_capacity.setVisibility(View.GONE);
				break;
			case 1:
				info_capacity.setText("Количество мест: «10");
				break;
			case 2:
				info_capacity.setText("Количество мест: 10-50");
				break;
			case 3:
				info_capacity.setText("Количество мест: 50»");
				break;

			default:
				break;
			}
			
			// Kept hidden until ListRefresher finds at least one rating it can parse.
			info_rating_layout.setVisibility(View.GONE);
			
			info_add = (Button) findViewById(R.id.info_add);
			info_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent().setClass(InfoActivity.this, AddCommentActivity.class);
					// CHANGE false makes AddCommentActivity create a new comment on this object.
					mIntent.putExtra(CHANGE, false);
					mIntent.putExtra(EXT_OBJ, mGeoObject);
					startActivity(mIntent);
				}
			});			
		}
		
		info_comments = (LinearLayout) findViewById(R.id.info_comments);		
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs on first start and on every return, for example from AddCommentActivity, so added
    	// or edited comments show up.
    	new ListRefresher().execute();		
    }
	
	/**
	 * Builds an untitled confirmation dialog from the dialog_delete layout for the given comment.
	 */
	private void callDeleteDialog(final ListItem mListItem){		
		 final Dialog mEditDialog = new Dialog(this);
	     LayoutInflater mViewInflate = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	     View mLayout = mViewInflate.inflate(R.layout.dialog_delete, null);
	            
	     final Button btn_Ok = (Button)mLayout.findViewById(R.id.delete_btn_OK);
	        btn_Ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The OK button disables itself before starting the task, so a second tap
					// cannot launch another delete of the same comment.
					btn_Ok.setEnabled(false);
					mDeleteCommentTask = new DeleteCommentTask();
			        mDeleteCommentTask.execute(mListItem.id);
					mEditDialog.dismiss();
				}
			});
	             	
	        Button btn_Cancel = (Button)mLayout.findViewById(R.id.delete_btn_cancel);
	        btn_Cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mEditDialog.dismiss();
				}
			});
	             
	        mEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        mEditDialog.setContentView(mLayout);
	        mEditDialog.show();		
	}	
	
	/**
	 * Deletes one comment by id off the UI thread and shows the progress bar while the request
	 * runs.
	 */
	class DeleteCommentTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			info_progressbar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String id = params[0];
			boolean isAdd = false;
			nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("todo", "deleteCommentNew"));
			nameValuePairs.add(new BasicNameValuePair("id", id));
			// Along with the comment id and the deleteCommentNew action, the request carries this
			// device's UUID to identify the caller.
			nameValuePairs.add(new BasicNameValuePair("who", new DeviceUuidFactory(getBaseContext()).getDeviceUuid().toString()));
			isAdd = NetworkUtils.httpPost(nameValuePairs);
			return isAdd;
		}

		@Override
		protected void onPostExecute(Boolean isAdd) {
			super.onPostExecute(isAdd);
			// On success the list is reloaded; on failure it is left as it was. In both cases a
			// toast reports the outcome and the progress bar is hidden afterwards.
			if (isAdd){
				Toast.makeText(InfoActivity.this, "Комментарий удалён.", Toast.LENGTH_LONG).show();
				new ListRefresher().execute();
			}else{
				Toast.makeText(InfoActivity.this, "Комментарий не удалён. Попробуйте позже.", Toast.LENGTH_LONG).show();
			}
			info_progressbar.setVisibility(View.GONE);
		}
	}	
	
	/**
	 * Loads the object's comments for this device's UUID. It returns null when no object was
	 * passed, and onPostExecute then leaves the current list alone.
	 */
	private class ListRefresher extends AsyncTask<Void, Void, JSONObject>{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject entries = null;				
			if (mGeoObject != null){
				entries = NetworkUtils.getComments(mGeoObject.id, new DeviceUuidFactory(getBaseContext()).getDeviceUuid().toString());
			}	
			return entries;
		}

		@Override
		protected void onPostExecute(JSONObject entries) {
			if (entries != null){
				
				// The old views are cleared only after a non-null response, so a failed fetch
				// keeps the previous comments on screen.
				info_comments.removeAllViews();
				
				String id = "", text = "", sign = "", time = "", rating = "0";
				float rate = 0;
				int count = 0;
				boolean canEdit = false;
				try {					
					if (entries.length() > 0) {
						// Each top-level key of the response holds one comment object, and the
						// order of names() decides the display order.
						for (int i=0; i< entries.names().length(); i++){
							JSONObject mCurrentObject = entries.getJSONObject(entries.names().getString(i));
							if (mCurrentObject == null)
								break;
							id = ""; text = ""; sign = ""; time = "";
							if (mCurrentObject.has("id")) {
								id = mCurrentObject.getString("id");
							}
							if (mCurrentObject.has("text")) {
								text = mCurrentObject.getString("text");
							}
							if (mCurrentObject.has("sign")) {
								sign = mCurrentObject.getString("sign");
							}
							if (mCurrentObject.has("time")) {
								time = mCurrentObject.getString("time");
							}
							// Every field is reset for each entry, so an entry without "rating"
							// shows "0" and adds nothing to the average.
							rating = "0";
							if (mCurrentObject.has("rating")) {
								rating = mCurrentObject.getString("rating");
								try {
									// A rating that fails to parse is still shown as text but is
									// left out of the average. For example, ratings "4", "5" and
									// "x" give rate 9 and count 2.
									rate += Float.parseFloat(rating);
									count += 1;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							canEdit = false;
							// Only the key's presence matters; any value makes the comment
							// editable.
							if (mCurrentObject.has("canEdit")) {
								canEdit = true;
							}
							
							// separator line between comments
							TextView mTextView = new TextView(InfoActivity.this);
							mTextView.setBackgroundColor(0xFFFFF000);
							mTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));
							info_comments.addView(mTextView);
							
							ListItem mListItem = new ListItem(id, text, sign, time, rating, canEdit);
							PostItem mMyListItem = new PostItem(InfoActivity.this);
							mMyListItem.setData(mListItem, mHandler);
							info_comments.addView(mMyListItem);
						}
						// The bar shows the mean of the parsed ratings, so the example above gives
						// 9 / 2 = 4.5.
						if (count > 0){
							info_rating_layout.setVisibility(View.VISIBLE);
							info_rating.setRating(rate/count);
						}else{
							info_rating_layout.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {				
					// A JSON error partway through keeps the comments already added but hides the
					// rating row.
					e.printStackTrace();
					info_rating_layout.setVisibility(View.GONE);
				}
			}
		}		
	}
	
	/**
	 * A Flurry session is opened on every start and logs an event named after this class. onStop
	 * closes the session, so each session covers one visible period.
	 */
	public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent(this.getClass().getSimpleName());
    }
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this); 
    }
}
