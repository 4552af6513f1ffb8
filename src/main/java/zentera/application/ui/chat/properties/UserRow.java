/*
 * Builds the list row for one user who set properties on a message, filling a new row view from
 * that user and the properties added to the row. Callers create the row with the user and an image
 * loader, then call addProperty once for each property that user set, before the adapter asks for
 * getView. The favorite, like and dontlike icons each show when at least one added property
 * carries that key. The date shows the newest time among the added properties.
 */
package zentera.application.ui.chat.properties;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import zentera.application.R;
import zentera.application.chat.messages.properties.Property;
import zentera.application.contacts.ZenteraUser;
import zentera.application.ui.CircleImageView;
import zentera.application.ui.chat.properties.notifications.AdapterRow;
import zentera.application.utilis.DateUtilities;
import zentera.application.utilis.Images.ImageLoader;

/**
 * One user who set properties on the message: image, alias, status, an icon for each of the
 * favorite, like and dontlike properties, and the time of the latest one.
 */
public class UserRow extends AdapterRow {

	private ZenteraUser mUser;
	private ImageLoader mImageLoader;
	/**
	 * Grows with each addProperty call; duplicates are kept as ordinary entries and only take part
	 * in the icon checks and the latest-time search.
	 */
	private final List<Property> mProperties = new ArrayList<Property>();

	public UserRow(Activity activity, ZenteraUser user, ImageLoader imageLoader) {
		super(activity);
		mUser = user;
		mImageLoader = imageLoader;
	}

	public void addProperty(Property property) {
		mProperties.add(property);
	}

	/**
	 * True when any added property has exactly this key; equals is called on the key, so a
	 * property whose key is null just fails to match.
	 */
	private boolean has(String key) {
		for (Property property : mProperties)
			if (key.equals(property.getProperyKey()))
				return true;
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated against the parent without attaching; the adapter attaches the returned view.
		View view = mActivity.getLayoutInflater().inflate(R.layout.notification_dialog_row_layout, parent, false);
		CircleImageView profileImage = (CircleImageView) view.findViewById(R.id.contact_profile_image);
		TextView initials = (TextView) view.findViewById(R.id.initials);
		TextView alias = (TextView) view.findViewById(R.id.user_alias);
		TextView status = (TextView) view.findViewById(R.id.message_text);
		TextView date = (TextView) view.findViewById(R.id.message_date);

		alias.setText(mUser.getAlias(mActivity));
		// A null or empty status shows as blank; otherwise Java-style escapes stored in the
		// status, such as a backslash followed by n, are turned back into the characters they
		// stand for.
		status.setText(StringUtils.isNullOrEmpty(mUser.getStatus()) ? "" : StringEscapeUtils.unescapeJava(mUser.getStatus()));
		// The ring around the image takes the colour resource of the user's mood.
		profileImage.setBorderColor(mActivity.getResources().getColor(mUser.getMood().colorRes));
		// With a profile image the initials are hidden and the image is loaded at the list image
		// size; without one, the initials sit over the user's background drawable.
		if (mUser.hasProfileImage(mActivity)) {
			initials.setVisibility(View.GONE);
			int size = mActivity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size);
			mImageLoader.DisplayImage(mUser.getProfileImageUri(mActivity), profileImage, size, size, null);
		} else {
			initials.setVisibility(View.VISIBLE);
			initials.setText(mUser.getInitilas(mActivity));
			profileImage.setImageDrawable(mUser.getBackgroundDrawable(mActivity));
		}
		view.findViewById(R.id.ic_favorite).setVisibility(has("favorite") ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.ic_like).setVisibility(has("like") ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.ic_dontlike).setVisibility(has("dontlike") ? View.VISIBLE : View.GONE);
		// Starts at 0 so the largest getWhen wins: with properties at 1000 and 5000 the row
		// formats 5000, and with no properties it formats 0.
		long last = 0;
		for (Property property : mProperties)
			last = Math.max(last, property.getWhen());
		date.setText(DateUtilities.getDateForProperty(mActivity, last));
		return view;
	}
}
