package zentera.application.ui.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.R;
import zentera.application.contacts.Contact;
import zentera.application.mood.MoodManager;
import zentera.application.ui.CircleImageView;
import zentera.application.utilis.Images.ImageLoader;

public class ContactRow extends Row {
	
	private static final String TAG = "ContactRow";
	
	private boolean needFirstLetter;
	private Contact contact;
	private ImageLoader mImageLoader;

	public ContactRow(Activity mActivity, Contact contact, boolean needFirstLetter, ImageLoader imageLoader) {
		super(mActivity);
		this.contact = contact;
		this.needFirstLetter = needFirstLetter;
		this.mImageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.contacts_list_row, parent, false);
		TextView alias = (TextView) view.findViewById(R.id.contact_alias);
		TextView contactStatus = (TextView) view.findViewById(R.id.contact_status);
		ImageView contactImage = (ImageView) view.findViewById(R.id.contact_profile_image);
		TextView initials = (TextView) view.findViewById(R.id.initials);
		TextView firstLetter = (TextView) view.findViewById(R.id.list_initial);
		ImageView shipIcon = (ImageView) view.findViewById(R.id.ship_icon);
		// contactImage and profileImage are looked up by the same id, so both refer to one view.
		CircleImageView profileImage = (CircleImageView) view.findViewById(R.id.contact_profile_image);
		ImageView blockIcon = (ImageView) view.findViewById(R.id.block_icon);

		alias.setText(contact.getAlias());

		String aliasInitials = contact.getInitilas(mActivity);
		// Null or empty initials give an empty letter instead of a charAt failure.
		String aliasFirstLetter = StringUtils.isNullOrEmpty(aliasInitials) ? "" : String.valueOf(aliasInitials.charAt(0));

		//set the first letter only if needed(  first in the list or after a diffrently first letter
		firstLetter.setText(aliasFirstLetter);
		// INVISIBLE rather than GONE keeps the letter's space in the layout.
		firstLetter.setVisibility(needFirstLetter? View.VISIBLE: View.INVISIBLE);

		//hide the block icon when all ACLs are enabled for the contact
		try {
			// Any exception from the ACL check is swallowed, and the block icon then keeps its
			// inflated visibility.
			blockIcon.setVisibility(contact.isAllAclEnabled(mActivity) ? View.GONE : View.VISIBLE);
		} catch (Exception e) {

		}

		if (contact.isZentera()) {
			MoodManager.Moods mood = contact.getMood();
			//display status
			contactStatus.setVisibility(View.VISIBLE);
			contactStatus.setTextColor(mActivity.getResources().getColor(mood.colorRes));
			contactStatus.setText(StringEscapeUtils.unescapeJava(contact.getZenteraStatus()));
			profileImage.setBorderColor(mActivity.getResources().getColor(mood.colorRes));
		}
		else {
			// Non-zentera contacts get the NONE mood border and no status line.
			profileImage.setBorderColor(mActivity.getResources().getColor(MoodManager.Moods.NONE.colorRes));
			contactStatus.setVisibility(View.GONE);
		}
		if (contact.hasProfileImage(mActivity)) {
			initials.setVisibility(View.GONE);
			mImageLoader.DisplayImage(contact.getProfileImageUri(mActivity), contactImage,
					mActivity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size),
					mActivity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), null);
		} else {
			initials.setVisibility(View.VISIBLE);
			initials.setText(aliasInitials);
			contactImage.setImageDrawable(contact.getBackgroundDrawable(mActivity));
		}
		shipIcon.setVisibility(contact.isOnShip() ? View.VISIBLE : View.GONE);
		// The contact is tagged on the view so it can be read back from it.
		view.setTag(contact);
		return view;
	}

	/**
	 * This letter is compared case-insensitively by ContactsRowSet to decide whether the next row
	 * shows its letter.
	 */
	public String getFirstLetter() {
		return contact.getFirtLetter(mActivity);
	}
	
	public boolean isForZentera() {
		return contact.isZentera();
	}
	
	
	/**
	 * Check to see if the contact this row represents is the same one as sent and if so replace it (keep in mind the
	 * contact sent could be the same (equals) on but with changed fields)
	 * @param contact
	 * @return true if replaced,false otherwise
	 */
	public boolean replaceIfSame(Contact contact) {
		try {
			if (this.contact.equals(contact)) {
				this.contact = contact;
				//remove the contact's image from the loader queue
				mImageLoader.removePhotoFromQueue(this.contact.getProfileImageUri(mActivity));
				return true;
			}
		}
		catch (Exception e) {
			// Any exception, from equals or from the queue removal, reports false, even if the
			// stored contact was already swapped.
			return false;
		}
		return false;
	}

}
