/*
 * Holds one contact detail (a phone number, email address or SIP address, chosen by its MIME type)
 * that belongs to a contact and may be linked to a ZenteraUser. The record is stored in the
 * InfoContract table, passed between components as a Parcelable, synced as JSON, and used to place
 * SIP calls or send SMS invites. mStatus is a bit field in which bit 1 means enabled and bit 2
 * means saved in the phone book. saveInDatabase inserts or updates the row; when an insert fails,
 * manageInfoConflict adopts a matching existing row and merges its status into this one.
 */
package zentera.application.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import zentera.application.BaseApplication;
import zentera.application.R;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.contacts.contract.InfoWithJabberIDContract;
import zentera.application.mood.MoodManager;
import zentera.application.network.Synchronizable;
import zentera.application.sip.SipManager;
import zentera.application.utilis.Utils;
import zentera.sip.api.ISipService;
import zentera.sip.api.SipProfile;

public class Info implements Parcelable, Synchronizable, PhoneBookSavable {

    private static final String TAG = "Info";

    /**
     * Local row id. Zero means the record is not stored yet, and saveInDatabase uses that to
     * choose between insert and update.
     */
    private long mId;
    private String mValue;
    private String mType;
    private String mAlias;
    private long mPhoneInfoId;
    private long mContactId;
    /**
     * A non-null value marks this detail as a Zentera user; every delegating method below returns
     * false or null, or does nothing, when it is null.
     */
    private ZenteraUser mJabberId;
    /**
     * When set, the contact's alias replaces mAlias in getAlias.
     */
    private Contact mContact;
    /**
     * Bit field: 1 means enabled and 2 means saved in the phone book; the other bits are kept as
     * they are by every operation shown.
     */
    private int mStatus;

    public Info(String value, String alias, String type, int contactId, int phoneInfo) {
        // The int ids widen to long, and status defaults to 1, the enabled bit.
        this(value, alias, type,   contactId,  phoneInfo, 1);
    }
     
    public Info(String value, String alias, String type, long contactId, long phoneInfo, int status) {
        mValue = value;
        mAlias = alias;
        mType = type;
        mContactId = contactId;
        mPhoneInfoId = phoneInfo;
        mStatus = status;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public String getAlias() {
    	// The linked contact's alias wins over the stored alias, so setAlias has no visible effect
    	// while a contact is attached.
    	if(mContact!=null) return mContact.getAlias();
    	else return mAlias;
    }

    public void setAlias(String alias) {
        this.mAlias = alias;
    }

    public int getmStatus() {
		return mStatus;
	}
    
    // clears the enabled (1) and saved-in-phone-book (2) flags
    public void setStatusDeleted() {
        // Example: status 7 (binary 111) becomes 4, because both low bits are cleared and any
        // higher bits stay.
        this.mStatus = this.mStatus & ~1 & ~2;
    }
    public long getContactId() {
        return mContactId;
    }

    public void setContactId(long contactId) {
        this.mContactId = contactId;
    }

    @Override
    public long getPhoneInfoId() {
        return mPhoneInfoId;
    }

    @Override
    public void setPhoneInfoId(long phoneInfoId) {
        this.mPhoneInfoId = phoneInfoId;
    }

    public ZenteraUser getJabberId() {
        return mJabberId;
    }

    public void setJabberId(ZenteraUser jabberId) {
        this.mJabberId = jabberId;
    }

    @Override
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setContact(Contact contact) {
        mContact = contact;
    }

    public Contact getContact() {
        return mContact;
    }

    public boolean isZentera() {
        // Zentera membership is decided only by whether a ZenteraUser is attached; the type and
        // value of this record do not matter.
        return mJabberId != null;
    }

    public boolean hasProfileImage(final Context context) {
        return mJabberId != null && mJabberId.hasProfileImage(context);
    }

    public boolean hasFullProfileImage(final Context context) {
        return mJabberId != null && mJabberId.hasFullProfileImage(context);
    }

    public Uri getProfileImageUri(final Context context) {
        return mJabberId != null ? mJabberId.getProfileImageUri(context) : null;
    }

    public Uri getFullProfileImageUri(final Context context) {
        return mJabberId != null ? mJabberId.getFullProfileImageUri(context) : null;
    }

    public boolean isCallAclEnabled(final Context context) {
        return mJabberId != null && mJabberId.isCallAclEnabled(context);
    }

    public boolean isAllAclEnabled(final Context context) {
        return mJabberId != null && mJabberId.isAllAclEnabled(context);
    }
    public boolean isChatAclEnabled(final Context context) {
        return mJabberId != null && mJabberId.isChatAclEnabled(context);
    }

    public void setCallEnabled() {
        if (mJabberId != null) mJabberId.setCallEnabled();
    }
    public void setCallDisabled() {
        if (mJabberId != null) mJabberId.setCallDisabled();
    }
    public void setChatEnabled() {
        if (mJabberId != null) mJabberId.setChatEnabled();
    }
    public void setChatDisabled() {
        if (mJabberId != null) mJabberId.setChatDisabled();
    }

    public String getType() {
        return mType;
    }

    public boolean isPhoneType() {
        // This and the other type checks call equals on mType, so mType must be non-null.
        return mType.equals(Phone.CONTENT_ITEM_TYPE);
    }

    public boolean isSipType() {
        // This is the same SIP type literal that getRoot, getValueKeyForSync and getMD5 compare
        // against.
        return mType.equals("vnd.android.cursor.item/sip_v2");
    }

    public String getDisplayInfo(Context context) {
        // Formats the stored E.164 value for display; when formatting yields null or an empty
        // string, the raw value is shown instead.
        String dispValue = Utils.E164ToPhone(context, getValue());
        if (StringUtils.isNullOrEmpty(dispValue)) {
            dispValue = getValue();
        }
        return dispValue;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    // Parcelable

    public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {

        @Override
        public Info createFromParcel(Parcel source) {
            return new Info(source);
        }

        @Override
        public Info[] newArray(int size) {
            return new Info[size];
        }
    };

    /**
     * Fields are read in the exact order writeToParcel writes them (id, value, alias, status,
     * type, contactId, phoneInfoId, jabber user, contact). Changing one side without the other
     * corrupts every field after the change.
     */
    public Info(Parcel parcel) {
        mId = parcel.readLong();
        mValue = parcel.readString();
        mAlias = parcel.readString();
        mStatus = parcel.readInt();
        mType = parcel.readString();
        mContactId = parcel.readLong();
        mPhoneInfoId = parcel.readLong();
        mJabberId = parcel.readParcelable(ZenteraUser.class.getClassLoader());
        mContact = parcel.readParcelable(Contact.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must stay in step with the Parcel constructor.
        dest.writeLong(mId);
        dest.writeString(mValue);
        dest.writeString(mAlias);
        dest.writeInt(mStatus);
        dest.writeString(mType);
        dest.writeLong(mContactId);
        dest.writeLong(mPhoneInfoId);
        dest.writeParcelable(mJabberId, flags);
        dest.writeParcelable(mContact, flags);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    // Database

    @Override
    public ContentValues createContentValues() {
        ContentValues cv = new ContentValues();
        // _ID is left out while the id is 0, so on insert the provider assigns the key.
        if (mId != 0) {
            cv.put("_ID", mId);
        }
        cv.put("value", mValue);
        cv.put("alias", mAlias);
        cv.put("status", mStatus);
        cv.put("type", mType);
        cv.put("contactId", mContactId);
        cv.put("idPhoneInfo", mPhoneInfoId);
       
        // Without a jabber user the jabberid key is left out entirely, so an update leaves that
        // column's stored value unchanged.
        if (mJabberId != null) {
            cv.put("jabberid", mJabberId.getJidName());
        }
        return cv;
    }

    @Override
    public Info saveInDatabase(Context context) throws IllegalStateException, NullPointerException, Exception {
        // The linked user is saved first, before this row, which stores only its jid name.
        if (mJabberId != null) {
            mJabberId.saveInDatabase(context);
        }
        Uri result = null;
        if (mId != 0) {
            // Records that already have an id are updated in place, and lastModified is not
            // touched on this path.
            updateInDatabase(context);
        } else {
        	try{
	            ContentValues cv = createContentValues();
	            // The timestamp is stamped only on insert.
	            cv.put("lastModified", System.currentTimeMillis());
	            result = context.getContentResolver().insert(InfoContract.CONTENT_URI, cv);
        	}catch(Exception e){
        		//data exist
        	}
            if (result == null) {
                manageInfoConflict(context);
            } else {
                // The new row id is taken from the last path segment of the URI the provider
                // returns, which must therefore be numeric.
                mId = Integer.valueOf(result.getLastPathSegment());
            }
        }
        return this;
    }

    private void manageInfoConflict(Context context) throws IllegalStateException {
        // First looks for a row with the same value whose enabled bit is clear, so a previously
        // removed entry is reused. If there is none, it falls back to a row with the same value on
        // the same contact; if neither exists it throws.
        String selection = "Info_VALUE = ? "
                + " AND (Info_STATUS & ?) = 0";
        String[] selectionArgs = new String[] {getValue(), String.valueOf(1)};
        Cursor infoCursor = context.getContentResolver().query(
                InfoWithJabberIDContract.CONTENT_URI, null, selection, selectionArgs, null);
        Info[] infoList = createInfoWithJabberId(infoCursor);
        if (infoList.length == 0) {
            selection = "Info_VALUE = ? "
                    + " AND Info_CONTACTID = ? ";
            selectionArgs = new String[] {getValue(), String.valueOf(getContactId())};
            infoCursor = context.getContentResolver().query(
                    InfoWithJabberIDContract.CONTENT_URI, null, selection, selectionArgs, null);
            infoList = createInfoWithJabberId(infoCursor);
            if (infoList.length == 0) {
                throw new IllegalStateException("saveInDatabase uri returned null");
            }
        }
        // The first match's id and jabber user replace this record's own, and the merged record is
        // then written over that row.
        mId = infoList[0].mId;
        mJabberId = infoList[0].getJabberId();
        // Statuses are OR-ed. Example: this record's 1 merged with the stored 2 gives 3, so the
        // stored phone-book bit survives.
        mStatus = mStatus | infoList[0].getmStatus();
        updateInDatabase(context);
    }

    private int updateInDatabase(Context context) {
        String where = "_ID = ?";
        String[] args =new String[] {String.valueOf(mId)};
        // Returns the number of rows the provider reports as updated, keyed only by mId.
        return context.getContentResolver().update(InfoContract.CONTENT_URI, createContentValues(), where, args);
    }

    public Info deleteFromDatabase(Context context) {
        // Soft delete: it clears bits 1 and 2 only in the row written out, while this object's
        // mStatus keeps its old value. Example: a status of 3 is stored as 0.
        ContentValues cv = createContentValues();
        int status = cv.getAsInteger("status");
        status = status & ~1 & ~2;
        cv.put("status", status);
        String where = "_ID = ?";
        String[] args =new String[] {String.valueOf(mId)};
        context.getContentResolver().update(InfoContract.CONTENT_URI, cv, where, args);
        return this;
    }

    public String getZenteraStatus() {
        return mJabberId != null ? mJabberId.getStatus() : null;
    }

    public MoodManager.Moods getMood(){
        return mJabberId != null ? mJabberId.getMood() : null;
    }
    
    public boolean makeCallOut(Context ctx, ISipService service) {
    	// A wrong type throws before the try block. Every later failure, such as a missing account
    	// (whose null profile makes reading its id throw) or an empty number, is caught and
    	// reported as false.
    	if (!isPhoneType()) {
            throw new IllegalStateException("Illegal info type for zenteraOut call");
        }
    	try {
    		// Reads the id of the configured outbound SIP account, passing -1 as the default.
    		Long toctocoutAccountId = ZenteraConfigurationManager.getPreferenceLongValue(ctx, "sip-out-account", -1l);
    		SipProfile tocProfile = SipManager.getInstance().getAccount(ctx, toctocoutAccountId);
    	    Long tocId = tocProfile.id;
    		service.makeCallWithOptions(prepareNumberForCall(), tocId.intValue(), null);
    	} catch (Exception e) {
            return false;
        }
    	return true;
    }
    
    private String prepareNumberForCall() {
    	// Strips one leading plus sign and prefixes a hash. Example: "+12345" becomes "#12345",
    	// and "12345" also becomes "#12345".
    	String toReturn = mValue;
        if (StringUtils.isNullOrEmpty(toReturn)) {
            throw new IllegalStateException("Invalid phone number " + toReturn);
        }
        
        if(toReturn.startsWith("+")) toReturn = toReturn.substring(1);
		return "#"+toReturn;
	}
    
    public boolean makeCallToSip(Context ctx, ISipService service) {
        // Unlike makeCallOut, this dials the stored value unchanged, on the hosting account.
        if (!isSipType()) {
            throw new IllegalStateException("Illegal info type for sip call");
        }
        try {
        	Long hostingAccountId = ZenteraConfigurationManager.getPreferenceLongValue(ctx, "sip-hosting-account", -1l);
    		SipProfile hostingProfile = SipManager.getInstance().getAccount(ctx, hostingAccountId);
        	
        	Long hostingId = hostingProfile.id;
            service.makeCallWithOptions(getValue(), hostingId.intValue(),null);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Builds Info objects, with their users, from a cursor over the joined Info and ZenteraUser
     * view. A null cursor gives an empty array, and a non-null cursor is always closed here, so
     * callers must not reuse it.
     */
    public static Info[] createInfoWithJabberId(Cursor c) {
        List<Info> ret = new ArrayList<Info>();
        if (c != null) {
            int infoIdIndex = c.getColumnIndex("Info_ID");
            int infoValueIndex = c.getColumnIndex("Info_VALUE");
            int infoStatusIndex = c.getColumnIndex("Info_STATUS");
            int infoTypeIndex = c.getColumnIndex("Info_TYPE");
            int infoContactIDIndex = c.getColumnIndex("Info_CONTACTID");
            int infoIdDeviceIdIndex = c.getColumnIndex("Info_IDPPHONEINPHO");
            int infoAliasIndex = c.getColumnIndex("Info_ALIAS");
            int zenteraUserIdIndex = c.getColumnIndex("ZenteraUser_ID");
            int zenteraUserJidIndex = c.getColumnIndex("ZenteraUser_JID");
            int zenteraUserDomainIndex = c.getColumnIndex("ZenteraUser_DOMAIN");
            int zenteraUserStatusIndex = c.getColumnIndex("ZenteraUser_STATUS");
            int zenteraUserMoodIndex = c.getColumnIndex("ZenteraUser_MOOD");
            int zenteraUserProfileMd5Index = c.getColumnIndex("ZenteraUser_PROFILEMD5");
            int zenteraUserACLIndex = c.getColumnIndex("ZenteraUser_ACL");
            int zenteraUserNicknameIndex = c.getColumnIndex("ZenteraUser_NICKNAME");
            int zenteraUserValueIndex = c.getColumnIndex("ZenteraUser_VALUE");
            int zenteraUserTTLIndex = c.getColumnIndex("ZenteraUser_TTL");

            ZenteraUser currentZentera = null;
            while (c.moveToNext()) {
                // Info
                long infoId = c.getLong(infoIdIndex);
                String infoValue = c.getString(infoValueIndex);
                int infoStatus = c.getInt(infoStatusIndex);
                String infoType = c.getString(infoTypeIndex);
                long infoContactId = c.getLong(infoContactIDIndex);
                long infoIdDevice = c.getLong(infoIdDeviceIdIndex);
                String infoAlias = c.getString(infoAliasIndex);
                Info info = new Info(infoValue, infoAlias, infoType, infoContactId, infoIdDevice, infoStatus);
                info.setId(infoId);
                String zenteraUserJid = c.getString(zenteraUserJidIndex);
                // Zentera user
                if (zenteraUserJid != null) {
                    int zenteraUserId = c.getInt(zenteraUserIdIndex);
                    // Consecutive rows with the same user id share one ZenteraUser object. Rows of
                    // the same user that are not adjacent get separate objects.
                    if (currentZentera == null || currentZentera.getId() != zenteraUserId) {
                        String zenteraUserDomain = c.getString(zenteraUserDomainIndex);
                        String zenteraUserStatus = c.getString(zenteraUserStatusIndex);
                        String zenteraUserMood = c.getString(zenteraUserMoodIndex);
                        String zenteraUserProfileMD5 = c.getString(zenteraUserProfileMd5Index);
                        int zenteraUserAcl = c.getInt(zenteraUserACLIndex);
                        String zenteraUserNickname = c.getString(zenteraUserNicknameIndex);
                        String zenteraUserValue = c.getString(zenteraUserValueIndex);
                        long ttl = c.getLong(zenteraUserTTLIndex);
                        currentZentera = new ZenteraUser(zenteraUserJid, zenteraUserDomain, zenteraUserStatus,
                                zenteraUserMood, zenteraUserProfileMD5, zenteraUserAcl, zenteraUserNickname, zenteraUserValue, ttl);
                        currentZentera.setId(zenteraUserId);
                    }
                    info.setJabberId(currentZentera);
                }
                ret.add(info);
            }
            c.close();
        }
        return ret.toArray(new Info[ret.size()]);
    }

    /**
     * Reads rows from the plain Info table, so no ZenteraUser is attached. Ids and contact ids are
     * read with getInt and then widened. The cursor is closed once all rows are read.
     */
    public static Info[] createInfos(Cursor c) {
        List<Info> ret = new ArrayList<Info>();
        if (c != null) {
            int idIndex = c.getColumnIndex("_ID");
            int valueIndex = c.getColumnIndex("value");
            int aliasIndex = c.getColumnIndex("alias");
            int statusIndex = c.getColumnIndex("status");
            int typeIndex = c.getColumnIndex("type");
            int contactIdIndex = c.getColumnIndex("contactId");
            int deviceIdIndex = c.getColumnIndex("idPhoneInfo");
            while (c.moveToNext()) {
                int id = c.getInt(idIndex);
                String value = c.getString(valueIndex);
                String alias = c.getString(aliasIndex);
                int status = c.getInt(statusIndex);
                String type = c.getString(typeIndex);
                int contactId = c.getInt(contactIdIndex);
                int deviceId = c.getInt(deviceIdIndex);
                Info curr = new Info(value, alias, type, contactId, deviceId, status);
                curr.mId = id;
                ret.add(curr);
            }
            c.close();
        }
        return ret.toArray(new Info[ret.size()]);
    }
    
//////////////////////////////////
// Sync
	@Override
	public Uri getContentUri() {
		// The sync target is the platform's contacts data table.
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	public String getField() {
		// Names the SYNC2 column of that data table.
		return ContactsContract.Data.SYNC2;
	}

	@Override
	public void setSavedInPhoneBook() {
		// Sets only the phone-book bit. Example: status 1 becomes 3, and removeSavedInPhoneBook
		// turns 3 back into 1.
		this.mStatus = this.mStatus | 2;
	}

	@Override
	public void removeSavedInPhoneBook() {
		this.mStatus = this.mStatus & (~2);
	}
	
	@Override
	public JSONObject generateJSON() throws Exception{
		// Builds the sync payload. The key for the value depends on the type, and an unsupported
		// type makes getValueKeyForSync throw out of this method. Jabber fields are added only
		// when a user is attached.
		JSONObject info = new JSONObject();
		info.put("ID", mId);
		info.put("rubricaID", mContactId);
		info.put("alias", mAlias);
		
		if (mJabberId != null) {
			info.put("jid", mJabberId.getJidName());
			info.put("location", mJabberId.getDomain());
			
			info.put("profileMD5Image",
					StringUtils.isNullOrEmpty(mJabberId.getProfileImageMd5()) ? "" : mJabberId.getProfileImageMd5());
			info.put("status", mJabberId.getStatus());
			info.put("mood", mJabberId.getMoodKey());
			info.put("nickname", mJabberId.getNickname());
			// The ACL flags are sent as "1" or "0" strings, checked against the application
			// context.
			info.put("acl_chat_enable", mJabberId.isChatAclEnabled(BaseApplication.application)?"1":"0");
			info.put("acl_call_enable", mJabberId.isCallAclEnabled(BaseApplication.application)?"1":"0");
		}
		info.put("stato", mStatus);
		info.put(getValueKeyForSync(), mValue);
		try {
			// getMD5 throws for phone numbers, so phone entries are sent without an md5 key
			// instead of failing.
			info.put("md5", getMD5());
		} catch (Exception e) {
			//NO MD5
		}

		return info;
	}
	
	@Override
	public String getRoot() throws Exception{
		String toReturn= "";
		if(mType.equals("vnd.android.cursor.item/sip_v2")){
			toReturn= "rubrica_SIP";
		}else if(mType.equals(Email.CONTENT_ITEM_TYPE)){
			toReturn = "rubrica_MAIL";
		}else if(mType.equals(Phone.CONTENT_ITEM_TYPE)){
			toReturn= "rubrica_TEL";
		}else{
			throw new IllegalStateException("TYPE "+ mType +" is not an allowed type for sync");
		}
		return toReturn;
	}
	
	private String getValueKeyForSync() throws IllegalStateException{
		String toReturn= "";
		if(mType.equals("vnd.android.cursor.item/sip_v2")){
			toReturn= "uri";
		}else if(mType.equals(Email.CONTENT_ITEM_TYPE)){
			toReturn = "mail";
		}else if(mType.equals(Phone.CONTENT_ITEM_TYPE)){
			toReturn= "telefono";
		}else{
			throw new IllegalStateException("TYPE "+ mType +" is not an allowed type for sync");
		}
		return toReturn;
	}

	private String getMD5() throws IllegalStateException{
		// Hashes a type prefix joined to the value. Example: an email address is hashed as "MAIL"
		// followed by the address. Phone numbers have no hash and throw.
		String toReturn= "";
		if(mType.equals("vnd.android.cursor.item/sip_v2")){
			toReturn= "SIP";
		}else if(mType.equals(Email.CONTENT_ITEM_TYPE)){
			toReturn = "MAIL";
		}else{
			throw new IllegalStateException("NOT MD5 for info "+ mType);
		}
		return Utils.generateMD5(toReturn+mValue);
	}
	
    public boolean isOnShip() {
        return mJabberId != null && mJabberId.isOnShip();
    }
    
    public boolean isOnline(){
    	return mJabberId != null && mJabberId.isOnline();
    }

    public boolean isMobile(final Context context) {
        // Non-phone types are never mobile, so Utils.isMobile is only called for phone numbers.
        return !isPhoneType() ? false : Utils.isMobile(context, getValue());
    }

    public boolean canInvite(final Context context) {
        // Only phone numbers that are mobile and not already linked to a Zentera user qualify for
        // an invite.
        return !isZentera() && isPhoneType() && isMobile(context);
    }

    public String getInviteMessage(final Context context) {
        return context.getString(R.string.sms, getDisplayInfo(context));
    }

    public void sendInvite(final Context context) {
        // Does nothing for non-phone types. The SMS body is R.string.invite_message, not the text
        // built by getInviteMessage.
        if (isPhoneType()) {
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.putExtra("address", getValue());
			smsIntent.putExtra("sms_body", context.getString(R.string.invite_message));
			context.startActivity(smsIntent);
        }
    }

	//FOR INTERFACE
	@Override
	public Uri getLocalContentUri() {
		// The local provider table, as opposed to getContentUri, which names the phone-book data
		// table.
		return InfoContract.CONTENT_URI;
	}

	@Override
	public String getLocalKetField() {
		// Names the local key column, which matches the _ID used in the update and delete
		// selections.
		return "_ID";
	}

	@Override
	public String getTableName() {
		return "Info";
	}
}
