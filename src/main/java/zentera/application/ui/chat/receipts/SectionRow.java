/*
 * Embeds a whole receipt section as one row of an outer list. The SectionAdapter is built once in
 * the constructor, and each getView inflates a container whose inner ListView is bound to that
 * adapter.
 */
package zentera.application.ui.chat.receipts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import zentera.application.R;
import zentera.application.chat.messages.Receipt;
import zentera.application.utilis.Images.ImageLoader;

@Deprecated
public class SectionRow extends Row {
	

	private SectionAdapter mSectionAdapter;
	private Activity activity;

	public SectionRow(Activity activity, Receipt[] receipts, int titleRes, int iconRes, ImageLoader imageLoader) {
		mSectionAdapter = new SectionAdapter(activity, receipts, titleRes, iconRes, imageLoader);
		this.activity = activity;

	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = activity.getLayoutInflater().inflate(R.layout.receipt_section, parent, false);
		ListView receiptsListView = (ListView) view.findViewById(R.id.receipts_section);
		receiptsListView.setAdapter(mSectionAdapter);
		// The inner list gets a fixed height so every row shows without scrolling: receipts times
		// the row height plus one title height. For example, 3 receipts at 60px with a 40px title
		// give 220px.
		int height = (mSectionAdapter.getCount() - 1) * (activity.getResources().getDimensionPixelSize(R.dimen.receipt_row_height)) +
				activity.getResources().getDimensionPixelSize(R.dimen.receipt_section_title_row_height);
		receiptsListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		// setElevation only exists from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= 21) {
			receiptsListView.setElevation(activity.getResources().getDimensionPixelSize(R.dimen.dp20));
		}
		mSectionAdapter.notifyDataSetChanged();
		return view;
	}
}
