/*
 * Backs the notification dialog list with a mutable list of rows, each of which draws itself. Rows
 * can be inserted at the top or removed, and the adapter reports the earliest loaded timestamp so
 * older rows can be paged in.
 */
package zentera.application.ui.chat.properties.notifications;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import zentera.application.chat.messages.Chattable;

public class NotificationDialogAdapter extends BaseAdapter {

	private Activity mActivity;
	private List<AdapterRow> rows;
	private Chattable mChattable;

	public NotificationDialogAdapter(Activity activity, List<AdapterRow> rows, Chattable chattable) {
		mActivity = activity;
		this.rows = rows;
		mChattable = chattable;
	}
	
	public void addRowInTop(AdapterRow row){
		rows.add(0, row);
	}
	
	public boolean removeRow(AdapterRow row){
		return rows.remove(row);
	}
	
	/**
	 * Returns the smallest minTimestamp over the loaded PropertyNotificationRow entries: rows
	 * spanning 500–900 and 300–400 give 300. With none loaded it returns Long.MAX_VALUE, so the
	 * next query takes the newest notifications.
	 */
	public long getFirstSts(){
		long sts = Long.MAX_VALUE;
		for(AdapterRow adapterRow : rows){
			if(adapterRow instanceof PropertyNotificationRow){
				PropertyNotificationRow propertyNotificationRow = (PropertyNotificationRow) adapterRow;
				sts = Math.min(propertyNotificationRow.minTimestamp, sts);
			}
		}
		return sts;
	}

	public Chattable getChattable() {
		return mChattable;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public AdapterRow getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each row draws itself, so one list can mix notification rows and the load-previous row.
		return getItem(position).getView(position, convertView, parent);
	}
	
	
	
}
