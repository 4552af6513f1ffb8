/*
 * List adapter for the recent-calls tab. Each cursor row is wrapped in a SmartCall, which supplies
 * the icon, name, date, unread badge and avatar for a recent_call_row view. The constructor
 * registers throttled observers, so changes to calls, contact info, contacts or users refresh the
 * list. Each notifyDataSetChanged also tells the owning MainTabsActivity whether to show its
 * empty-calls layout. A long click opens a one-item menu, and a confirmed delete hands the row's
 * SmartCall to the activity's delete task.
 */
package zentera.application.ui.MainActivity;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zentera.application.MainTabsActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.sips.calls.contract.CallContract;
import zentera.application.ui.CircleImageView;
import zentera.application.ui.MainActivity.Calls.SmartCall;
import zentera.application.utilis.DateUtilities;
import zentera.application.utilis.Images.ImageLoader;

public class CallsAdapter extends MainTabsAdapter {

	@SuppressWarnings("unused")
	private static final String	TAG	= "CallsAdapter";
	
	/**
	 * Same object as the base class's mActivity, kept with its narrower type to reach
	 * showLayoutForNoCalls and startCallDeleteTask.
	 */
	private MainTabsActivity	mMainTabsActivity;

	public CallsAdapter(MainTabsActivity mActivity,  Cursor c, ImageLoader mImageLoader) {
		super(mActivity, c, mImageLoader);
	
		mMainTabsActivity = mActivity;
		
		// Call changes go to the 1-second calls observer, while the three contact-related URIs
		// share the 5-second contacts observer, so their bursts are merged together.
		this.mActivity.getContentResolver().registerContentObserver(CallContract.CONTENT_URI, true, mCallsObserver);
		this.mActivity.getContentResolver().registerContentObserver(InfoContract.CONTENT_URI, true, mContactsObserver);
		this.mActivity.getContentResolver().registerContentObserver(ContactContract.CONTENT_URI, true, mContactsObserver);
		this.mActivity.getContentResolver().registerContentObserver(ZenteraUserContract.CONTENT_URI, true, mContactsObserver);
	}
	
	/**
	 * Reads TAB_COUNT from the row the cursor currently points to. A null cursor, a missing column
	 * or an unpositioned cursor raises an exception that is swallowed, giving 0.
	 */
	public int getUnreadedCount(){
		int result = 0;
		try {
			Cursor c = getCursor();
			result = c.getInt(c.getColumnIndex("TAB_COUNT"));
		} catch (Exception ex) {}
		
		return result;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mActivity.getLayoutInflater().inflate(R.layout.recent_call_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		CircleImageView profileImage = (CircleImageView) view.findViewById(R.id.contact_profile_image);
		TextView initilas = (TextView) view.findViewById(R.id.initials);
		TextView calledAlias = (TextView) view.findViewById(R.id.called_alias_);
		TextView lastCall = (TextView) view.findViewById(R.id.last_call);
		TextView unreadedCalls = (TextView) view.findViewById(R.id.unreaded_calls);
		ImageView callTypeIcon = (ImageView )view.findViewById(R.id.call_type_icon);

		LinearLayout callInfoLayout = (LinearLayout )view.findViewById(R.id.call_info_wrapper);
		LinearLayout callerInfoLayout = (LinearLayout )view.findViewById(R.id.caller_info_layout);
		
		// Snapshot of the current row; the same object is tagged on the row and on its two inner
		// layouts, so code given any of these views can recover the call.
		SmartCall callRecent = new SmartCall(cursor);

		view.setTag(callRecent);
		callInfoLayout.setTag(callRecent);
		callerInfoLayout.setTag(callRecent);
		
		// CallType icon
		callTypeIcon.setImageResource(callRecent.getCallTypeIcon());
		// The tint comes from SmartCall, like the icon resource, so both follow the call's type.
		callTypeIcon.setColorFilter(callRecent.getCallIconColor(mActivity));
		
		// Alias
		calledAlias.setText(callRecent.getDisplayValue(mActivity));
		
		// Date for call
		lastCall.setText(DateUtilities.getDateForCall(mActivity, callRecent.getTimestamp()));

		// Unreaded
		if (callRecent.getUnread()>0) { 
			// The badge shows only for a positive count, so 3 shows "3"; zero or less hides it
			// with GONE, so it takes no space.
			unreadedCalls.setText(String.valueOf(callRecent.getUnread()));
			unreadedCalls.setVisibility(View.VISIBLE);
		} else {
			unreadedCalls.setVisibility(View.GONE);
		}
		
		// ProfileImage
		if (callRecent.hasProfileImage(mActivity)) {
			// Width and height are both list_profile_image_size, and the initials are hidden
			// because the loaded image takes their place.
			mImageLoader.DisplayImage(callRecent.getProfileImageUri(mActivity), profileImage, getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), null);
			initilas.setVisibility(View.GONE);

		} else {
			// Without an image, the initials sit over a background drawable that SmartCall
			// supplies.
			initilas.setText(callRecent.getInitilas(mActivity));
			initilas.setVisibility(View.VISIBLE);
			
			profileImage.setImageDrawable(callRecent.getBackgroundDrawable(mActivity));
		}
		
		// A new listener on each bind captures this row's SmartCall, so a recycled view never acts
		// on the call it showed before.
		view.setOnLongClickListener(new CallLongClickListener(callRecent));
	}
	
	private Resources getResources() {
		return mActivity.getResources();
	}

	private String getString(int res) {
		return mActivity.getString(res);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Runs after every data change, so the empty-calls layout shows exactly when the cursor
		// has no rows.
		mMainTabsActivity.showLayoutForNoCalls(getCount()==0);
	}

	private class CallLongClickListener implements View.OnLongClickListener {
		
		private SmartCall smartCall;
		
		public CallLongClickListener(SmartCall smartCall) {
			this.smartCall = smartCall;
		}

		@Override
		public boolean onLongClick(View v) {
			// With a single option, choice 0 is the delete entry and any other index does nothing.
			String [] options = new String[1];
			options[0] = getString(R.string.delete_calls);
			ZenteRaActivity.ActionSelectedCallbackHandler mActionHandler = new ZenteRaActivity.ActionSelectedCallbackHandler(){

				@Override
				public void onItemSelected(int choise) {
					switch (choise) {
					case 0:
						ZenteRaActivity.DialogCallbackHandler deleteCallbackHandler = new ZenteRaActivity.DialogCallbackHandler(){
							@Override
							public void positiveAction() {
								// The delete runs only after the user confirms the attention
								// dialog.
								mMainTabsActivity.startCallDeleteTask(smartCall);
							}
							@Override
							public void negativeAction() {}
						};
						mActivity.showDialog(getString(R.string.attention), getString(R.string.do_you_want_delete_conversation), deleteCallbackHandler , getString(android.R.string.ok), true);
						break;
					default:
						break;
					}
				}
			};
			mActivity.prepareSelectList(options, getString(R.string.select), mActionHandler).show();
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}

	}


}
