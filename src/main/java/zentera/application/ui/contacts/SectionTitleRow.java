/*
 * Shows a fixed section heading string in the contact list, inflating the title layout on every
 * call.
 */
package zentera.application.ui.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zentera.application.R;

public class SectionTitleRow extends Row {

	private String title;

	public SectionTitleRow(Activity activity, String title) {
		super(activity);
		this.title = title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.contact_list_section_title, parent, false);
		TextView titleTv = (TextView) view.findViewById(R.id.title);
		titleTv.setText(title);
		// setOnClickListener marks the view clickable even with a null listener, so the heading
		// absorbs taps instead of passing them to the list's item click.
		view.setOnClickListener(null);
		return view;
	}

}
