/*
 * Adapts an array of receipts into a list made of one title row followed by one row per receipt.
 * Position 0 is the section header, built from the title string and icon resources; position n
 * maps to receipts[n - 1]. Each row is inflated fresh on every getView call. It is filled from the
 * receipt's user: the alias, the unescaped status, the mood color on the text and the border, and
 * either a loaded profile image or initials over a background drawable.
 */
package zentera.application.ui.chat.receipts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.R;
import zentera.application.chat.messages.Receipt;
import zentera.application.contacts.ZenteraUser;
import zentera.application.mood.MoodManager;
import zentera.application.ui.CircleImageView;
import zentera.application.utilis.DateUtilities;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;

@Deprecated
public class SectionAdapter extends BaseAdapter {
	
	private static final String TAG = "SectionAdapter";

	private Receipt[] receipts;
	private Activity activity;
	private int titleRes;
	private int iconRes;
	private ImageLoader mImageLoader;

	public SectionAdapter(Activity activity, Receipt[] receipts, int titleRes, int iconRes, ImageLoader imageLoader) {
		this.receipts = receipts;
		this.activity = activity;
		this.titleRes = titleRes;
		this.iconRes = iconRes;
		mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		// The extra slot is for the title row, so an empty array still gives a count of 1 and
		// shows just the header.
		return receipts.length + 1;
	}

	@Override
	public Object getItem(int position) {
		Log.d(TAG, "getItem " + position);
		// No data object is returned for any position, so content is only reachable through
		// getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The index shifts by one to skip the title, so position 3 renders receipts[2];
		// convertView is ignored, so no row view is recycled.
		return position == 0 ? createViewForTitle(parent) : createViewForReceipt(parent, receipts[position - 1]);
	}

	private View createViewForTitle(ViewGroup parent) {
		View v = activity.getLayoutInflater().inflate(R.layout.receipt_section_title, parent, false);
		TextView sectionTitleTextView = (TextView) v.findViewById(R.id.receipt_label);
		ImageView sectionIconTextView = (ImageView) v.findViewById(R.id.receipt_icon);
		sectionTitleTextView.setText(titleRes);
		sectionIconTextView.setImageResource(iconRes);
		return v;
	}

	private View createViewForReceipt(ViewGroup parent, Receipt receipt) {
		View v = activity.getLayoutInflater().inflate(R.layout.receipt_row, parent, false);
		CircleImageView profileImage = (CircleImageView) v.findViewById(R.id.contact_profile_image);
		TextView initials = (TextView) v.findViewById(R.id.initials);
		TextView contactAlias = (TextView) v.findViewById(R.id.contact_alias);
		TextView contactStatus = (TextView) v.findViewById(R.id.contact_status);
		TextView time = (TextView) v.findViewById(R.id.receipts_time);

		ZenteraUser user = receipt.getUser();
		MoodManager.Moods mood = user.getMood();
		contactAlias.setText(user.getAlias(activity));
		Log.d(TAG, "user for receipt " + user.getJidName() + " alis " + user.getAlias(activity));
		//display status or empty if null
		if (StringUtils.isNullOrEmpty(user.getStatus())) contactStatus.setText("");
		else contactStatus.setText(StringEscapeUtils.unescapeJava(user.getStatus()));

		// The status text and the image border use the same mood color resource, so the user's
		// mood tints both.
		contactStatus.setTextColor(activity.getResources().getColor(mood.colorRes));

		profileImage.setBorderColor(activity.getResources().getColor(mood.colorRes));

		// With a profile image, the initials are hidden and the loader draws into the circle view
		// at the list image size in both dimensions; otherwise the initials show over the user's
		// background drawable.
		if (user.hasProfileImage(activity)) {
			initials.setVisibility(View.GONE);
			mImageLoader.DisplayImage(user.getProfileImageUri(activity), profileImage,
					activity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size),
					activity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), null);
		} else {
			initials.setVisibility(View.VISIBLE);
			initials.setText(user.getInitilas(activity));
			profileImage.setImageDrawable(user.getBackgroundDrawable(activity));
		}
		// The time text is formatted by DateUtilities from the whole receipt, not from the user.
		time.setText(DateUtilities.getDateForReceipt(activity, receipt));
		return v;
	}
}
