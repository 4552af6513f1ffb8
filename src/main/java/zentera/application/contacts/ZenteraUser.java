/*
 * Models one chat participant as a Chattable and mirrors one row of ZenteraUserContract,
 * converting it to and from Parcels, Cursors and ContentValues. Instances come from the parcel
 * constructor, the field constructors or the two static cursor readers; the joined reader also
 * attaches contacts and infos, grouped by jid. saveInDatabase then inserts or updates according to
 * mId. Several getters (getDomain, the ACL checks, getTTL) re-query the provider by jid instead of
 * reading the fields, so in-memory flag changes only count there once saved. Static synchronized
 * lists and concurrent maps, shared by all instances and keyed by jid, track who is online or
 * composing, unsent drafts and the last recorded audio.
 */
package zentera.application.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.BaseApplication;
import zentera.application.R;
import zentera.application.chat.extensions.ChatStateExtension;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.ContextualizableJid;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.task.AllThumbsDownloader;
import zentera.application.contacts.task.FullImageDownloadHandler;
import zentera.application.contacts.task.ZenteraUserFullImageDownloaderTask;
import zentera.application.mood.MoodManager;
import zentera.application.network.WebAPI;
import zentera.application.sip.SipManager;
import zentera.application.ui.chat.RecordButtonTouchListener;
import zentera.application.utilis.DateUtilities;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;
import zentera.sip.api.ISipService;
import zentera.sip.api.SipProfile;

/**
 * A chat participant backed by one row of ZenteraUserContract. The static members hold process-wide
 * state keyed by jid: who is online or typing, unsent draft text and the last recorded audio.
 */
public class ZenteraUser implements Chattable, ContextualizableJid {
    private static final String TAG = "ZenteraUser";
    /**
     * Jids currently composing; a plain ArrayList, so it is only touched inside the static
     * synchronized methods that share the class lock.
     */
    private static List<String> composingList = new ArrayList<String>();
    /**
     * Jids currently online; clearOnlineList and removeOnline also discard the matching drafts in
     * composedMessagesMap.
     */
    private static List<String> onLineList = new ArrayList<String>();
    /**
     * Unsent draft text per jid, kept across instances of the same user and dropped when that jid
     * goes offline or the online list is cleared.
     */
    private static Map<String, String> composedMessagesMap = new ConcurrentHashMap<String, String>();
    /**
     * Last recorded audio per jid; getLastRecodedAudioProperties removes the entry, so each value
     * can be read once.
     */
    private static Map<String, RecordButtonTouchListener.AudioFileProperties> lastAudioProperties = new ConcurrentHashMap<String, RecordButtonTouchListener.AudioFileProperties>();
    /**
     * Provider row id; 0 means not stored yet, which makes saveInDatabase insert instead of update
     * and keeps _ID out of the ContentValues.
     */
    private int mId;
    private String mJid;
    /**
     * Kept normalized: the chat host name is stored as its base domain, and getChatDomain maps it
     * back when addressing XMPP packets.
     */
    private String mDomain;
    private String mStatus;
    private String mMood;
    private String mProfileImageMd5;
    /**
     * Bit set holding the contract's call and chat flags plus bit 4, which marks the profile image
     * as in sync.
     */
    private int mAcl;
    private String mNickname;
    private String mValue;
    /**
     * Persisted with the row; getTTL reads the stored column rather than this field.
     */
    private long ttl;

    /**
     * Cached on first use by getBackgroundDrawable and never rebuilt for this instance.
     */
    private Drawable backgroundColorDrawable;
    /**
     * Cached on first use by getInitilas, so later alias changes on this instance are not
     * reflected.
     */
    private String initials;
    private int myColor = 0;

    /**
     * Address-book entries linked to this user; addInfo keeps at most one per Info id, and the
     * first entry supplies the alias.
     */
    private List<Info> associatedInfo = new ArrayList<Info>();

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public ZenteraUser[] newArray(int size) {
            return new ZenteraUser[size];
        }

        @Override
        public ZenteraUser createFromParcel(Parcel source) {
            return new ZenteraUser(source);
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
     * requires changing both methods together.
     */
    public ZenteraUser(Parcel source) {
        this.mId = source.readInt();
        this.mJid = source.readString();
        this.mDomain = source.readString();
        this.mStatus = source.readString();
        this.mMood = source.readString();
        this.mProfileImageMd5 = source.readString();
        this.mAcl = source.readInt();
        this.mNickname = source.readString();
        this.mValue = source.readString();
        // Info's class loader is required to unmarshal the Info elements of the parcelled array.
        Parcelable[] parcInfoArray = source.readParcelableArray(Info.class.getClassLoader());
        for (Parcelable p : parcInfoArray) {
            associatedInfo.add((Info) p);
        }
        this.ttl = source.readLong();
    }

    /**
     * Leaves mId at 0; the cursor readers assign it directly after construction.
     */
    public ZenteraUser(String mJid, String mDomain, String mStatus, String mMood, String mProfileImageMd5, int mAcl,
                      String mNickname, String mValue, long ttl) {
        this.mJid = mJid;
        // the chat host is stored under its base domain
        this.mDomain = (mDomain != null && "chat.messenger.example".equalsIgnoreCase(mDomain)) ? "messenger.example" : mDomain;
        this.mStatus = mStatus;
        this.mMood = mMood;
        this.mProfileImageMd5 = mProfileImageMd5;
        this.mAcl = mAcl;
        this.mNickname = mNickname;
        this.mValue = mValue;
        this.ttl = ttl;


    }

    /**
     * Ignores a jid already in the list, so one removeComposing call always clears it.
     */
    public static synchronized void addComposing(String jid) {
        if (!composingList.contains(jid))
            composingList.add(jid);
    }

    public static synchronized void removeComposing(String jid) {
        composingList.remove(jid);
    }

    public static synchronized void addOnline(String jid) {
        if (!onLineList.contains(jid))
            onLineList.add(jid);
    }

    /**
     * Also wipes every saved draft, matching the per-jid cleanup in removeOnline.
     */
    public static synchronized void clearOnlineList() {
        onLineList.clear();
        composedMessagesMap.clear();
    }

    public static synchronized void removeOnline(String jid) {
        onLineList.remove(jid);
        composedMessagesMap.remove(jid);
    }

    /**
     * Leaves status, mood, image hash, nickname and value null, ttl at 0 and the ACL at a fixed
     * default.
     */
    public ZenteraUser(String mJid, String mDomain) {
        this(mJid, mDomain, null, null, null, 3, null, null, 0);
    }

    @Override
    public String getJidName() {
        return mJid;
    }

    public void setName(String mJid) {
        this.mJid = mJid;
    }

    /**
     * Looks up the stored domain by jid and overwrites mDomain with the first row's value; with no
     * row or a null cursor the field is returned unchanged. The stored value does not pass through
     * the normalization in setDomain.
     */
    @Override
    public String getDomain() {
        String[] projection = new String[]{"domain"};
        String selection = "jid = ? ";
        String[] selectionArgs = new String[]{getJidName()};

        Cursor c = BaseApplication.application.getContentResolver().query(
                ZenteraUserContract.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );
        if (c != null) {
            if (c.moveToNext()) {
                mDomain = c.getString(c.getColumnIndex("domain"));
            }
            c.close();
        }
        return mDomain;
    }

    @Override
    public String getChatDomain() {
        // Inverse of the constructor's normalization: the base domain becomes the chat host name
        // for XMPP addressing. mDomain must be non-null here.
        return mDomain.equalsIgnoreCase("messenger.example") ?
                "chat.messenger.example" : mDomain;
    }

    public void setDomain(String mDomain) {
        this.mDomain = (mDomain != null && "chat.messenger.example".equalsIgnoreCase(mDomain)) ?
                "messenger.example" : mDomain;

    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    @Override
    public MoodManager.Moods getMood() {
        return MoodManager.findMood(mMood);
    }

    public String getMoodKey() {
        // A null or empty mood maps to the NONE key, so callers always get a usable key.
        return StringUtils.isNullOrEmpty(mMood) ?
                MoodManager.Moods.NONE.key : mMood;
    }

    public void setMood(String mMood) {
        this.mMood = mMood;
    }

    public String getProfileImageMd5() {
        return mProfileImageMd5;
    }

    public void setProfileImageMd5(String mProfileImageMd5) {
        this.mProfileImageMd5 = mProfileImageMd5;
    }

    public int getAcl() {
        return mAcl;
    }

    public void setAcl(int mAcl) {
        this.mAcl = mAcl;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String mValue) {
        this.mValue = mValue;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    /**
     * The call and chat setters change only the in-memory bit; the is…AclEnabled checks read the
     * database, so the change counts there only after saveInDatabase.
     */
    public void setCallEnabled() {
        mAcl |= ZenteraUserContract.ACL_ENABLE_CALL;
    }

    public void setCallDisabled() {
        mAcl &= ~ZenteraUserContract.ACL_ENABLE_CALL;
    }

    public void setChatEnabled() {
        mAcl |= ZenteraUserContract.ACL_ENABLE_CHAT;
    }

    public void setChatDisabled() {
        mAcl &= ~ZenteraUserContract.ACL_ENABLE_CHAT;
    }

    /**
     * Bit 4 of mAcl is the image-sync flag, cleared by setImageOutOfSync and tested by
     * isImageUpdated, and persisted along with the ACL column.
     */
    public void setImageUpdated() {
        mAcl |= 4;
    }

    @Override
    public void setImageOutOfSync() {
        mAcl &= ~4;
    }

    public boolean isImageUpdated() {
        return (mAcl & 4) != 0;
    }

    /**
     * Removes every entry with the same id before appending, so a replaced Info moves to the end
     * of the list and the alias returned by getAlias can change.
     */
    public void addInfo(Info info) {

        Iterator<Info> iterator = associatedInfo.iterator();
        while (iterator.hasNext()) {
            Info oldInfo = iterator.next();
            if (oldInfo.getId() == info.getId()) {
                iterator.remove();
            }
        }

        associatedInfo.add(info);
    }

    public Info[] getInfos() {


        return associatedInfo.toArray(new Info[associatedInfo.size()]);
    }

    /**
     * The first linked Info's alias wins; with no linked Info the display value is derived from
     * the jid and phone value.
     */
    @Override
    public String getAlias(Context context) {
        if (associatedInfo.isEmpty()) {
            return getDisplayValue(context);
        } else {
            return associatedInfo.get(0).getAlias();
        }


    }

    /**
     * Returns the localized "you" string for the local user; otherwise the phone-formatted value,
     * then the raw value, then "", so the result is never null.
     */
    private String getDisplayValue(Context context) {
        String dispValue;

        if (Utils.isMySelf(getJidName())) {
            dispValue = context.getString(R.string.you);
        } else {

            dispValue = Utils.E164ToPhone(context, getValue());
            if (StringUtils.isNullOrEmpty(dispValue)) {
                dispValue = getValue();
            }

            if (dispValue == null) {
                dispValue = "";
            }
        }
        return dispValue;
    }

    @Override
    public String getInitilas(Context context) {
        if (initials == null) {
            // Built from the alias once and reused on later calls.
            initials = Utils.getAliasPreview(context, getAlias(context));
        }

        return initials;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mJid);
        dest.writeString(this.mDomain);
        dest.writeString(this.mStatus);
        dest.writeString(this.mMood);
        dest.writeString(this.mProfileImageMd5);
        dest.writeInt(this.mAcl);
        dest.writeString(this.mNickname);
        dest.writeString(this.mValue);
        // Written as an array so the parcel constructor can read it back with readParcelableArray.
        dest.writeParcelableArray(associatedInfo.toArray(new Info[associatedInfo.size()]), flags);
        // Must stay last to match the read order in the parcel constructor.
        dest.writeLong(ttl);
    }

    @Override
    public int getMyColor(Context context) {
        // A value of 0 counts as unset and falls through to the alias-based computation.
        if (myColor != 0) {
            return myColor;
        }
        try {
            // The alias hash picks the color resource, so equal aliases get equal colors. Any
            // exception, for example from a null alias, falls back to the color at index 0.
            return context.getResources()
                    .getColor(Utils.getGroupMembersColor(getAlias(context).hashCode()));
        } catch (Exception e) {
            return context.getResources()
                    .getColor(Utils.getGroupMembersColor(0));
        }
    }

    @Override
    public Drawable getBackgroundDrawable(Context context) {
        if (backgroundColorDrawable != null) {
            return backgroundColorDrawable;
        }
        // The index is the sum of the initials' char codes; for "AB" that is 65 + 66 = 131, which
        // is handed to Utils.getBackgroundColor.
        String aliasPreview = getInitilas(context);
        int index = 0;
        for (int i = 0; aliasPreview != null && i < aliasPreview.length(); i++) {
            index += (int) aliasPreview.charAt(i);
        }
        backgroundColorDrawable = new ColorDrawable(context.getResources()
                .getColor(Utils.getBackgroundColor(index)));

        return backgroundColorDrawable;
    }

    /**
     * Builds the row for insert and update. _ID is added only for stored users, so the provider
     * assigns one on insert. Empty optional strings are left out, so an update keeps whatever the
     * row already holds.
     */
    private ContentValues createContentValues() {

        ContentValues cv = new ContentValues();
        if (mId != 0) {
            cv.put("_ID", mId);
        }
        cv.put("jid", mJid);
        cv.put("domain", mDomain);

        if (!StringUtils.isNullOrEmpty(mStatus)) {
            cv.put("status", mStatus);
        }

        if (!StringUtils.isNullOrEmpty(mMood)) {
            cv.put("mood", mMood);
        }

        if (!StringUtils.isNullOrEmpty(mProfileImageMd5)) {
            cv.put("profileImageMd5", mProfileImageMd5);
        } else {
            // Unlike the other optional columns, the image hash is written as NULL when empty, so
            // clearing it locally also clears it in the row.
            cv.putNull("profileImageMd5");
        }

        cv.put("acl", mAcl);

        if (!StringUtils.isNullOrEmpty(mNickname)) {
            cv.put("nickname", mNickname);
        }

        if (!StringUtils.isNullOrEmpty(mValue)) {
            cv.put("value", mValue);
        }

        cv.put("ttl", ttl);

        return cv;
    }

    /**
     * A stored user is updated by _ID, and the updated-row count is discarded. A new user is
     * inserted and its id is parsed from the last path segment of the returned URI. A null URI
     * throws IllegalStateException; a non-numeric segment throws NumberFormatException from
     * Integer.valueOf.
     */
    @Override
    public Chattable saveInDatabase(Context context) throws IllegalStateException, NullPointerException, Exception {

        if (mId != 0) {
            updateInDatabase(context);
        } else {

            Uri resultUri = context.getContentResolver().insert(
                    ZenteraUserContract.CONTENT_URI,
                    createContentValues()
            );
            if (resultUri == null)
                throw new IllegalStateException("saveInDatabase uri returned null");
            mId = Integer.valueOf(resultUri.getLastPathSegment());
        }

        return this;
    }

    /**
     * Matches on _ID only and returns the number of rows changed.
     */
    private int updateInDatabase(Context context) {
        String sWhere = "_ID = ?";
        String[] sWhereArgs = new String[]{String.valueOf(mId)};

        int rowsUpdated = context.getContentResolver().update(
                ZenteraUserContract.CONTENT_URI,
                createContentValues(),
                sWhere,
                sWhereArgs);

        return rowsUpdated;
    }

    /**
     * Deletes by _ID but leaves mId set, so a later saveInDatabase on the same object takes the
     * update path.
     */
    public ZenteraUser deleteFromDatabase(Context context) {
        String sWhere = "_ID = ?";
        String[] sWhereArgs = new String[]{String.valueOf(mId)};

        context.getContentResolver()
                .delete(ZenteraUserContract.CONTENT_URI, sWhere, sWhereArgs);

        return this;
    }

    public boolean makeCallWithJid(Context context, ISipService service) {

        try {
            // The SIP account id is read from one of two preferences, chosen by isOnShip, with -1
            // as the default.
            SipProfile profile = SipManager.getInstance().getAccount(
                    context,
                    ZenteraConfigurationManager.getPreferenceLongValue(context, isOnShip() ?
                            "sip-free-ship-account" : "sip-free-account", -1L));
            // The call target is jid@domain with an optional :port; for jid 123, domain d and port
            // 5060 it becomes 123@d:5060. getDomain queries the provider here, and isOnShip
            // queries it once more above.
            String put = getJidName() + "@" + getDomain();

            String port = ZenteraConfigurationManager.getSipPort(context);
            if (!StringUtils.isNullOrEmpty(port)) {
                put += ":" + port;
            }
            int pjsipAccountID = profile.id.intValue();

            service.makeCallWithOptions(put, pjsipAccountID, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return false;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads a joined cursor that can hold several rows per user, one for each linked contact/info
     * pair. Users are grouped by jid and returned in order of first appearance. Contacts and infos
     * are deduplicated by id across the whole cursor, so an Info that appears several times is one
     * shared object. The cursor is closed before returning.
     */
    public static ZenteraUser[] createZenteraUserWithAssociatedInfosAndContacts(
            Cursor c) {
        List<ZenteraUser> zenteraUsers = new ArrayList<ZenteraUser>();
        if (c != null) {

            int idIndex = c
                    .getColumnIndex("zenteraUser_with_info_ID");
            int jidIndex = c
                    .getColumnIndex("zenteraUser_with_info_JID");
            int domainIndex = c
                    .getColumnIndex("zenteraUser_with_info_DOMAIN");
            int statusIndex = c
                    .getColumnIndex("zenteraUser_with_info_STATUS");
            int moodIndex = c
                    .getColumnIndex("zenteraUser_with_info_MOOD");
            int profileMd5Index = c
                    .getColumnIndex("zenteraUser_with_info_PROFILE_IMAGE_MD5");
            int aclIndex = c
                    .getColumnIndex("zenteraUser_with_info_ACL");
            int nicknameIndex = c
                    .getColumnIndex("zenteraUser_with_info_NICKNAME");
            int valueIndex = c
                    .getColumnIndex("zenteraUser_with_info_VALUE");
            int zenteraUserTTLIndex = c
                    .getColumnIndex("zenteraUser_with_info_TTL");

            int contactIdIndex = c
                    .getColumnIndex("Contact_ID");
            int contactAliasIndex = c
                    .getColumnIndex("Contact_ALIAS");
            int contactIdRubricaDeviceIndex = c
                    .getColumnIndex("Contact_IDRUBRICADEVICE");
            int contactStatusIndex = c
                    .getColumnIndex("Contact_STATUS");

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

            Map<String, ZenteraUser> zenteraUsersMap = new HashMap<String, ZenteraUser>();
            Map<Long, Info> infosMap = new HashMap<Long, Info>();
            Map<Long, Contact> contactMap = new HashMap<Long, Contact>();

            while (c.moveToNext()) {

                String jid = c.getString(jidIndex);
                ZenteraUser zenteraUser;
                // Only the first row for a jid builds the user; later rows for that jid only add
                // contact and info data.
                if (zenteraUsersMap.containsKey(jid)) {
                    zenteraUser = zenteraUsersMap.get(jid);
                } else {
                    int id = c.getInt(idIndex);
                    String domain = c.getString(domainIndex);
                    String status = c.getString(statusIndex);

                    String mood = c.getString(moodIndex);
                    String profileMd5 = c.getString(profileMd5Index);
                    int acl = c.getInt(aclIndex);
                    String nickname = c.getString(nicknameIndex);
                    String value = c.getString(valueIndex);
                    long ttl = c.getLong(zenteraUserTTLIndex);
                    zenteraUser = new ZenteraUser(jid, domain, status, mood, profileMd5,
                            acl, nickname, value, ttl);
                    zenteraUser.mId = id;
                    zenteraUsersMap.put(jid, zenteraUser);
                    zenteraUsers.add(zenteraUser);
                }

                String contactAlias = c.getString(contactAliasIndex);
                // A null contact alias means the row has no joined contact, so it adds nothing
                // beyond the user itself.
                if (contactAlias != null) {

                    long contactId = c.getLong(contactIdIndex);

                    Contact contact;
                    if (contactMap.containsKey(contactId)) {

                        contact = contactMap.get(contactId);

                    } else {
                        long contactIdRubricaDevice = c
                                .getLong(contactIdRubricaDeviceIndex);
                        int contactStatus = c.getInt(contactStatusIndex);

                        contact = new Contact(contactAlias, contactIdRubricaDevice,
                                contactStatus);
                        contact.setId(contactId);
                        contactMap.put(contactId, contact);

                    }

                    long infoId = c.getLong(infoIdIndex);

                    Info info;

                    if (infosMap.containsKey(infoId)) {
                        info = infosMap.get(infoId);
                    } else {
                        String infoValue = c.getString(infoValueIndex);
                        int infoStatus = c.getInt(infoStatusIndex);
                        String infoType = c.getString(infoTypeIndex);
                        long infoContactId = c.getLong(infoContactIDIndex);
                        long infoIdDevice = c.getLong(infoIdDeviceIdIndex);
                        // The Info's alias is taken from its contact, not from an info column.
                        info = new Info(infoValue, contact.getAlias(), infoType, infoContactId, infoIdDevice, infoStatus);
                        info.setId(infoId);
                        infosMap.put(infoId, info);
                    }

                    // Runs on every matching row, so a shared Info ends up pointing at the contact
                    // of the last row that mentions it.
                    info.setContact(contact);
                    // addInfo replaces any entry with the same id, so repeated rows for one Info
                    // do not create duplicates.
                    zenteraUser.addInfo(info);
                }
            }

            c.close();
        }

        return zenteraUsers.toArray(new ZenteraUser[zenteraUsers.size()]);
    }

    /**
     * Reads plain user-table rows, building one user per row without deduplication or linked
     * infos, then closes the cursor.
     */
    public static ZenteraUser[] createToctcoUsers(Cursor c) {
        List<ZenteraUser> zenteraUsers = new ArrayList<ZenteraUser>();

        if (c != null) {

            int idIndex = c.getColumnIndex("_ID");
            int jidIndex = c.getColumnIndex("jid");
            int domainIndex = c.getColumnIndex("domain");
            int statusIndex = c.getColumnIndex("status");
            int moodIndex = c.getColumnIndex("mood");
            int profileMd5Index = c.getColumnIndex("profileImageMd5");
            int aclIndex = c.getColumnIndex("acl");
            int nicknameIndex = c.getColumnIndex("nickname");
            int valueIndex = c.getColumnIndex("value");
            int ttlIndex = c.getColumnIndex("ttl");

            while (c.moveToNext()) {
                int id = c.getInt(idIndex);
                String jid = c.getString(jidIndex);
                String domain = c.getString(domainIndex);
                String status = c.getString(statusIndex);
                String mood = c.getString(moodIndex);

                String profileMd5 = c.getString(profileMd5Index);
                int acl = c.getInt(aclIndex);
                String nickname = c.getString(nicknameIndex);
                String value = c.getString(valueIndex);
                long ttl = c.getLong(ttlIndex);
                ZenteraUser zenteraUser = new ZenteraUser(jid, domain, status, mood, profileMd5, acl, nickname, value, ttl);
                zenteraUser.mId = id;
                zenteraUsers.add(zenteraUser);
            }
            c.close();
        }
        return zenteraUsers.toArray(new ZenteraUser[zenteraUsers.size()]);
    }

    @Override
    public boolean canCall() {
        // Depends only on the jid's kind: staff and ship-user jids are excluded. The ACL bits are
        // not consulted here.
        return !Utils.isStaffJabberId(getJidName()) && !Utils.isShipUserJabberId(getJidName());
    }

    @Override
    public boolean canChat(Context context) {
        return !Utils.isStaffJabberId(getJidName()) && !Utils.isShipUserJabberId(getJidName());
    }

    @Override
    public boolean equals(Object zenteraUser) {
        if (!(zenteraUser instanceof ZenteraUser)) {
            return false;
        }
        // Equality uses only the jid, compared case-sensitively.
        return ((ZenteraUser) zenteraUser).mJid.equals(mJid);
    }

    /**
     * Reads the ACL from the stored row, not from mAcl; a missing row leaves acl at 0 and yields
     * false.
     */
    @Override
    public boolean isCallAclEnabled(Context context) {

        String[] projection = new String[]{"acl"};
        String selection = "jid = ? ";
        String[] selectionArgs = new String[]{getJidName()};
        int acl = 0;

        Cursor c = context.getContentResolver().query(
                ZenteraUserContract.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );

        if (c != null) {

            if (c.moveToNext()) {

                acl = c.getInt(c.getColumnIndex("acl"));
            }
            c.close();
        }
        return (acl & ZenteraUserContract.ACL_ENABLE_CALL) != 0;
    }

    /**
     * True only when the stored row has both the call and the chat bits set.
     */
    public boolean isAllAclEnabled(Context context) {

        String[] projection = new String[]{"acl"};
        String selection = "jid = ? ";
        String[] selectionArgs = new String[]{getJidName()};
        int acl = 0;

        Cursor c = context.getContentResolver().query(
                ZenteraUserContract.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );

        if (c != null) {

            if (c.moveToNext()) {

                acl = c.getInt(c.getColumnIndex("acl"));
            }
            c.close();
        }

        return (acl & ZenteraUserContract.ACL_ENABLE_CALL) != 0 && (acl & ZenteraUserContract.ACL_ENABLE_CHAT) != 0;
    }

    /**
     * Same lookup as the call check but tests the chat bit; a missing row yields false.
     */
    @Override
    public boolean isChatAclEnabled(Context context) {
        String[] projection = new String[]{"acl"};
        String selection = "jid = ? ";
        String[] selectionArgs = new String[]{getJidName()};
        int acl = 0;

        Cursor c = context.getContentResolver().query(
                ZenteraUserContract.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );

        if (c != null) {

            if (c.moveToNext()) {

                acl = c.getInt(c.getColumnIndex("acl"));
            }
            c.close();
        }
        return (acl & ZenteraUserContract.ACL_ENABLE_CHAT) != 0;
    }

    public boolean isMySelf(Context context) {
        // Compares the trimmed jid with the configured Jabber id, ignoring case; a null or empty
        // jid is never the local user.
        return !StringUtils.isNullOrEmpty(mJid) ?
                mJid.trim().equalsIgnoreCase(
                        ZenteraConfigurationManager.getJabberId(context)
                )
                : false;
    }

    @Override
    public String getChatActionBarSubtitle(Context context, XMPPManager mXMPPManager) {
        long lastActivity = mXMPPManager.getLastActivity(this);
        String lastActivityDisplayDate = null;
        // lastActivity is taken as seconds and scaled to milliseconds before the difference is
        // taken; a value of 1000 subtracts 1,000,000 ms from now. A non-positive value returns
        // null, meaning no subtitle.
        if (lastActivity > 0) {
            long diff = System.currentTimeMillis() - (lastActivity * 1000);
            Log.d(TAG, "getChatActionBarSubtitle lastActivity " + diff);
            lastActivityDisplayDate = DateUtilities.getLastActivityDisplayDate(
                    context,
                    diff
            );
        }
        return lastActivityDisplayDate;
    }

    @Override
    public boolean isOnline() {
        return isOnline(getJidName());
    }

    /**
     * Shares the class lock with addOnline and removeOnline.
     */
    public static synchronized boolean isOnline(String jidName) {
        return onLineList.contains(jidName);
    }

    @Override
    public boolean hasProfileImage(Context context) {
        return hasProfileImage(context, getJidName());
    }

    @Override
    public boolean hasFullProfileImage(Context context) {
        return hasImage(context, getFullProfileImageUri(context));
    }

    public static boolean hasProfileImage(Context context, String contactJid) {
        return hasImage(
                context,
                getProfileImageUri(context, contactJid)

        );
    }

    /**
     * Prefers the resolved filesystem path and falls back to the URI's own path when resolution
     * yields nothing.
     */
    private static boolean hasImage(Context context, Uri uri) {
        String realPath = Utils.getRealPathFromURI(
                context,
                uri
        );

        if (StringUtils.isNullOrEmpty(realPath)) {
            realPath = uri.getPath();
        }
        File file = new File(realPath);

        return file.exists();
    }

    @Override
    public Uri getProfileImageUri(Context context) {

        return getProfileImageUri(context, getJidName());
    }

    @Override
    public Uri getFullProfileImageUri(Context context) {

        return getFullProfileImageUri(context, getJidName());
    }

    public static Uri getProfileImageUri(Context context, String contactJid) {

        // Thumbnail files are named PROFILE_ followed by the jid and .jpg, so for jid 123 the file
        // is PROFILE_123.jpg; the full-size image adds FULL_ after the prefix.
        Uri fileDiUri = FileSystemUtils.getMediaFileUri(
                context,
                "ZenteRaProfileImage",
                "PROFILE_" + contactJid + ".jpg");
        return fileDiUri;
    }

    public static Uri getFullProfileImageUri(Context context, String contactJid) {

        Uri fileDiUri = FileSystemUtils.getMediaFileUri(
                context,
                "ZenteRaProfileImage",
                "PROFILE_FULL_" + contactJid + ".jpg");
        return fileDiUri;
    }

    @Override
    public boolean saveImage(Context context, Bitmap bmp) {
        // Always writes to the thumbnail URI, never to the full-size image.
        Uri uri = getProfileImageUri(context);
        return ImageManager.SaveImage(context, bmp, uri);

    }

    @Override
    public void sendComposing(XMPPManager manager) {

        sendChatState(
                manager,
                ChatStateExtension.ChatState.composing
        );
    }

    @Override
    public void sendPause(XMPPManager manager) {
        sendChatState(
                manager,
                ChatStateExtension.ChatState.pause
        );
    }

    /**
     * Addresses the message from the local Jabber id at the configured server domain to this jid
     * at its chat domain. It is sent asynchronously, and any exception is logged and swallowed so
     * typing indicators never break the caller. getChatDomain uses the cached mDomain, not a fresh
     * lookup.
     */
    private void sendChatState(XMPPManager mXmppManager, ChatStateExtension.ChatState type) {
        try {

            Message msg = new Message();
            msg.setFrom(ZenteraConfigurationManager.getJabberId(BaseApplication.application)
                    + "@" + ZenteraConfigurationManager.getOpenfireDomain(BaseApplication.application));
            msg.setTo(getJidName() + "@" + getChatDomain());

            msg.addExtension(new ChatStateExtension(type));

            msg.setType(Message.Type.chat);

            mXmppManager.sendAsyncPacket(msg);

        } catch (Exception e) {

            Log.e(TAG, "sendNotification Exception");

        }
    }

    @Override
    public boolean isComposing() {

        return isComposing(getJidName());
    }

    /**
     * Shares the class lock with addComposing and removeComposing.
     */
    public static synchronized boolean isComposing(String jid) {
        return composingList.contains(jid);
    }

    @Override
    public String getComposingMessage(Context context) {
        return context.getString(R.string.composing);
    }

    @Override
    public boolean isOnShip() {
        // Any domain other than the base domain counts as on-ship; getDomain refreshes it from the
        // provider first.
        return !getDomain().equals("messenger.example");
    }

    /**
     * Asks the server to toggle chat by sending the opposite of the stored chat flag. Only a 200
     * response counts as success, and then the in-memory bit is flipped. The stored row is not
     * written here, so callers must save for the ACL checks to see the change.
     */
    public boolean chatLockRequest(Context context) {
        boolean result = false;

        List<ZenteraUser> user = new ArrayList<ZenteraUser>();
        user.add(this);

        int enable = WebAPI.jEnable(
                context,
                WebAPI.JENABLE_MODE.CHAT,
                !isChatAclEnabled(context),
                user
        );
        if (enable == 200) {
            result = true;
        } else {
            result = false;
        }

        if (result) {
            // The stored flag is still the old value here, so this branch chooses the opposite of
            // what was stored.
            if (!isChatAclEnabled(context)) {
                setChatEnabled();
            } else {
                setChatDisabled();
            }
        }
        return result;
    }

    /**
     * Reads ttl from the stored row by jid; a missing row or null cursor yields 0, even if setTTL
     * was called.
     */
    @Override
    public long getTTL(Context context) {

        String[] projection = new String[]{"ttl"};
        String selection = "jid = ? ";
        String[] selectionArgs = new String[]{getJidName()};
        long ttL = 0;

        Cursor c = context.getContentResolver().query(
                ZenteraUserContract.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );

        if (c != null) {
            if (c.moveToNext()) {

                ttL = c.getLong(c.getColumnIndex("ttl"));
            }
            c.close();
        }
        return ttL;
    }

    @Override
    public void setTTL(long ttl) {
        this.ttl = ttl;
    }

    @Override
    public void saveLastComposedMessage(String lastComposendMessage) {
        // ConcurrentHashMap rejects null values, so a null draft throws NullPointerException.
        composedMessagesMap.put(getJidName(), lastComposendMessage);

    }

    @Override
    public String getLastComposedMessage() {
        String lastMessage = composedMessagesMap.get(getJidName());
        // Returns "" rather than null when no draft is saved.
        if (lastMessage == null) {
            lastMessage = "";
        }
        return lastMessage;
    }

    @Override
    public void setLastRecordedAudioProperties(RecordButtonTouchListener.AudioFileProperties mAudioFileProperties) {
        lastAudioProperties.put(getJidName(), mAudioFileProperties);

    }

    @Override
    public RecordButtonTouchListener.AudioFileProperties getLastRecodedAudioProperties() {
        // Removing instead of reading makes the saved audio a one-time hand-off.
        return lastAudioProperties.remove(getJidName());
    }

    @Override
    public boolean isTTLSupported(Context context) {
        // TTL support follows the same jid-kind rule as canChat.
        return canChat(context);
    }

    @Override
    public boolean isCascadeDeleteSupported() {
        return true;
    }

    @Override
    public void startImageDownload(Context context) {

        // The downloader receives only the context, not this user, and runs on the shared image
        // executor.
        new AllThumbsDownloader(context)
                .executeOnExecutor(BaseApplication.IMAGE_EXECUTOR, new Void[0]);
    }


    @Override
    public void startFullImageDownload(Context context, FullImageDownloadHandler handler) {
        // Runs on the task class's own thread pool, passing this user, a new LocalNotificator and
        // the caller's handler.
        new ZenteraUserFullImageDownloaderTask(
                context,
                this,
                new LocalNotificator(context),
                handler
        ).executeOnExecutor(ZenteraUserFullImageDownloaderTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    @Override
    public boolean isContextJid() {
        return false;
    }

}
