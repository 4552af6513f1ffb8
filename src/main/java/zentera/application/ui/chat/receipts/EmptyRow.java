/*
 * Supplies a receipt list row that inflates the empty-row layout on every call, binding no data
 * and never reusing convertView.
 */
package zentera.application.ui.chat.receipts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.R;

@Deprecated
public class EmptyRow extends Row {

	private Activity activity;

	public EmptyRow (Activity activity) {
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return activity.getLayoutInflater().inflate(R.layout.receipt_row_empty, parent, false);
	}

}
