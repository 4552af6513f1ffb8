package zentera.application.ui.contacts;

import android.app.Activity;

import java.util.ArrayList;

import zentera.application.R;
import zentera.application.contacts.Contact;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.utilis.Images.ImageLoader;

/**
 * Contians the rows that represent contacts . add the section there needed etc 
 *
 */
public class ContactsRowSet extends ArrayList<Row>{
	
	private static final String TAG = "ContactsRowSet";

	private Activity mActivity;
	private ImageLoader mImageLoader;
	private SectionTitleRow mGroupSectionTitleRow;
	
	public ContactsRowSet(Activity activity, ImageLoader imageLoader) {
		super();
		mActivity = activity;
		mImageLoader = imageLoader;
	}
	@Override
	public void clear() {
		super.clear();
		// The group title reference must be reset with the rows, or add(GroupChat) would skip its
		// title after a clear.
		mGroupSectionTitleRow = null;
	}
	
	public void replaceContact(Contact contact) {
		for (Row row : this) {
			if (!(row  instanceof ContactRow)) continue;
			ContactRow contactRow = (ContactRow)row;
			// Stops at the first match, so at most one row is replaced.
			if (contactRow.replaceIfSame(contact)) break;
		}
	}

	public boolean add(Contact contact) {
		return add(contact, true);
	
	}

	/**
	 * Add a contact to the list, set the first letter case if empty or different from the former contact, add a section
	 * if needed
	 * @param contact
	 * @param showSection
	 */
	public boolean add(Contact contact, boolean showSection) {
		// A contact added to an empty set always shows its first letter.
		boolean displayFirstLetter = isEmpty();

		if (isEmpty() && showSection) {
			//add row for the first section title
			add(new SectionTitleRow(mActivity, mActivity.getString((contact).isZentera() ? R.string.zentera : R.string.all)));
		}
		//check for upper and lower case and if title of all is needed
		if (!isEmpty()) {
			Row lastRow = get(size() - 1);
			// No comparison is made after a title, group or divider row. The letter then shows
			// only if the set was empty on entry.
			if (lastRow instanceof ContactRow) {
				// A single All title is inserted where zentera contacts end, so this relies on all
				// zentera contacts being added before the others.
				ContactRow contactRow = (ContactRow)lastRow;
				//if last was not the same letter
				//show a new first letter
				if (!contactRow.getFirstLetter().equalsIgnoreCase((contact).getFirtLetter(mActivity))) displayFirstLetter = true;
				//if the second time for all
				if (contactRow.isForZentera() && !contact.isZentera() && showSection) {
					//add row for title Title all
					add(new SectionTitleRow(mActivity, mActivity.getString(R.string.all)));
				}
			}
		}
		//add the contact 
		super.add(new ContactRow(mActivity, contact, displayFirstLetter, mImageLoader));
		return true;
		
	}

	public boolean add(GroupChat mGroupChat) {
		boolean firstLetter = false;

		//add the title if first group row
		if (mGroupSectionTitleRow == null) {
			// The first group after the groups title always shows its letter.
			firstLetter = true;
			mGroupSectionTitleRow = new SectionTitleRow(mActivity, mActivity.getString(R.string.groups));
			add(mGroupSectionTitleRow);
		}
		//check first letter
		if (!isEmpty()) {
			// The letter is compared only with a preceding group row. When a contact or title row
			// comes before, the letter shows only if this call added the groups title.
			Row lastRow = get(size() - 1);
			if (lastRow instanceof GroupRow) {
				GroupRow mGroupRow = (GroupRow)lastRow;
				//if last was not the same case and lettere
				if (!mGroupRow.getFirstLetter().equalsIgnoreCase(mGroupChat.getFirtLetter(mActivity))) {
					//show a new first letter
					firstLetter = true;
				}
			}
		}
		//add the group
		super.add(new GroupRow(mActivity, mGroupChat, firstLetter, mImageLoader));

		return true;
	}
	

}
