package zentera.application.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.database.DatabaseHelper;
import zentera.application.mood.MoodManager;
import zentera.application.network.Synchronizable;
import zentera.application.network.WebAPI;
import zentera.application.utilis.Utils;

/**
 * This class is used from a synchronized contacts object, when the contact is in the zentera
 * database, also saved in the phone address book or not.
 */
public class Contact implements Parcelable, Synchronizable, PhoneBookSavable {

	private final static String TAG = "Contatto";

	private long mId;
	private String mAlias;
	private long mIdRubricaDevice;
	private int mStatus;
	private List<Info> mInfos = new ArrayList<Info>();
	private String initials;
	private Drawable backgroundColorDrawable;

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	public Contact(String alias, long idRubricaDevice, int status) {
		this.mAlias = alias;
		this.mIdRubricaDevice = idRubricaDevice;
		this.mStatus = status;
	}

	public Contact(String alias, long idRubricaDevice) {
		// New contacts start with status 1, which sets bit 1 and leaves bit 2 clear.
		this(alias, idRubricaDevice, 1);
	}

	/**
	 * Reads must follow the exact order of writeToParcel. Cached initials and the background
	 * drawable are not parceled and are rebuilt on demand.
	 */
	public Contact(Parcel in) {
		this.mId = in.readLong();
		this.mAlias = in.readString();
		this.mIdRubricaDevice = in.readLong();
		this.mStatus = in.readInt();
		Parcelable[] parcInfoArray = in.readParcelableArray(Info.class
				.getClassLoader());
		for (Parcelable p : parcInfoArray) {
			mInfos.add((Info) p);
		}
	}

	public String getAlias() {
		return mAlias;
	}

	public void setAlias(String alias) {
		this.mAlias = alias;
	}

	public long getPhoneInfoId() {
		return mIdRubricaDevice;
	}

	public void setPhoneInfoId(long idRubricaDevice) {
		this.mIdRubricaDevice = idRubricaDevice;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatusDeleted() {
		// Clears bits 1 and 2 and keeps any other bits. Bit 2 is the one set by
		// setSavedInPhoneBook.
		this.mStatus = this.mStatus & ~1
				& ~2;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		// Keeps the contactId of every held info in step with this contact.
		this.mId = id;
		for (Info info : mInfos) {
			info.setContactId(id);
		}
	}

	public Info[] getInfos() {
		return mInfos.toArray(new Info[mInfos.size()]);
	}

	/**
	 * get the connection status for zentera user
	 * 
	 * @return
	 */
	public String getZenteraStatus() {
		// The first zentera info in list order decides. Returns null when there is none.
		for (Info info : mInfos) {
			if (info.isZentera()) {
				return info.getZenteraStatus();
			}
		}
		return null;
	}

	/**
	 * get the contact mood
	 * @return
	 */
	public MoodManager.Moods getMood() {
		for (Info info : mInfos) {
			if (info.isZentera()) {
				return info.getMood();
			}
		}
		// NONE is returned when no info is zentera.
		return MoodManager.Moods.NONE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getInfosCount() {
		return mInfos.size();
	}

	/**
	 * Used for creating objects to save and restore from the database.
	 * 
	 * @param info
	 *            the info to add
	 */
	public void addInfo(Info info) {
		mInfos.add(info);
	}

	/**
	 * Used for removing objects to save and restore from the database
	 * 
	 * @param info
	 *            the info to remove
	 */
	public Info removeInfo(Info info) {
		// Matches by id, not by object identity. Returning right after remove is required, because
		// continuing the for-each over the changed list would throw
		// ConcurrentModificationException.
		for (Info item : mInfos) {
			if (item.getId() == info.getId()) {
				mInfos.remove(item);
				return item;
			}
		}
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mAlias);
		dest.writeLong(mIdRubricaDevice);
		dest.writeInt(mStatus);
		dest.writeParcelableArray(mInfos.toArray(new Info[mInfos.size()]),
				flags);
	}

	@Override
	public ContentValues createContentValues() {
		ContentValues cv = new ContentValues();
		// _ID is left out while mId is 0, so the insert lets the provider assign the row id.
		if (mId != 0) {
			cv.put("_ID", mId);
		}
		cv.put("alias", mAlias);
		cv.put("idRubricaDevice", mIdRubricaDevice);
		cv.put("status", mStatus);
		return cv;
	}

	@Override
	public String getLocalKetField() {
		return "_ID";
	}

	@Override
	public Contact saveInDatabase(Context context) throws IllegalStateException,
			NullPointerException, Exception {
		// A contact with an id is updated in place. Id 0 means it is not yet in the local
		// database.
		if (mId != 0) {
			updateInDatabase(context);
		} else {
			Uri resultUri = null;

			try {
				ContentValues cv = createContentValues();
				// lastModified is set only on insert. Updates and the soft delete use
				// createContentValues alone and leave it untouched.
				cv.put("lastModified",
						System.currentTimeMillis());
				resultUri = context.getContentResolver().insert(
						ContactContract.CONTENT_URI, cv);
			} catch (Exception e) {

			}

			// A null Uri means the insert failed or threw, since the exception is swallowed above.
			// The row is then looked up by idRubricaDevice and updated instead.
			if (resultUri == null) {
				manageConfict(context);
			} else {
				// The new row id is taken from the last path segment of the returned Uri. Infos
				// are saved only after that, so each carries this contact's id.
				mId = Integer.valueOf(resultUri.getLastPathSegment());
				// save associated info
				for (Info info : getInfos()) {
					info.setContactId(mId);
					info.saveInDatabase(context);
				}
			}
		}

		return this;
	}

	@Override
	public Uri getContentUri() {
		return ContactsContract.RawContacts.CONTENT_URI;
	}

	@Override
	public String getField() {
		// sync2 campo ad uso privato solo per il sycn adapter
		return ContactsContract.RawContacts.SYNC2;
	}

	@Override
	public void setSavedInPhoneBook() {
		// Bit 2 marks the contact as saved in the phone book. Other bits are kept.
		this.mStatus = this.mStatus | 2;
	}

	@Override
	public void removeSavedInPhoneBook() {
		this.mStatus = this.mStatus & ~2;
	}

	private void manageConfict(Context context) throws Exception {
		String selection = "idRubricaDevice" + " = ? ";
		String[] selectionArgs = { String.valueOf(mIdRubricaDevice) };
		Cursor c = context.getContentResolver().query(
				ContactContract.CONTENT_URI, null, selection, selectionArgs,
				null);
		if (c != null) {

			// Only the first row matching idRubricaDevice is used. Its stored status bits are ORed
			// into mStatus, so flags already set in the database are kept and never cleared here.
			// If no row matches, mId stays 0 and an IllegalStateException follows.
			if (c.moveToNext()) {
				// contatto già presente nel database
				mId = c.getInt(c.getColumnIndex("_ID"));
				mStatus |= c
						.getInt(c.getColumnIndex("status"));
			}

			c.close();
		}

		// allineamento informazioni sull' oggetto con il database

		if (mId != 0) {
			// esegue update del contatto sul database zentera
			updateInDatabase(context);
		} else {
			// qualcosa è andato male
			throw new IllegalStateException("manageConfict not found");
		}
	}

	private int updateInDatabase(Context context)
			throws IllegalStateException, NullPointerException, Exception {
		String whereClause = "_ID" + " = ?";
		String[] whereArgs = { String.valueOf(mId) };

		// Infos are saved first, each with this id. A failing info is skipped, so it stops neither
		// the other infos nor the contact update.
		for (Info info : getInfos()) {
			try {
				info.setContactId(mId);
				info.saveInDatabase(context);
			} catch (Exception e) {
			}
		}

		// Returns the number of rows updated. createContentValues includes _ID here because mId is
		// non-zero.
		return context.getContentResolver().update(ContactContract.CONTENT_URI,
				createContentValues(), whereClause, whereArgs);
	}

	/**
	 * This method marks the current object as deleted in the local database by
	 * clearing its status flags
	 * 
	 * @param context
	 * @return the deleted contact
	 */
	public Contact deleteFromDatabase(Context context) {
		ContentValues cv = createContentValues();
		int status = cv.getAsInteger("status");
		// This is a soft delete: the row stays and only bits 1 and 2 of its status are cleared.
		// This object's mStatus keeps its old value; setStatusDeleted clears the same bits in
		// memory.
		status = status & ~1 & ~2;
		cv.put("status", status);
		String whereClause = "_ID" + " = ?";
		String[] whereArgs = { String.valueOf(mId) };

		context.getContentResolver().update(ContactContract.CONTENT_URI, cv,
				whereClause, whereArgs);
		return this;
	}

	/**
	 * create initials alias
	 * 
	 * @param context
	 * @return
	 */
	public String getInitilas(Context context) {
		// Computed once and cached. setAlias does not reset it, so a later alias change is not
		// reflected here.
		if (initials == null) {
			initials = Utils.getAliasPreview(context, mAlias);
		}
		return initials;
	}

	public String getFirtLetter(Context context) {
		String initals = getInitilas(context);
		// Returns an empty string when the initials are null or empty.
		return !StringUtils.isNullOrEmpty(initals) ? String.valueOf(initals
				.charAt(0)) : "";
	}

	public Drawable getBackgroundDrawable(Context context) {
		if (backgroundColorDrawable != null) {
			return backgroundColorDrawable;
		} else {
			String aliasPreview = getInitilas(context);
			// The color seed is the sum of the initials' character codes. For example, "AB" gives
			// 65 + 66 = 131, so equal initials always get the same color, and null initials give
			// 0. The drawable is cached after the first call.
			int index = 0;
			for (int i = 0; aliasPreview != null && i < aliasPreview.length(); i++) {
				index += aliasPreview.charAt(i);
			}
			backgroundColorDrawable = new ColorDrawable(context.getResources()
					.getColor(Utils.getBackgroundColor(index)));
			return backgroundColorDrawable;
		}
	}

	/**
	 * This methods check if the object associated to contact has a profile
	 * image. Type of the image is thumbnail
	 * 
	 * @param context
	 * @return true if has thumbnail profile image
	 */
	public boolean hasProfileImage(Context context) {
		for (Info info : mInfos) {
			if (info.hasProfileImage(context)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This methods check if the object associated to contact has a full size
	 * profile image.
	 * 
	 * @param context
	 * @return true if has full profile image
	 */
	public boolean hasFullProfileImage(Context context) {
		for (Info info : mInfos) {
			if (info.hasFullProfileImage(context)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param context
	 * @return the Uri of the stored thumnail profile image
	 */
	public Uri getProfileImageUri(Context context) {
		for (Info info : mInfos) {
			if (info.hasProfileImage(context)) {
				return info.getProfileImageUri(context);
			}
		}
		return null;
	}

	public Uri getFullProfileImageUri(Context context) {
		for (Info info : mInfos) {
			if (info.hasFullProfileImage(context)) {
				return info.getFullProfileImageUri(context);
			}
		}
		return null;
	}

	/**
	 * This method give a object that has information about the jid of the user
	 * baked on domain.<br>
	 * May be your contact or other.
	 * 
	 * @param context
	 * @return the user
	 */
	public ZenteraUser getFirstUserForProfileImage(Context context) {
		// Picks the same info as getProfileImageUri, the first one with a thumbnail, so the user
		// and the image match.
		for (Info info : mInfos) {
			if (info.hasProfileImage(context)) {
				return info.getJabberId();
			}
		}
		return null;
	}

	/**
	 * Return if this contact has at least one info registered on zentera
	 * database
	 * 
	 * @return
	 */
	public boolean isZentera() {
		for (Info info : mInfos) {
			if (info.isZentera()) {
				return true;
			}
		}
		return false;
	}

	public void setCallEnabled() {
		for (Info info : mInfos) {
			info.setCallEnabled();
		}
	}

	public void setCallDisabled() {
		for (Info info : mInfos) {
			info.setCallDisabled();
		}
	}

	public void setChatEnabled() {
		for (Info info : mInfos) {
			info.setChatEnabled();
		}
	}

	public void setChatDisabled() {
		for (Info info : mInfos) {
			info.setChatDisabled();
		}
	}

	/**
	 * this method check if the contact is on call and chat acl enabled
	 * 
	 * @param context
	 * @return true if every zentera info has all acl enabled
	 */
	public boolean isAllAclEnabled(Context context) {

		// Starts true and counts only zentera infos, so a contact with no zentera info reports true.
		// A single disabled info makes the result false.
		boolean isCallEna = true;
		for (Info info : mInfos) {
			if (info.isZentera()) {
				isCallEna &= info.isAllAclEnabled(context);
			}
		}
		return isCallEna;
	}

	/**
	 * this method check if the contact has call acl enabled on server
	 * 
	 * @param context
	 * @return
	 */
	public boolean isCallAclEnabled(Context context) {

		// True when there is no zentera info; any zentera info with call ACL disabled makes it
		// false.
		boolean isCallEna = true;
		for (Info info : mInfos) {
			if (info.isZentera()) {
				isCallEna &= info.isCallAclEnabled(context);
			}
		}
		return isCallEna;
	}

	/**
	 * this method check if the contact has chat acl enabled on server
	 * 
	 * @param context
	 * @return
	 */
	public boolean isChatAclEnabled(Context context) {
		// True when there is no zentera info; any zentera info with chat ACL disabled makes it
		// false.
		boolean isCallEna = true;
		for (Info info : mInfos) {
			if (info.isZentera()) {
				isCallEna &= info.isChatAclEnabled(context);
			}
		}
		return isCallEna;
	}

	// ////////// Static method for creating Contact Object ///////////

	/**
	 * create a Contact[] using the content provider contact with infos
	 * 
	 * @param c
	 * @return
	 */
	public static Contact[] createContactsWithInfosArray(Cursor c) {

		List<Contact> contacts = new ArrayList<Contact>();
		Map<Long, Contact> contactsSet = new HashMap<Long, Contact>();

		if (c != null) {
			int contactIdIndex = c
					.getColumnIndex("Contact_ID");
			int contactAliasIndex = c
					.getColumnIndex("Contact_ALIAS");
			int contactIdRubricaDeviceIndex = c
					.getColumnIndex("Contact_IDRUBRICADEVICE");
			int contactStatusIndex = c.getColumnIndex("Contact_STATUS");
					
			
			int infoIdIndex = c
					.getColumnIndex("Info_ID");
			int infoValueIndex = c
					.getColumnIndex("Info_VALUE");
			int infoStatusIndex = c
					.getColumnIndex("Info_STATUS");
			int infoTypeIndex = c
					.getColumnIndex("Info_TYPE");
			int infoContactIDIndex = c
					.getColumnIndex("Info_CONTACTID");
			int infoIdDeviceIdIndex = c
					.getColumnIndex("Info_IDPPHONEINPHO");
			
			int zenteraUserIdIndex = c
					.getColumnIndex("ZenteraUser_ID");
			int zenteraUserJidIndex = c
					.getColumnIndex("ZenteraUser_JID");
			int zenteraUserDomainIndex = c
					.getColumnIndex("ZenteraUser_DOMAIN");
			int zenteraUserStatusIndex = c
					.getColumnIndex("ZenteraUser_STATUS");
			int zenteraUserMoodIndex = c
					.getColumnIndex("ZenteraUser_MOOD");
			int zenteraUserProfileMd5Index = c
					.getColumnIndex("ZenteraUser_PROFILEMD5");
			int zenteraUserACLIndex = c
					.getColumnIndex("ZenteraUser_ACL");
			int zenteraUserNicknameIndex = c
					.getColumnIndex("ZenteraUser_NICKNAME");
			int zenteraUserValueIndex = c
					.getColumnIndex("ZenteraUser_VALUE");
			int zenteraUserTTLIndex = c.getColumnIndex("ZenteraUser_TTL");

			ZenteraUser zenteraUser = null;
			
			while (c.moveToNext()) {

				Contact contact = null;
				long contactId = c.getLong(contactIdIndex);

				// The cursor holds one row per info. A contact spanning several rows is built
				// once, and each further row only adds an info. The list keeps first-seen order
				// and the map does the lookup.
				if (contactsSet.containsKey(contactId)) {
					contact = contactsSet.get(contactId);
				} else {
					String contactAlias = c.getString(contactAliasIndex);
					long contactIdRubricaDevice = c.getLong(contactIdRubricaDeviceIndex);
					int contactStatus = c.getInt(contactStatusIndex);
					
					contact = new Contact(contactAlias, contactIdRubricaDevice, contactStatus);
					contact.mId = contactId;
					contactsSet.put(contactId, contact);
					contacts.add(contact);
				}

				// create info
				int infoId = c.getInt(infoIdIndex);
				String infoValue = c.getString(infoValueIndex);
				int infoStatus = c.getInt(infoStatusIndex);
				String infoType = c.getString(infoTypeIndex);
				int infoContactId = c.getInt(infoContactIDIndex);
				int infoIdDevice = c.getInt(infoIdDeviceIdIndex);
				Info info = new Info(infoValue, contact.getAlias(), infoType,
						infoContactId, infoIdDevice, infoStatus);
				info.setId(infoId);

				// create associated zentera user
				String zenteraUserJid = c.getString(zenteraUserJidIndex);
				if (zenteraUserJid != null) {
					// is present associated ZenteraUser Object
					int zenteraUserId = c.getInt(zenteraUserIdIndex);
					
					// Only the previous row's user is compared. One ZenteraUser instance is
					// therefore shared only across consecutive rows with the same id, and the same
					// user seen again later gets a new instance.
					if(zenteraUser == null || zenteraUser.getId() != zenteraUserId){
						long ttl = c.getLong(zenteraUserTTLIndex);
						String zenteraUserDomain = c.getString(zenteraUserDomainIndex);
						String zenteraUserStatus = c.getString(zenteraUserStatusIndex);
						String zenteraUserMood = c.getString(zenteraUserMoodIndex);
						String zenteraUserProfileMD5 = c.getString(zenteraUserProfileMd5Index);
						int zenteraUserAcl = c.getInt(zenteraUserACLIndex);
						String zenteraUserNickname = c.getString(zenteraUserNicknameIndex);
						String zenteraUserValue = c.getString(zenteraUserValueIndex);
											
						zenteraUser = new ZenteraUser(zenteraUserJid, zenteraUserDomain, zenteraUserStatus, 
								zenteraUserMood, zenteraUserProfileMD5, zenteraUserAcl,zenteraUserNickname, zenteraUserValue, ttl);
						zenteraUser.setId(zenteraUserId);
					}
					info.setJabberId(zenteraUser);
				}
				contact.addInfo(info);
			}
			// The cursor is closed here, so callers must not use it afterwards.
			c.close();
		}
		return contacts.toArray(new Contact[contacts.size()]);
	}

	public static ContactsSet createContactsWithInfos(Cursor c) {

		ContactsSet contactSet = new ContactsSet();;

		if (c != null) {
			int contactIdIndex = c
					.getColumnIndex("Contact_ID");
			int contactAliasIndex = c
					.getColumnIndex("Contact_ALIAS");
			int contactIdRubricaDeviceIndex = c
					.getColumnIndex("Contact_IDRUBRICADEVICE");
			int contactStatusIndex = c.getColumnIndex("Contact_STATUS");
					
			
			int infoIdIndex = c
					.getColumnIndex("Info_ID");
			int infoValueIndex = c
					.getColumnIndex("Info_VALUE");
			int infoStatusIndex = c
					.getColumnIndex("Info_STATUS");
			int infoTypeIndex = c
					.getColumnIndex("Info_TYPE");
			int infoContactIDIndex = c
					.getColumnIndex("Info_CONTACTID");
			int infoIdDeviceIdIndex = c
					.getColumnIndex("Info_IDPPHONEINPHO");
			
			int zenteraUserIdIndex = c
					.getColumnIndex("ZenteraUser_ID");
			int zenteraUserJidIndex = c
					.getColumnIndex("ZenteraUser_JID");
			int zenteraUserDomainIndex = c
					.getColumnIndex("ZenteraUser_DOMAIN");
			int zenteraUserStatusIndex = c
					.getColumnIndex("ZenteraUser_STATUS");
			int zenteraUserMoodIndex = c
					.getColumnIndex("ZenteraUser_MOOD");
			int zenteraUserProfileMd5Index = c
					.getColumnIndex("ZenteraUser_PROFILEMD5");
			int zenteraUserACLIndex = c
					.getColumnIndex("ZenteraUser_ACL");
			int zenteraUserNicknameIndex = c
					.getColumnIndex("ZenteraUser_NICKNAME");
			int zenteraUserValueIndex = c
					.getColumnIndex("ZenteraUser_VALUE");
			int zenteraUserTTLIndex = c.getColumnIndex("ZenteraUser_TTL");

			ZenteraUser zenteraUser = null;
			
			while (c.moveToNext()) {

				Contact contact = null;
				long contactId = c.getLong(contactIdIndex);

				// The existing contact is taken out here and put back at the end of the loop, once
				// the row's info has been added.
				if (contactSet.containsKey(contactId)) {
					contact = contactSet.remove(contactId);
				} else {
					String contactAlias = c.getString(contactAliasIndex);
					long contactIdRubricaDevice = c.getLong(contactIdRubricaDeviceIndex);
					int contactStatus = c.getInt(contactStatusIndex);
					
					contact = new Contact(contactAlias, contactIdRubricaDevice, contactStatus);
					contact.mId = contactId;
				}

				// create info
				long infoId = c.getLong(infoIdIndex);
				String infoValue = c.getString(infoValueIndex);
				int infoStatus = c.getInt(infoStatusIndex);
				String infoType = c.getString(infoTypeIndex);
				long infoContactId = c.getLong(infoContactIDIndex);
				long infoIdDevice = c.getLong(infoIdDeviceIdIndex);
				Info info = new Info(infoValue, contact.getAlias(), infoType,
						infoContactId, infoIdDevice, infoStatus);
				info.setId(infoId);

				// create associated zentera user
				String zenteraUserJid = c.getString(zenteraUserJidIndex);
				if (zenteraUserJid != null) {
					// is present associated ZenteraUser Object
					int zenteraUserId = c.getInt(zenteraUserIdIndex);
					
					if(zenteraUser == null || zenteraUser.getId() != zenteraUserId){
						String zenteraUserDomain = c.getString(zenteraUserDomainIndex);
						String zenteraUserStatus = c.getString(zenteraUserStatusIndex);
						String zenteraUserMood = c.getString(zenteraUserMoodIndex);
						String zenteraUserProfileMD5 = c.getString(zenteraUserProfileMd5Index);
						int zenteraUserAcl = c.getInt(zenteraUserACLIndex);
						String zenteraUserNickname = c.getString(zenteraUserNicknameIndex);
						String zenteraUserValue = c.getString(zenteraUserValueIndex);
						long ttl = c.getLong(zenteraUserTTLIndex);
											
						zenteraUser = new ZenteraUser(zenteraUserJid, zenteraUserDomain, zenteraUserStatus, 
								zenteraUserMood, zenteraUserProfileMD5, zenteraUserAcl,zenteraUserNickname, zenteraUserValue, ttl);
						zenteraUser.setId(zenteraUserId);
					}
					info.setJabberId(zenteraUser);
				}
				contact.addInfo(info);
				contactSet.put(contactId, contact);
			}
			c.close();
		}
		return contactSet;
	}

	/**
	 * This method take a cursor to local database to create any valid
	 * Contact[]. The contacts does not have associated infos. If the cursor is
	 * not set then return a empty contacts array.
	 * 
	 * @param c
	 *            cursor
	 * @return the Contact array
	 */
	public static Contact[] createContactsArray(Cursor c) {

		List<Contact> contacts = new ArrayList<Contact>();

		if (c != null) {

			int idColumnIndex = c.getColumnIndex("_ID");
			int aliasColumnIndex = c.getColumnIndex("alias");
			int idDeviceColumnIndex = c
					.getColumnIndex("idRubricaDevice");
			int stausColumnIndex = c.getColumnIndex("status");

			// Only contact columns are read, so the returned contacts hold no infos. The cursor is
			// closed after reading.
			while (c.moveToNext()) {
				int id = c.getInt(idColumnIndex);
				String alias = c.getString(aliasColumnIndex);
				int idDevice = c.getInt(idDeviceColumnIndex);
				int status = c.getInt(stausColumnIndex);
				Contact contact = new Contact(alias, idDevice, status);
				contact.mId = id;

				contacts.add(contact);
			}

			c.close();

		}

		return contacts.toArray(new Contact[contacts.size()]);
	}

	/**
	 * This method take a cursor to local database to create any valid
	 * ContactsSet. The contacts does not have associated infos. If the cursor
	 * is not set then return a empty contacts set.
	 * 
	 * @param c
	 *            cursor
	 * @return the Contact set
	 */
	public static ContactsSet createContacts(Cursor c) {

		ContactsSet contacts = new ContactsSet();

		if (c != null) {

			int idColumnIndex = c.getColumnIndex("_ID");
			int aliasColumnIndex = c.getColumnIndex("alias");
			int idDeviceColumnIndex = c
					.getColumnIndex("idRubricaDevice");
			int stausColumnIndex = c.getColumnIndex("status");

			// Same as createContactsArray, but keyed by id in a ContactsSet. The cursor is closed
			// after reading.
			while (c.moveToNext()) {
				long id = c.getLong(idColumnIndex);
				String alias = c.getString(aliasColumnIndex);
				long idDevice = c.getLong(idDeviceColumnIndex);
				int status = c.getInt(stausColumnIndex);
				Contact contact = new Contact(alias, idDevice, status);
				contact.mId = id;

				contacts.put(id, contact);
			}

			c.close();

		}

		return contacts;
	}

	@Override
	public JSONObject generateJSON() throws Exception {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ID", mId);
		// The alias is Java-escaped before being put into the JSON. ID is 0 for a contact not yet
		// saved.
		jsonObject.put("alias", StringEscapeUtils.escapeJava(mAlias));
		jsonObject.put("stato", mStatus);
		return jsonObject;
	}

	@Override
	public String getRoot() throws Exception {
		return "rubrica2";
	}

	/**
	 * Get the first zentera user from contact
	 * @return
	 */
	public ZenteraUser getFirZenteraUser() {
		for (Info info : mInfos) {
			if (info.isZentera()) {
				return info.getJabberId();
			}
		}
		return null;
	}

	/**
	 * Per ogni contatto il metodo ritorna l'ultimo interlocutor Jid con cui un
	 * contatto ha scritto al locut
	 * 
	 * @return
	 */
	public ZenteraUser getMostRecentZenteraUser(Context context) {

		ZenteraUser interlocutorJid = null;

		// preparo la query
		String arrayJids = "";
		String firstJid = null;
		for (Info info : mInfos) {
			if (info.isZentera()) {
				arrayJids += DatabaseUtils.sqlEscapeString(String.valueOf(info.getJabberId().getJidName())) + ",";
				if (firstJid == null) {
					firstJid = info.getJabberId().getJidName();
				}
			}
		}

		// Both stay empty only when no info is zentera. In that case null is returned and no query
		// is run.
		if (!StringUtils.isNullOrEmpty(arrayJids)
				&& !StringUtils.isNullOrEmpty(firstJid)) {

			String selection = "context_jid" + " IS NULL AND ";
			// Each escaped jid is followed by a comma, so a final "0" entry closes the IN list and
			// keeps it well formed. Messages with a non-null context_jid are never considered.
			selection += "interlocutor_jid" + " IN ("
					+ arrayJids + "\"0\")";
			
			// Newest message first, and the query limit of "1" keeps only that row, so its
			// interlocutor is the most recent one among this contact's zentera users.
			String orderBy = "sortingTimestamp" + " DESC";
			
			Cursor c = DatabaseHelper.getInstance(context).getDatabase()
					.query("messages_with_users_and_info_and_contact", null, selection, null, null, null, orderBy, "1"); 
			
			
			ChatMessage[] messages = ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
			
			if (messages.length > 0) {
				// we have the interlocutor jid
				interlocutorJid = messages[0].getInterlocutorJid();
			} else {
				// take first zentera user
				selection = "zenteraUser_with_info_JID" + " = " + DatabaseUtils.sqlEscapeString(firstJid);
				// With no matching message, the user of the first zentera info in list order is
				// looked up instead. The result is null when that lookup returns no row.
				ZenteraUser[] zenteraUsers = ZenteraUser
						.createZenteraUserWithAssociatedInfosAndContacts(context
								.getContentResolver().query(
										ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI,
										null, selection, null, null));
				interlocutorJid =  zenteraUsers.length > 0 ? zenteraUsers[0] : null;
			}
		}
		return interlocutorJid;
	}

	/**
	 * chat lock request on contact
	 * @param context
	 * @return
	 */
	public boolean chatLockRequest(Context context) {
		boolean result;
	
		List<ZenteraUser> users = new ArrayList<ZenteraUser>();
		for (Info info : this.getInfos()) {
			if (info.isZentera()) {
				users.add(info.getJabberId());
			}
		}
		
		// With no zentera infos, no request is sent and false is returned.
		if (!users.isEmpty()) {
	
			// Sends the opposite of the current chat ACL state for every zentera user of the
			// contact, so each call toggles it.
			int status = WebAPI.jEnable(context, WebAPI.JENABLE_MODE.CHAT, !this.isChatAclEnabled(context), users);
			result = status == 200 ? true: false;
	
			if (result) {
				
				// The local flags are still unchanged here, so this reads the same state the
				// request was based on and flips it to match what the server accepted. Nothing
				// changes locally unless the status was 200.
				if (!this.isChatAclEnabled(context)) {
					this.setChatEnabled();
				} else {
					this.setChatDisabled();
				}
			}
	
		} else {
			result = false;
		}
	
		return result;
	}

	/**
	 * call lock request on contact
	 * @param context
	 * @return
	 */
	public boolean callLockRequest(Context context) {
		boolean result;
		
		List<ZenteraUser> users = new ArrayList<ZenteraUser>();
		for (Info info : this.getInfos()) {
			if (info.isZentera()) {
				users.add(info.getJabberId());
			}
		}
		
		if (!users.isEmpty()) {
			
			final int status = WebAPI.jEnable(context, WebAPI.JENABLE_MODE.DIAL,
					!this.isCallAclEnabled(context), users);
			result = status == 200 ? true: false;
			
			if (result) {
	
				// As for chat, the flags are unchanged until now, so this flips the call state to
				// what was just sent.
				if (!this.isCallAclEnabled(context)) {
					this.setCallEnabled();
					
				} else {
					this.setCallDisabled();
					
				}
			}
			
		} else {
			result = false;
		}
		
		return result;
	}

	/**
	 * Verify if is on call and chat lock
	 * @return
	 */
	public boolean isOnShip() {

		boolean result = false;
		for (Info info : this.getInfos()) {
			if (info.isOnShip()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Verify if is online
	 * @return
	 */
	public boolean isOnline() {
		boolean result = false;
		for (Info info : this.getInfos()) {
			if (info.isOnline()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	@Override 
	public boolean equals(Object object){
		// Equality uses only the id, so any two unsaved contacts with id 0 are equal.
		return object instanceof Contact && ((Contact) object).getId() == this.getId();
	}
	

	/**
	 * return if this info can be invite
	 * @param context
	 * @return
	 */
	public boolean canInvite(Context context) {
		boolean result = false;
		
		for(Info info : getInfos()){
			if(info.canInvite(context)){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * update the current object info
	 * @param context
	 */
	public void updateInfos(Context context) {
		
		String selection = "Contact_ID" + " = ? ";

		String[] selectionArgs = { String.valueOf(this.getId()) };
		Cursor c = context.getContentResolver().query(
				ContactWithInfosActiveContract.CONTENT_URI, null, selection, selectionArgs,
				null);

		Contact[] contacts = Contact.createContactsWithInfosArray(c);
		// Only active infos are queried. When no row is found, the current infos are kept rather
		// than cleared.
		if(contacts != null && contacts.length > 0){
			this.mInfos.clear();
			this.mInfos.addAll(Arrays.asList(contacts[0].getInfos()));
		}
	}

	@Override
	public Uri getLocalContentUri() {
		return ContactContract.CONTENT_URI;
	}

	@Override
	public String getTableName() {
		return "Contact";
	}


}
