/*
 * Cursor adapter for the contacts tab, whose rows may be contacts, groups or section headers,
 * chosen per row by the ROW_TYPE column. newView asks ContactsAdapterFacotory for a row object,
 * inflates its view and stores the object as the view's tag. bindView then fills that object from
 * the cursor and lets it bind the view. getView always goes through newView, so a row object never
 * serves a row of another type. notifyDataSetChanged is throttled by a time window that
 * setSearchingMode shortens from 1000 to 100 ms, and each refresh that runs also toggles the
 * activity's no-contacts layout.
 */
package zentera.application.ui.MainActivity;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.ZenteRaActivity;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.mood.MoodManager;
import zentera.application.ui.MainActivity.Contacts.ContactRow;
import zentera.application.ui.MainActivity.Contacts.ContactsAdapterFacotory;
import zentera.application.ui.MainActivity.Contacts.ContactsAdapterVisualizable;
import zentera.application.ui.MainActivity.Contacts.GroupRow;
import zentera.application.ui.MainActivity.Contacts.SectionRow;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;

public class ContactsAdapter extends MainTabsAdapter {


	private static final String TAG = "ContactsAdapter";
	private static final String FIELD_COUNT = "COUNT";
	private static final String FIELD_ROW_TYPE = "ROW_TYPE";
	private static final String FIELD_ROW_ACL_CALL_ENABLED = "ACL_CALL_ENABLED";
	private static final String FIELD_ROW_ACL_CHAT_ENABLED = "ACL_CHAT_ENABLED";
	private static final long DEFAULT_INTERVAL = 1000;
	/**
	 * While searching, updates closer together than 100 ms are merged, instead of 1000 ms.
	 */
	private static final long SEARCHING_INTERVAL = 100;

	/**
	 * When true, contacts whose call ACL column is 0 are shown with calling disabled; when false,
	 * they are treated as enabled. showChatLocked works the same way for chat.
	 */
	private boolean showCallLocked;
	private boolean showChatLocked;
	/**
	 * Current merge window for notifyDataSetChanged, always either DEFAULT_INTERVAL or
	 * SEARCHING_INTERVAL.
	 */
	private long interval;

	/**
	 * Bound to the looper of the thread that builds the adapter; delayed refreshes run there.
	 */
	private Handler contactsHandler = new Handler();
	private long lastUpdate;

	private NotifyRunnable mNotifyRunnable = new NotifyRunnable();

	public ContactsAdapter(ZenteRaActivity activity, Cursor c, ImageLoader imageLoader, boolean showCallLocked, boolean showChatLocked) {
		super(activity, c, imageLoader);

		this.mActivity.getContentResolver().registerContentObserver(ContactContract.CONTENT_URI, true, mContactsObserver);
		this.mActivity.getContentResolver().registerContentObserver(InfoContract.CONTENT_URI, true, mContactsObserver);
		this.mActivity.getContentResolver().registerContentObserver(ZenteraUserContract.CONTENT_URI, true, mContactsObserver);

		this.showCallLocked = showCallLocked;
		this.showChatLocked = showChatLocked;

		this.interval = DEFAULT_INTERVAL;
	}

	public void setSearchingMode(boolean enabled) {
		this.interval = enabled ? SEARCHING_INTERVAL : DEFAULT_INTERVAL;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The row type is fixed here from ROW_TYPE, so the class of the tag read in bindView
		// matches the row.
		ContactsAdapterVisualizable cav = ContactsAdapterFacotory.build(mActivity, cursor.getString(cursor.getColumnIndex(FIELD_ROW_TYPE)));
		View v = cav.getViewForContactsAdapter(parent, mImageLoader);
		v.setTag(cav);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Relies on the tag set in newView; a view not built by newView has no row object.
		ContactsAdapterVisualizable cav = (ContactsAdapterVisualizable) view.getTag();
		prepareContactsAdapterVisualizable(cav, cursor);
		cav.bindViewForContactsAdapter(view, mImageLoader);
	}

	private void prepareContactsAdapterVisualizable(ContactsAdapterVisualizable cav, Cursor cursor) {
		if (cav instanceof ContactRow) {
			ContactRow mContactRow = (ContactRow) cav;
			mContactRow.setContactID(cursor.getLong(cursor.getColumnIndex("Contact_ID")));
			mContactRow.setAlias(cursor.getString(cursor.getColumnIndex("Contact_ALIAS")));
			mContactRow.setJabberID(cursor.getString(cursor.getColumnIndex("ZenteraUser_JID")));
			mContactRow.setDomain(cursor.getString(cursor.getColumnIndex("ZenteraUser_DOMAIN")));
			mContactRow.setStatus(cursor.getString(cursor.getColumnIndex("ZenteraUser_STATUS")));
			mContactRow.setmMood(MoodManager.findMood(cursor.getString(cursor.getColumnIndex("ZenteraUser_MOOD"))));
			// A positive ACL value always enables the action; 0 enables it only when locked rows
			// are not shown, so showChatLocked true with ACL 0 gives false.
			mContactRow.setAclChatEnable(cursor.getInt(cursor.getColumnIndex(FIELD_ROW_ACL_CHAT_ENABLED)) > 0 ? true : !showChatLocked);
			mContactRow.setAclCallEnabled(cursor.getInt(cursor.getColumnIndex(FIELD_ROW_ACL_CALL_ENABLED)) > 0 ? true : !showCallLocked);
			// Decides whether this contact begins a new initial letter, so the letter marker
			// appears once per run of equal initials.
			mContactRow.setHasFirLetter(hasFirtLetter(cursor));

			if (cav instanceof GroupRow) {
				GroupRow mGroupRow = (GroupRow) cav;
				// Groups also carry a member count from COUNT, the same column that sections use
				// for their count.
				mGroupRow.setMembersCount(cursor.getInt(cursor.getColumnIndex(FIELD_COUNT)));
			}

		} else if (cav instanceof SectionRow) {
			SectionRow row = (SectionRow) cav;
			((SectionRow) cav).setCount(cursor.getInt(cursor.getColumnIndex(FIELD_COUNT)));
		}
	}

	/**
	 * Compares the first letter of this alias with the previous row's alias, ignoring case: "anna"
	 * after "Alex" gives false, and "Bob" after "Alex" gives true. Row 0, or a previous alias that
	 * is null or empty, gives true; a null current alias gives false. The cursor is moved back one
	 * row and then restored, so the caller sees it unchanged. Any exception is logged, and the
	 * value reached so far is returned.
	 */
	private boolean hasFirtLetter(Cursor cursor) {
		boolean hasFirstLetter = true;
		try {
			int actualPosition = cursor.getPosition();
			if (actualPosition == 0) {
				// If this is the first row, the letter must always be displaied
			} else {
				String actualAlias = cursor.getString(cursor.getColumnIndex("Contact_ALIAS"));
				if (actualAlias == null) {
					hasFirstLetter = false;
				} else {
					cursor.moveToPosition(actualPosition - 1);
					String previousAlias = cursor.getString(cursor.getColumnIndex("Contact_ALIAS"));
					cursor.moveToPosition(actualPosition);

					if (!StringUtils.isNullOrEmpty(previousAlias)) {
						if (previousAlias.toLowerCase().charAt(0) == actualAlias.toLowerCase().charAt(0)) {
							hasFirstLetter = false;
						} 
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "hasFirtLetter Exception " + ex.getLocalizedMessage());
		}
		return hasFirstLetter;
	}

	/**
	 * convertView is ignored and a fresh view is built on every call, so the row object in the tag
	 * always matches this position's ROW_TYPE.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// newView and bindView read the current row, so the cursor must be moved first.
		if (!getCursor().moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}

		convertView = newView(mActivity, getCursor(), parent);
		bindView(convertView, mActivity, getCursor());

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		long now = System.currentTimeMillis();
		// Calls inside the window are merged. With interval 1000, a call 300 ms after the last
		// refresh cancels any pending run and reposts it 701 ms later. lastUpdate changes only on
		// the immediate path.
		if ((now - this.lastUpdate) < this.interval) {
			// Merge updates together
			this.contactsHandler.removeCallbacks(mContentChangeRunnable);
			// The delayed path posts the base class's content-change runnable, not
			// mNotifyRunnable.
			this.contactsHandler.postDelayed(mContentChangeRunnable, this.interval - (now - this.lastUpdate) + 1l);
			Log.d(TAG, "notifyDataSetChanged reposting");
		} else {
			Log.d(TAG, "notifyDataSetChanged executing");
			this.mActivity.runOnUiThread(mNotifyRunnable);
			this.lastUpdate = now;
		}
	}

	private class NotifyRunnable implements Runnable {

		@Override
		public void run() {
			// The base implementation is called directly, so the throttle above is not entered
			// again.
			ContactsAdapter.super.notifyDataSetChanged();
			mActivity.showLayoutForNowContacts(getCount() == 0);
		}

	}

}
