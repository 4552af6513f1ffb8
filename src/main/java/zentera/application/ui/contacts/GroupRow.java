/*
 * Renders a group chat as a contact list row showing the alias, a first-letter index marker, a
 * subtitle line, and either the group profile image or initials on a background. The
 * needFirstLetter flag is decided by whoever builds the row and only switches the marker between
 * visible and invisible, so the letter keeps its space either way. getFirstLetter exposes the
 * group's letter so a builder can compare consecutive rows.
 */
package zentera.application.ui.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.R;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.mood.MoodManager;
import zentera.application.ui.CircleImageView;
import zentera.application.utilis.Images.ImageLoader;

public class GroupRow extends Row{

	
	private boolean needFirstLetter;
	private GroupChat mGroupChat;
	private int partecipiantsCount;
	private ImageLoader mImageLoader;

	public GroupRow(Activity mActivity, GroupChat groupChat, boolean needFirstLetter, ImageLoader imageLoader) {
		super(mActivity);
		mGroupChat = groupChat;
		this.needFirstLetter = needFirstLetter;
		mImageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.group_list_row, parent, false);
		TextView alias = (TextView) view.findViewById(R.id.contact_alias);
		TextView contactStatus = (TextView) view.findViewById(R.id.contact_status);
		ImageView contactImage = (ImageView) view.findViewById(R.id.contact_profile_image);
		TextView initials = (TextView) view.findViewById(R.id.initials);
		TextView firstLetter = (TextView) view.findViewById(R.id.list_initial);
		
		CircleImageView profileImage = (CircleImageView) view.findViewById(R.id.contact_profile_image);

		alias.setText(StringEscapeUtils.unescapeJava(mGroupChat.getAlias(mActivity)));

		//first letter
		String aliasInitials = mGroupChat.getInitilas(mActivity);
		// Takes the first character of the initials, or an empty string when they are null or
		// empty, so charAt never runs on an empty string.
		String aliasFirstLetter = StringUtils.isNullOrEmpty(aliasInitials) ? "" : String.valueOf(aliasInitials.charAt(0));
		firstLetter.setText(aliasFirstLetter);
		//set the first letter only if needed(  first in the list or after a diffrently first letter
		firstLetter.setVisibility(needFirstLetter? View.VISIBLE: View.INVISIBLE);

		//display status 
		contactStatus.setVisibility(View.VISIBLE);
		// The status line always shows the same subtitle the chat action bar uses, with null
		// passed as the second argument.
		contactStatus.setText(mGroupChat.getChatActionBarSubtitle(mActivity, null));
		
		// The border always uses the GROUP mood color rather than any per-member mood.
		profileImage.setBorderColor(mActivity.getResources().getColor(MoodManager.Moods.GROUP.colorRes));

		// With an image, the initials are hidden and the loader draws at list size; otherwise the
		// initials are shown over the group's background drawable.
		if (mGroupChat.hasProfileImage(mActivity)) {
			initials.setVisibility(View.GONE);
			mImageLoader.DisplayImage(mGroupChat.getProfileImageUri(mActivity), profileImage,
					mActivity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size),
					mActivity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), null);
		} else {
			initials.setVisibility(View.VISIBLE);
			initials.setText(aliasInitials);
			contactImage.setImageDrawable(mGroupChat.getBackgroundDrawable(mActivity));
		}
		// Stores the group chat as the view tag, so code holding only the view can reach the
		// group.
		view.setTag(mGroupChat);
		return view;
	}


	/**
	 * The letter comes from the group chat itself, not from the initials shown in the row.
	 */
	public String getFirstLetter() {
		return mGroupChat.getFirtLetter(mActivity);
	}

}
