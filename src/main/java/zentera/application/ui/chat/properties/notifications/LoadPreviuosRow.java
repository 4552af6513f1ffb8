/*
 * A list row that, when tapped, loads older property notifications into the dialog. The click
 * removes this row, queries notifications older than the adapter's earliest loaded timestamp and
 * groups the cursor into rows. It inserts those rows at the top, passes their property IDs to
 * NotificationProperty, puts itself back on top only if the cursor held more than the limit, and
 * refreshes the list.
 */
package zentera.application.ui.chat.properties.notifications;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import zentera.application.R;
import zentera.application.chat.messages.properties.NotificationProperty;
import zentera.application.utilis.Images.ImageLoader;

public class LoadPreviuosRow extends AdapterRow {

	private NotificationDialogAdapter mAdapter;
	private ImageLoader mImageLoader;

	public LoadPreviuosRow(Activity activity, NotificationDialogAdapter adapter, ImageLoader imageLoader) {
		super(activity);
		mAdapter = adapter;
		mImageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new layout; convertView is not reused.
		View view = mActivity.getLayoutInflater().inflate(R.layout.notification_dialog_row_load_prevois, parent, false);
		view.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				notificationPreviuosClick(v);
			}
		});
		return view;
	}

	public void notificationPreviuosClick(View v) {
		// Removed first so that, if it is added again, it sits above the newly loaded rows rather
		// than below them.
		mAdapter.removeRow(this);
		Cursor c = PropertyNotificationRow.findNotificationsProperty(mActivity, mAdapter.getChattable(), mAdapter.getFirstSts());
		PropertyNotificationRow.CursorParseResult mCursorParseResult = PropertyNotificationRow.createPropertyNotificationRow(mActivity, c, mImageLoader, false);
		PropertyNotificationRow[] mPropertyNotificationRows = mCursorParseResult.mPropertyNotificationRow;
		List<String> propertyIDS = new ArrayList<String>();
		for(PropertyNotificationRow notificationRow : mPropertyNotificationRows){
			// Rows arrive newest first, so inserting each at index 0 leaves the oldest on top: A,
			// B, C end up as C, B, A above the existing rows.
			mAdapter.addRowInTop(notificationRow);
			propertyIDS.addAll(notificationRow.propertyIDS);
		}
		NotificationProperty.SetUnreadNotifications(mActivity, mAdapter.getChattable(), 3, propertyIDS);
		if(mCursorParseResult.others){
			mAdapter.addRowInTop(this);
		}
		mAdapter.notifyDataSetChanged();
	}

}
