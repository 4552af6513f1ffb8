/*
 * Lists either ringtones or notification tones and saves the URI of the one picked. The intent's
 * notification type selects both the list that is built and the preference that is written.
 * onCreate shows a progress dialog and fills the arrays on a background thread. Afterwards, on the
 * UI thread, it dismisses the dialog and publishes the row count. ringToneTitles, ringToneuris and
 * ringTones are parallel arrays indexed by list position, and selectedPosition points into them.
 * Tapping a row stops the current preview, plays the new tone, saves its URI and redraws the list.
 */
package zentera.application;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.notifications.ZenteraNotificationManager;
import zentera.application.utilis.Log;
import zentera.sip.api.SipConfigManager;

public class SelectToneActivity extends ZenteRaActivity {
	private static final String TAG = "SelectToneActivity";
	private ListView mListView;
	private RingtoneAdapter mRingtoneAdapter;
	
	/**
	 * These arrays start empty so that onPause and the adapter see zero rows until loading
	 * finishes.
	 */
	private String[] ringToneTitles = new String[0];
	private Uri[] ringToneuris = new Uri[0];
	private Ringtone[] ringTones = new Ringtone[0];
	private int selectedPosition = 0;
	private int notificationType;
	/**
	 * Filled by initRingtoneList as a side effect, parallel to the Ringtone array it returns.
	 */
	private Uri[] avalaibleToneUris = new Uri[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_layout);
		// A missing extra yields 1. It is compared against NOTIFICATION_TYPE_NOTIFICATION_TONE to
		// choose the title, the list and the preference key.
		notificationType = getIntent().getIntExtra("extra-notification-type", 1); 
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(getString(notificationType == ActivitiesContract.NOTIFICATION_TYPE_NOTIFICATION_TONE?R.string.notification_tone:R.string.ringtone));

		
		mListView = (ListView) findViewById(R.id.ringtones_listview);
		
		mRingtoneAdapter = new RingtoneAdapter();
		
		mListView.setAdapter(mRingtoneAdapter);

		// The inherited dialog is reused if one is already showing.
		if (progress == null|| !progress.isShowing())
			progress = ProgressDialog.show(this,getString(R.string.wait_label),getString(R.string.initializing));
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(notificationType == ActivitiesContract.NOTIFICATION_TYPE_NOTIFICATION_TONE)
						initNotificationTones();
					else 
						initRingTones();
					
				} catch (Exception e) {
					Log.e(TAG, "initNotificationTones Exception "+ e.getLocalizedMessage());
					e.printStackTrace();
				} finally{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progress.dismiss();
							// The count is copied only here, so rows appear only after the
							// background arrays are complete.
							mRingtoneAdapter.mCount = ringTones.length;
							mRingtoneAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class RingtoneAdapter extends BaseAdapter {
		private int mCount = 0;

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return ringTones[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, ignoring convertView. The tag stores the
			// position, which ringtoneClick reads back.
			final View rowView = getLayoutInflater().inflate(zentera.application.R.layout.ringtones_row, parent, false);

			rowView.setTag(position);
			RadioButton ringtoneRadioButton = (RadioButton) rowView.findViewById(R.id.ringtone_radio_button);
			TextView ringtoneTitleView = (TextView) rowView.findViewById(R.id.ringtone_title);
			ringtoneTitleView.setText(ringToneTitles[position]);
			// This runs before the listener is attached, so marking the saved row checked does not
			// trigger a click.
			ringtoneRadioButton.setChecked(position == selectedPosition);

			ringtoneRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only a check event counts; unchecking the previous radio does nothing.
					if (isChecked) 
						ringtoneClick(rowView); 
				}

			});

			return rowView;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The bounds check covers a pause before loading, when the arrays are still empty.
		if(selectedPosition < ringTones.length && ringTones[selectedPosition] != null &&  ringTones[selectedPosition].isPlaying())
			ringTones[selectedPosition].stop();
	}
	
	/**
	 * Row 0 is the system default ringtone, followed by every available tone, so N tones give N+1
	 * rows. A null or default saved URI selects 0. Otherwise the matching URI string wins, and no
	 * match keeps the previous selectedPosition.
	 */
	private void initRingTones(){
		
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_ALL);//TODO controllare cosa mettere
		String savedUri =  SipConfigManager.getPreferenceStringValue(this,"ringtone");
		// This must come before the loop, because it fills avalaibleToneUris, which the loop
		// reads.
		Ringtone[] avalaibleTones = initRingtoneList(manager);
		ringToneTitles = new String[avalaibleTones.length+1];
		ringToneuris = new Uri[avalaibleTones.length+1];
		ringTones = new Ringtone[avalaibleTones.length+1];
		
		Ringtone defaultRingTone =  RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI); 
		ringToneTitles[0] = defaultRingTone.getTitle(this); 
		
		ringToneuris[0] =  Settings.System.DEFAULT_RINGTONE_URI;
		ringTones[0] = defaultRingTone;
		if(savedUri == null ||  savedUri.equals(Settings.System.DEFAULT_RINGTONE_URI.toString())){
			selectedPosition = 0;
		}
		for (int i = 0; i < avalaibleTones.length ; i++) {
			ringToneTitles[i+1] = avalaibleTones[i].getTitle(this);			
			ringToneuris[i+1] = avalaibleToneUris[i];
			ringTones[i+1] = avalaibleTones[i];
			
			if(savedUri != null && savedUri.equals(ringToneuris[i+1].toString())){
				selectedPosition = i + 1;
			}
		}
	}	
	
	/**
	 * k counts every cursor row, including those whose Ringtone is null, so k - 1 fetches the URI
	 * for the same row. Example: if rows 0, 1 and 2 exist and row 1 is null, the result is [r0,
	 * r2] with URIs [u0, u2].
	 */
	private Ringtone[] initRingtoneList(RingtoneManager manager){
		
		Cursor cursor = manager.getCursor();
		int k = 0;
		List<Ringtone> avalaibleRingtones = new ArrayList<Ringtone>();
		List<Uri> avalaibleUris = new ArrayList<Uri>();
		while (cursor.moveToNext()) {
			Ringtone ringtone = manager.getRingtone(k++);
			if(ringtone != null){
				avalaibleRingtones.add(ringtone);
				avalaibleUris.add(manager.getRingtoneUri(k - 1));
			}
		} 
		avalaibleToneUris = avalaibleUris.toArray(new Uri[avalaibleUris.size()]);
		return  avalaibleRingtones.toArray(new Ringtone[avalaibleRingtones.size()]);
	}
	
	

	public void ringtoneClick(View view) {
	
		// The tag is the position set in getView.
		int  position = (int) view.getTag();
	
		// The old preview is stopped before the index moves, or it would keep playing untracked.
		if(ringTones[selectedPosition] != null && ringTones[selectedPosition].isPlaying())
			ringTones[selectedPosition].stop();
		selectedPosition = position;

		ringTones[selectedPosition].play();
		// The choice is saved immediately, with no confirm step, under a key that depends on the
		// tone type.
		if(notificationType == ActivitiesContract.NOTIFICATION_TYPE_NOTIFICATION_TONE)
			ZenteraConfigurationManager.setPreferenceStringValues(this, "notification-ringtone-uri", ringToneuris[selectedPosition].toString());
		else 
			SipConfigManager.setPreferenceStringValue(this, "ringtone", ringToneuris[selectedPosition].toString());	
		// Redraws the list so that only the new row's radio is checked.
		mRingtoneAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Row 0 is the app tone titled "zentera", row 1 is the system default notification, and
	 * available tones start at 2, so N tones give N+2 rows. With nothing saved, the "" string
	 * matches no URI and selectedPosition keeps its value (0 on first load).
	 */
	private void initNotificationTones() {
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone[] avalaibleRingtones = initRingtoneList(manager);
		Uri savedUri =  null;
		// A stored string is parsed and turned back into a string, giving the form compared
		// against each row's URI.
		String uri = ZenteraConfigurationManager.getPreferenceStringValue(this,"notification-ringtone-uri", null);
		if(uri != null)
			savedUri = Uri.parse(uri);
		
		String selectedRintoneUriString = savedUri != null ? savedUri.toString() : "";
		
		Ringtone defaultNotificationTone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_NOTIFICATION_URI);
		ringToneTitles = new String[avalaibleRingtones.length + 2];
		ringToneuris = new Uri[avalaibleRingtones.length + 2];
		ringTones = new Ringtone[avalaibleRingtones.length + 2];
		// The app's own tone is loaded from ZENTERA_NOTIFICATION_URI to fill row 0.
		Ringtone defaultTone = RingtoneManager.getRingtone(this,
				ZenteraNotificationManager.ZENTERA_NOTIFICATION_URI);
		ringToneTitles[0] = "zentera";
		ringToneuris[0] = ZenteraNotificationManager.ZENTERA_NOTIFICATION_URI;
		ringTones[0] = defaultTone;

		if (selectedRintoneUriString != null
				&& ringToneuris[0].toString().equals(
						selectedRintoneUriString)) {
			selectedPosition = 0;
		}

		ringToneTitles[1] = defaultNotificationTone.getTitle(this);
		ringToneuris[1] = Settings.System.DEFAULT_NOTIFICATION_URI;
		ringTones[1] = defaultNotificationTone;

		if (selectedRintoneUriString != null
				&& ringToneuris[1].toString().equals(
						selectedRintoneUriString)) {
			selectedPosition = 1;
		}

		// Available tones are shifted by two, and the last row whose URI matches the saved one
		// becomes selected.
		for (int i = 0; i < avalaibleRingtones.length; i++) {
			ringToneTitles[i + 2] = avalaibleRingtones[i].getTitle(this);
			ringToneuris[i + 2] = avalaibleToneUris[i];
			ringTones[i + 2] = avalaibleRingtones[i];
			if (selectedRintoneUriString != null
					&& ringToneuris[i + 2].toString().equals(
							selectedRintoneUriString)) {
				selectedPosition = i + 2;
			}
		}

	}
	
}
