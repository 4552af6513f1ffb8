package zentera.application.ui.chat.properties;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import zentera.application.ui.chat.properties.notifications.AdapterRow;

/**
 * The list of the message properties screen: the message on top, then one row per user.
 */
public class ListAdapter extends BaseAdapter {

	private final List<AdapterRow> mRows = new ArrayList<AdapterRow>();

	public void addRow(AdapterRow row) {
		mRows.add(row);
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public AdapterRow getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// the rows differ in kind, so none gets another's recycled view
		return getItem(position).getView(position, null, parent);
	}
}
