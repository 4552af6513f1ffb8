/*
 * Provides a contact list row that only inflates the divider layout, with no data binding and no
 * reuse of convertView.
 */
package zentera.application.ui.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.R;

public class DividerRow extends Row{

	public DividerRow(Activity mActivity) {
		super(mActivity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mActivity.getLayoutInflater().inflate(R.layout.single_contact_list_divider, parent, false);
	}

}
