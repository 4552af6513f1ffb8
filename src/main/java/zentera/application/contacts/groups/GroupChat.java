/*
 * Models a group chat conversation, stores it through the GroupChatContract content provider, and
 * answers the chat screen's questions through the ContextualizableJid interface. Instances come
 * from three constructors, from a Parcel, or in bulk from cursors: createGroupChats keeps the
 * creator only as a jid string, while createGroupChatsWithCreator builds the creator and its
 * contact infos from a joined query. The short status field packs flags for chat access list,
 * image download and notification lock, and saveInDatabase writes it back, inserting when _ID is 0
 * and updating otherwise. Per-group typing state, draft text and pending audio live in static maps
 * keyed by group jid, so every instance with the same jid shares them. Typing notices go out as
 * groupchat messages through an XMPPManager.
 */
package zentera.application.contacts.groups;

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
import zentera.application.chat.service.GroupChatService;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.Info;
import zentera.application.contacts.ShipUser;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.ZenteraUserStaff;
import zentera.application.contacts.groups.contract.GroupChatContract;
import zentera.application.contacts.groups.contract.MembershipContract;
import zentera.application.contacts.task.AllThumbsDownloader;
import zentera.application.contacts.task.FullImageDownloadHandler;
import zentera.application.contacts.task.GroupFullImageDownloaderTask;
import zentera.application.mood.MoodManager;
import zentera.application.ui.chat.RecordButtonTouchListener;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Identity is the group jid: equals compares only jabberId, and createGroupChatsWithCreator relies
 * on this to drop repeated rows of the same group.
 */
public class GroupChat implements ContextualizableJid {
    public static final String TAG = "GroupChat";
    private int myColor = 0;
    /**
     * Bit set of GroupChatContract STATUS_* flags; the flag setters below use |= and &= ~ so each
     * changes one flag and keeps the others.
     */
    public short status;

    /**
     * Rebuilds a group from a Parcel written by writeToParcel, reading values in the same sequence
     * they are written there (id, name, timestamp, status, creator, jid, md5, domain, creator jid,
     * ttl); moving any read shifts every later value. Members, cached initials and the cached
     * drawable are not carried over.
     */
    public GroupChat(Parcel i) {
        this._ID = i.readInt();
        name = i.readString();
        creationTimestamp = i.readLong();
        status = (short) i.readByte();
        userCreator = (ZenteraUser) i.readParcelable(ZenteraUser.class.getClassLoader());
        jabberId = i.readString();
        md5Image = i.readString();
        domain = i.readString();
        userCreatorString = i.readString();
        ttl = i.readLong();
    }

    /**
     * Builds a group with no database id, so _ID stays 0 until setId or saveInDatabase assigns
     * one; userCreatorString and userCreator are stored as given and not checked against each
     * other.
     */
    public GroupChat(String name, long creationTimestamp, short status, String userCreatorString, ZenteraUser userCreator,
                     String jabberId, String md5Image, String domain, long ttl) {
        this.name = name;
        this.creationTimestamp = creationTimestamp;
        this.status = status;
        this.userCreator = userCreator;
        this.jabberId = jabberId;
        this.md5Image = md5Image;
        this.domain = domain;
        this.userCreatorString = userCreatorString;
        this.ttl = ttl;
    }

    /**
     * Minimal group known only by jid and domain, with no name, creator or ttl; saving it inserts
     * a new row because _ID is 0.
     */
    public GroupChat (String jabberId, String domain){
        this.name = null;
        this.creationTimestamp = 0;
        // chat access list enabled
        this.status = GroupChatContract.STATUS_ACL_CHAT_ENABLE;
        this.userCreator = null;
        this.jabberId = jabberId;
        this.md5Image = null;
        this.domain = domain;
        this.userCreatorString = null;
        this.ttl = 0;
    }

    private long creationTimestamp;

    private ZenteraUser userCreator;

    private String name;
    private String domain;
    private String jabberId;
    private String md5Image;
    private String userCreatorString;
    private long ttl;

    private int _ID;

    private List<GroupChatMember> members = new ArrayList<>();
    private Drawable backgroundColorDrawable;
    private String initials;

    /**
     * Maps a group jid to the member currently typing there; being static, it is seen by every
     * GroupChat object, so a group rebuilt from a cursor or Parcel still knows who is typing.
     */
    private static Map<String, ZenteraUser> composingMap = new ConcurrentHashMap<>();
    /**
     * Unsent draft text per group jid, read back by getLastComposedMessage.
     */
    private static Map<String, String> composedMessagesMap = new ConcurrentHashMap<>();
    /**
     * Last recorded audio per group jid; getLastRecodedAudioProperties removes the entry as it
     * reads it.
     */
    private static Map<String, RecordButtonTouchListener.AudioFileProperties> lastAudioProperties = new ConcurrentHashMap<>();

    /**
     * Only one typist per group is kept: a second call for the same group replaces the earlier
     * user.
     */
    public static synchronized void addComposing(String jabberID, ZenteraUser user) {
        composingMap.put(jabberID, user);
    }

    /**
     * Drops typing state for every group at once, not just one.
     */
    public static void clearComposingMap() {
        composingMap.clear();
    }

    /**
     * Removes the composing state of the group if it was set by the given contact
     *
     * @param jabberID the jabberID of the contact who was composing
     * @param groupJid the jabberID of the group the contact was composing for
     */
    public static synchronized void removeComposing(String groupJid, String jabberID) {
        // Checking the stored user against jabberID means a pause from member B cannot erase that
        // member A is typing: with {g1: A}, the call (g1, B) leaves the map as it is, while (g1,
        // A) removes g1.
        ZenteraUser user = composingMap.get(groupJid);
        if (user != null && user.getJidName().equals(jabberID))
            composingMap.remove(groupJid);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getJidName() {
        return jabberId;
    }

    public void setJidName(String jabberId) {
        this.jabberId = jabberId;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public ZenteraUser getUserCreator() {
        return userCreator;
    }

    /**
     * The argument must not be null, because its jid is copied into userCreatorString to keep both
     * creator fields in step.
     */
    public void setUserCreator(ZenteraUser userCreator) {
        this.userCreator = userCreator;
        this.userCreatorString = userCreator.getJidName();
    }

    public String getUserCreatorString() {
        return userCreatorString;
    }

    public void setJabberId(String jabberId) {
        this.jabberId = jabberId;
    }

    public String getMd5Image() {
        return md5Image;
    }

    public void setMd5Image(String md5Image) {
        this.md5Image = md5Image;
    }

    public int get_ID() {
        return _ID;
    }

    public void setId(int id) {
        this._ID = id;
    }

    /**
     * True only once the group has a positive database id, set by setId or by the insert in
     * saveInDatabase.
     */
    public boolean extists() {
        return this._ID > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // bit 4 of the status: the group icon has already been downloaded
    public void setLastImageDownloaded() {
        this.status |= GroupChatContract.STATUS_IMAGE_DOWNLOADED;
    }

    /**
     * Clearing the flag makes needImageDownload return true again.
     */
    public void setLastImageUndownloaded() {
        this.status &= ~GroupChatContract.STATUS_IMAGE_DOWNLOADED;
    }

    /**
     * True while the downloaded flag is clear, for example after setImageOutOfSync.
     */
    public boolean needImageDownload() {
        return (this.status & GroupChatContract.STATUS_IMAGE_DOWNLOADED) == 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // A field added here needs a matching read at the same position in the Parcel constructor.
        out.writeInt(this._ID);
        out.writeString(name);
        out.writeLong(creationTimestamp);
        out.writeInt(status);
        out.writeParcelable(userCreator, i);
        out.writeString(jabberId);
        out.writeString(md5Image);
        out.writeString(domain);
        out.writeString(userCreatorString);
        out.writeLong(ttl);
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public GroupChat createFromParcel(Parcel in) {
            return new GroupChat(in);
        }

        @Override
        public GroupChat[] newArray(int size) {
            return new GroupChat[size];
        }
    };

    @Override
    public String getAlias(Context context) {
        return name;
    }

    @Override
    public String getDomain() { return domain;}

    @Override
    public String getChatDomain() {
        return domain;
    }

    /**
     * Maps fields to provider columns. _ID is put only when non-zero so that an insert lets the
     * provider assign it, and jid_creator only when a creator object is set, so updating a group
     * loaded by createGroupChats (creator null) leaves that column out of the values.
     */
    public ContentValues
    createContentValues() {
        ContentValues cv = new ContentValues();
        //If saving a new group or editing an existing one we need to put the _ID
        if (_ID != 0) {
            cv.put("_ID", _ID);
        }

        cv.put("creation_date", creationTimestamp);
        cv.put("jabberid", jabberId);
        if (userCreator != null) {
            cv.put("jid_creator", userCreator.getJidName() );
        }
        cv.put("name", name);
        cv.put("status", status);
        cv.put("md5Image", md5Image);
        cv.put("domain", domain);
        cv.put("ttl", ttl);
        return cv;
    }

    @Override
    public Chattable saveInDatabase(Context context) throws IllegalStateException, NullPointerException, Exception {
        // We check to make sure group id is not yet set (insertig a new group)
        // If group id is set than it means that we need to update the whole group.
        if (this._ID != 0) {
            updateInDatabase(context);
        } else {
            Uri resultUri = context.getContentResolver().insert(GroupChatContract.CONTENT_URI, createContentValues());
            if (resultUri != null) {
                this._ID = Integer.valueOf(resultUri.getLastPathSegment());
            } else {
                throw new IllegalStateException("saveInDatabase uri returned null");
            }
        }
        return this;
    }

    /**
     * Deletes by jid rather than _ID, so every row with this jid goes; the in-memory _ID keeps its
     * old value.
     */
    public void DeleteFromDatabase(Context context) {
        String selection = "jabberid" + "= ?";
        String[] selectionArgs = {jabberId};
        context.getContentResolver().delete(GroupChatContract.CONTENT_URI, selection, selectionArgs);
    }

    // Updates the row of this group and returns the number of updated rows
    private int updateInDatabase(Context context) {
        // Matches on _ID, so it reaches a row only when _ID came from the database.
        String whereClause = "_ID" + " = ?";
        String[] whereArgs = {String.valueOf(_ID)};
        return context.getContentResolver().update(GroupChatContract.CONTENT_URI, createContentValues(),
                whereClause, whereArgs);
    }

    /**
     * Turns each remaining row into a group that holds only the creator jid (userCreator null),
     * then closes the cursor; a null cursor yields an empty array. Column indexes are looked up
     * once before the loop.
     */
    public static GroupChat[] createGroupChats(Cursor c) {
        List<GroupChat> mGroupChat = new ArrayList<GroupChat>();
        if (c != null) {
            int groupIdIndex = c.getColumnIndex("_ID");
            int groupNameIndex = c.getColumnIndex("name");
            int groupCreationDateIndex = c.getColumnIndex("creation_date");
            int groupStatusIndex = c.getColumnIndex("status");
            int groupCreatorIndex = c.getColumnIndex("jid_creator");
            int groupJidIndex = c.getColumnIndex("jabberid");
            int groupDomainIndex = c.getColumnIndex("domain");
            int groupMd5ImageIndex = c.getColumnIndex("md5Image");
            int groupdTTLIndex = c.getColumnIndex("ttl");

            // moveToNext continues from the cursor's current position, so rows the caller has
            // already moved past are skipped.
            while (c.moveToNext()) {
                int groupId = c.getInt(groupIdIndex);
                String groupName = c.getString(groupNameIndex);
                long groupCreationTimestamp = c.getLong(groupCreationDateIndex);
                short groupStatus = c.getShort(groupStatusIndex);
                String groupJabberId = c.getString(groupJidIndex);
                String groupMd5 = c.getString(groupMd5ImageIndex);
                String groupDomain = c.getString(groupDomainIndex);
                long groupTTL = c.getLong(groupdTTLIndex);

                String zenteraUserJid = c.getString(groupCreatorIndex);

                GroupChat groupChat = new GroupChat(groupName, groupCreationTimestamp, groupStatus, zenteraUserJid, null,
                        groupJabberId, groupMd5, groupDomain, groupTTL);
                groupChat.setId(groupId);

                mGroupChat.add(groupChat);
            }
            // The cursor is closed here, so callers must not use it afterwards.
            c.close();
        }
        return mGroupChat.toArray(new GroupChat[mGroupChat.size()]);
    }

    /**
     * Expects a joined query whose columns carry the Group_, zenteraUser_with_info_, Contact_ and
     * Info_ prefixes. Within one call, the three maps keep a single object per creator jid,
     * contact id and info id.
     */
    public static GroupChat[] createGroupChatsWithCreator(Cursor c) {
        Map<String, ZenteraUser> zenteraUsersMap = new HashMap<>();
        Map<Integer, Info> infosMap = new HashMap<>();
        Map<Integer, Contact> contactMap = new HashMap<>();

        List<GroupChat> mGroupChat = new ArrayList<GroupChat>();
        if (c != null) {
            int groupIdIndex = c.getColumnIndex("Group_ID");
            int groupNameIndex = c.getColumnIndex("Group_NAME");
            int groupCreationDateIndex = c.getColumnIndex("Group_CREATION_DATE");
            int groupStatusIndex = c.getColumnIndex("Group_STATUS");
            int groupJabberIdIndex = c.getColumnIndex("Group_JABBERID");
            int groupMd5Index = c.getColumnIndex("Group_MD5_IMAGE");
            int groupDomainIndex = c.getColumnIndex("Group_DOMAIN");
            int groupTTLIndex = c.getColumnIndex("Group_TTL");

            int zenteraUserIdIndex = c.getColumnIndex("zenteraUser_with_info_ID");
            int zenteraUserJidIndex = c.getColumnIndex("zenteraUser_with_info_JID");
            int zenteraUserStatusIndex = c.getColumnIndex("zenteraUser_with_info_STATUS");
            int zenteraUserMoodIndex = c.getColumnIndex("zenteraUser_with_info_MOOD");
            int zenteraUserProfileImageMd5Index = c.getColumnIndex("zenteraUser_with_info_PROFILE_IMAGE_MD5");
            int zenteraUserAclIndex = c.getColumnIndex("zenteraUser_with_info_ACL");
            int zenteraUserNicknameIndex = c.getColumnIndex("zenteraUser_with_info_NICKNAME");
            int zenteraUserValueIndex = c.getColumnIndex("zenteraUser_with_info_VALUE");
            int zenteraUserDomainIndex = c.getColumnIndex("zenteraUser_with_info_DOMAIN");
            int zenteraUserTTLIndex = c.getColumnIndex("zenteraUser_with_info_TTL");

            int contactIdIndex = c.getColumnIndex("Contact_ID");
            int contactAliasIndex = c.getColumnIndex("Contact_ALIAS");
            int contactIdRubricaDeviceIndex = c.getColumnIndex("Contact_IDRUBRICADEVICE");
            int contactStatusIndex = c.getColumnIndex("Contact_STATUS");

            int infoIdIndex = c.getColumnIndex("Info_ID");
            int infoValueIndex = c.getColumnIndex("Info_VALUE");
            int infoStatusIndex = c.getColumnIndex("Info_STATUS");
            int infoTypeIndex = c.getColumnIndex("Info_TYPE");
            int infoContactIDIndex = c.getColumnIndex("Info_CONTACTID");
            int infoIdDeviceIdIndex = c.getColumnIndex("Info_IDPPHONEINPHO");

            // Each row joins a group, its creator and at most one contact info. A GroupChat is
            // added only for the first row of each group, so the array holds one entry per group.
            while (c.moveToNext()) {

                //creo gli userWithInfo
                ZenteraUser zenteraUser;
                int zenteraUserId = c.getInt(zenteraUserIdIndex);
                String zenteraUserJid = c.getString(zenteraUserJidIndex);

                // Creators are shared by jid across rows, so infos from all rows land on the same
                // ZenteraUser instance.
                if (zenteraUsersMap.containsKey(zenteraUserJid))
                    zenteraUser = zenteraUsersMap.get(zenteraUserJid);
                else {
                    String zenteraUserStatus = c.getString(zenteraUserStatusIndex);
                    String zenteraUserMood = c.getString(zenteraUserMoodIndex);
                    String zenteraUserProfileImageMd5 = c.getString(zenteraUserProfileImageMd5Index);
                    int zenteraUserAcl = c.getInt(zenteraUserAclIndex);
                    String zenteraUserNickname = c.getString(zenteraUserNicknameIndex);
                    String zenteraUserValue = c.getString(zenteraUserValueIndex);
                    String zenteraUserDomain = c.getString(zenteraUserDomainIndex);
                    long zenteraUserTTL = c.getLong(zenteraUserTTLIndex);

                    // Staff and ship creators are built from the domain alone: the row's id is
                    // applied below, but its status, mood, nickname and other creator columns are
                    // not passed in.
                    if (Utils.isStaffJabberId(zenteraUserJid))
                        zenteraUser = new ZenteraUserStaff(zenteraUserDomain);
                    else if (Utils.isShipUserJabberId(zenteraUserJid)) {
                        zenteraUser = new ShipUser(zenteraUserDomain);
                    } else
                        zenteraUser = new ZenteraUser(zenteraUserJid, zenteraUserDomain, zenteraUserStatus, zenteraUserMood,
                                zenteraUserProfileImageMd5, zenteraUserAcl, zenteraUserNickname, zenteraUserValue, zenteraUserTTL);
                    zenteraUser.setId(zenteraUserId);
                    zenteraUsersMap.put(zenteraUserJid, zenteraUser);
                }

                //creo il gruppo
                int groupId = c.getInt(groupIdIndex);
                String groupName = c.getString(groupNameIndex);
                long groupCreationTimestamp = c.getLong(groupCreationDateIndex);
                short groupStatus = c.getShort(groupStatusIndex);
                String groupJabberId = c.getString(groupJabberIdIndex);
                String groupMd5 = c.getString(groupMd5Index);
                String groupDomain = c.getString(groupDomainIndex);
                long groupTTL = c.getLong(groupTTLIndex);

                // contains goes through equals, that is a jid comparison against every group
                // already listed, so the check costs more as the list grows.
                GroupChat groupChat = new GroupChat(groupName, groupCreationTimestamp, groupStatus, zenteraUserJid, zenteraUser,
                        groupJabberId, groupMd5, groupDomain, groupTTL);
                groupChat.setId(groupId);

                if (!mGroupChat.contains(groupChat))
                    mGroupChat.add(groupChat);


                //creo i contatti
                if (!c.isNull(contactIdIndex)) {
                    String contactAlias = c.getString(contactAliasIndex);
                    int contactId = c.getInt(contactIdIndex);
                    Contact contact;
                    if (contactMap.containsKey(contactId))
                        contact = contactMap.get(contactId);
                    else {
                        int contactIdRubricaDevice = c.getInt(contactIdRubricaDeviceIndex);
                        int contactStatus = c.getInt(contactStatusIndex);

                        contact = new Contact(contactAlias, contactIdRubricaDevice, contactStatus);
                        contact.setId(contactId);
                        contactMap.put(contactId, contact);
                    }

                    Info info;
                    int infoId = c.getInt(infoIdIndex);
                    if (infosMap.containsKey(infoId))
                        info = infosMap.get(infoId);
                    else {
                        String infoValue = c.getString(infoValueIndex);
                        int infoStatus = c.getInt(infoStatusIndex);
                        String infoType = c.getString(infoTypeIndex);
                        int infoContactId = c.getInt(infoContactIDIndex);
                        int infoIdDevice = c.getInt(infoIdDeviceIdIndex);

                        // The info's alias comes from the contact of the row that first created
                        // this info.
                        info = new Info(infoValue, contact.getAlias(), infoType, infoContactId, infoIdDevice, infoStatus);
                        info.setId(infoId);
                        infosMap.put(infoId, info);
                    }

                    // The contact is set again on reused infos and addInfo runs for every row, so
                    // an info id repeated across rows reaches addInfo more than once.
                    info.setContact(contact);
                    zenteraUser.addInfo(info);
                }
            }
            c.close();
        }

        return mGroupChat.toArray(new GroupChat[mGroupChat.size()]);
    }

    @Override
    public boolean canCall() {
        return false;
    }

    /**
     * Allowed only for groups on this server's conference domain, which is "conference." plus the
     * configured Openfire domain (Openfire domain example.org gives conference.example.org), and
     * only when a membership row links this group to the local user's jid. If the provider returns
     * a null cursor, the domain check alone decides and the result is true.
     */
    @Override
    public boolean canChat(Context context) {
        boolean can = false;
        if (getChatDomain().equalsIgnoreCase("conference." + ZenteraConfigurationManager.getOpenfireDomain(context))){
            String[] projection = null;
            String selection = "group_jid" + " = ? AND " + "user_jid" + " = ?";
            String[] selectionArgs = {getJidName(), ZenteraConfigurationManager.getJabberId(context)};

            Cursor c = context.getContentResolver().query(MembershipContract.CONTENT_URI, projection, selection, selectionArgs, null);
            can = true;
            if (c != null){
                can &= c.getCount() > 0;
                c.close();
            }
        }
        return can;
    }

    /**
     * Same domain test as canChat, without the membership query.
     */
    public boolean isOfThisDomain(Context context) {
        return getChatDomain().equalsIgnoreCase("conference." + ZenteraConfigurationManager.getOpenfireDomain(context));
    }

    @Override
    public boolean isCallAclEnabled(Context context) {
        return false;
    }

    /**
     * Reads the flag from the stored row, not from the in-memory status, so a setChatAclEnable
     * that has not been saved is not seen. With no row or a null cursor, status stays 0 and the
     * result is false; only the first matching row counts.
     */
    @Override
    public boolean isChatAclEnabled(Context context) {
        int status = 0;
        String[] proj = {"status"};
        String selection = "jabberid" +" = ? ";
        String[] selectionArgs = {getJidName()};

        Cursor c = context.getContentResolver().query(GroupChatContract.CONTENT_URI, proj, selection, selectionArgs, null);
        if (c != null) {
            if (c.moveToNext())
                status = c.getInt(c.getColumnIndex("status"));
            c.close();
        }
        return (status & GroupChatContract.STATUS_ACL_CHAT_ENABLE) != 0;
    }

    // bit 2 of the status: the chat access list is enabled
    public void setChatAclEnable() {
        status |= GroupChatContract.STATUS_ACL_CHAT_ENABLE;
    }

    public void setChatAclDisabled() {
        status &= ~GroupChatContract.STATUS_ACL_CHAT_ENABLE;
    }

    // bit 0x10 of the status: group chat notifications are locked
    public boolean areNotificationsAllowed() {
        return (status & GroupChatContract.STATUS_IMAGE_NOTIFICATION_LOCKED) == 0;
    }

    /**
     * Locking sets the flag, so areNotificationsAllowed returns false; like the other flag setters
     * it changes memory only until the group is saved.
     */
    public void setNotificationsLocked() {
        status |= GroupChatContract.STATUS_IMAGE_NOTIFICATION_LOCKED;
    }

    public void setNotificationsUnlocked() {
        status &= ~GroupChatContract.STATUS_IMAGE_NOTIFICATION_LOCKED;
    }

    /**
     * Same membership query as canChat, but with no domain check and with false, not true, when
     * the cursor is null.
     */
    public boolean ImAMember(Context context) {
        String[] projection = null;
        String selection = "group_jid" + "= ? AND " + "user_jid" + " = ?";
        String[] selectionArgs = {jabberId, ZenteraConfigurationManager.getJabberId(context)};

        Cursor c = context.getContentResolver().query(MembershipContract.CONTENT_URI, projection, selection, selectionArgs, null);
        boolean found = false;
        if (c != null){
            if (c.getCount() > 0)
                found = true;
            else
                found = false;
            c.close();
        }
        return found;
    }

    @Override
    public boolean equals(Object o) {
        boolean value = false;

        if (o instanceof GroupChat)
            value = ((GroupChat) o).jabberId.equals(this.jabberId);

        return value;
    }

    /**
     * Initials are computed from the name once and cached, so a later setName changes neither them
     * nor the background drawable built from them.
     */
    @Override
    public String getInitilas(Context context) {
        if (initials == null)
            initials = Utils.getAliasPreview(context, getName());
        return initials;
    }

    @Override
    public String getChatActionBarSubtitle(Context context, XMPPManager mXMPPManager) {
        String[] proj = null;
        String selection = "group_jid" + " = ?";
        String[] selectionArgs = {getJidName()};

        Cursor c = context.getContentResolver().query(MembershipContract.CONTENT_URI, proj, selection, selectionArgs,
                null);
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count + " " + context.getString(count == 1 ? R.string.partecipant : R.string.partecipants);

    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public int getMyColor(Context context) {
        int color ;
        try
        {color = context.getResources().getColor(Utils.getGroupMembersColor(getAlias(context).hashCode()));}
        catch (Exception e)
        {color = context.getResources().getColor(Utils.getGroupMembersColor(0));}

        return color;
    }

    @Override
    public Drawable getBackgroundDrawable(Context context) {
        Drawable backgroundColorDrawable;
        if (this.backgroundColorDrawable != null) {
            backgroundColorDrawable = this.backgroundColorDrawable;
        } else {
            String aliasPreview = getInitilas(context);
            int index = 0;
            for (int i = 0; (aliasPreview != null) && i < aliasPreview.length(); i++) {
                index = index + (int) aliasPreview.charAt(i);
            }
            this.backgroundColorDrawable = new ColorDrawable(context.getResources()
                    .getColor(Utils.getBackgroundColor(index)));
            backgroundColorDrawable = this.backgroundColorDrawable;
        }
        return backgroundColorDrawable;
    }

    @Override
    public MoodManager.Moods getMood() {
        return MoodManager.Moods.GROUP;
    }

    /**
     * Resolves the Uri to a file path through Utils, falls back to the Uri's own path when that
     * lookup gives null or empty, then only checks that the file exists.
     */
    private static boolean hasImage(Context context, Uri uri) {
        String realPath = Utils.getRealPathFromURI(context, uri);
        if (StringUtils.isNullOrEmpty(realPath))
            realPath = uri.getPath();
        File file = new File(realPath);
        return file.exists();
    }

    public static boolean hasProfileImage(Context context, String jid) {
        return hasImage(context, getProfileImageUri(context, jid));
    }

    @Override
    public boolean hasProfileImage(Context context) {
        return hasProfileImage(context, getJidName());
    }

    @Override
    public boolean hasFullProfileImage(Context context) {
        return hasImage(context, getFullProfileImageUri(context));
    }

    @Override
    public boolean saveImage(Context context, Bitmap bitmap) {
        Uri uri = getProfileImageUri(context);
        return ImageManager.SaveImage(context, bitmap, uri);
    }

    /**
     * Get the Uri of the image file of the group, named after the group jid name
     *
     * @param jid the jid name of the group
     * @return the Uri of the image file
     */
    public static Uri getProfileImageUri(Context context, String jid) {
        // For example, jid "abc" maps to GROUP_abc.jpg in ZenteRaPictureGroup. The full image uses
        // GROUP_FULL_abc.jpg, so the two never collide.
        return FileSystemUtils.getMediaFileUri(context, "ZenteRaPictureGroup", "GROUP_" + jid + ".jpg");
    }

    public static Uri getFullProfileImageUri(Context context, String jid) {
        return FileSystemUtils.getMediaFileUri(context, "ZenteRaPictureGroup", "GROUP_FULL_" + jid + ".jpg");
    }

    @Override
    public Uri getProfileImageUri(Context context) {
        return GroupChat.getProfileImageUri(context, getJidName());
    }

    @Override
    public Uri getFullProfileImageUri(Context context) {
        return GroupChat.getFullProfileImageUri(context, getJidName());
    }

    /**
     * Asks the server to flip the chat lock, passing the ACL state stored in the database. Only on
     * success is the local flag toggled, based on a second database read made before saving, and
     * the group saved; an exception from the save is caught and ignored, so memory and database
     * can then differ.
     */
    public boolean chatLockRequest(Context context, XMPPManager mXMPPManager) {
        GroupChatService mGroupChatService = new GroupChatService(mXMPPManager, this);
        boolean result = mGroupChatService.modifyLockChat(isChatAclEnabled(context));
        if (result) {
            if (isChatAclEnabled(context))
                setChatAclDisabled();
            else
                setChatAclEnable();
            try {
                saveInDatabase(context);
            } catch (Exception e) {
            }
        }
        return result;
    }

    private void sendChatState(XMPPManager mXmppManager, ChatStateExtension.ChatState type) {
        try {
            Message msg = new Message();
            msg.setFrom(ZenteraConfigurationManager.getJabberId(BaseApplication.application) + "@" +
                    ZenteraConfigurationManager.getOpenfireDomain(BaseApplication.application));
            msg.setTo(getJidName() + "@" + getChatDomain());

            ChatStateExtension chatStateExt = new ChatStateExtension(type);
            msg.addExtension(chatStateExt);

            msg.setType(Message.Type.groupchat);

            mXmppManager.sendAsyncPacket(msg);
        } catch (Exception e) {
            Log.e(TAG, "sendNotification Exception");
        }
    }

    @Override
    public void sendComposing(XMPPManager manager) {
        // No typing notice is sent while ZenteraConfigurationManager.IMOnShip returns true;
        // sendPause follows the same rule.
        if (!ZenteraConfigurationManager.IMOnShip(BaseApplication.application))
            sendChatState(manager, ChatStateExtension.ChatState.composing);
    }

    @Override
    public void sendPause(XMPPManager manager) {
        if (!ZenteraConfigurationManager.IMOnShip(BaseApplication.application))
            sendChatState(manager, ChatStateExtension.ChatState.pause);
    }

    @Override
    public boolean isComposing() {
        return isComposing(getJidName());
    }

    /**
     * The static form lets callers check a group by jid without an instance.
     */
    public static boolean isComposing(String jabberId) {
        return composingMap.containsKey(jabberId);
    }

    @Override
    public String getComposingMessage(Context context) {
        return getComposingMessage(context, getJidName());
    }

    /**
     * Builds the message telling which zenteraUser is writing to the group
     *
     * @return the String of the message composing, or null if nobody is composing
     */
    public static String getComposingMessage(Context context, String jidName) {
        // Formats the alias of the single stored typist into the composing_for_group string.
        ZenteraUser user = composingMap.get(jidName);
        return user != null ? context.getString(R.string.composing_for_group, user.getAlias(context)) : null;
    }

    @Override
    public boolean isOnShip() {
        // Any chat domain other than this fixed conference domain, compared ignoring case, counts
        // as on ship.
        return !getChatDomain().equalsIgnoreCase("conference.chat.messenger.example");
    }

    public String getFirtLetter(Context context) {
        String initals = getInitilas(context);
        // Returns an empty string when the name yields no initials.
        return !StringUtils.isNullOrEmpty(initals) ? String.valueOf(initals.charAt(0)) : "";
    }

    @Override
    public long getTTL(Context context) {
        return ttl;
    }

    @Override
    public void setTTL(long ttl) {
        this.ttl= ttl;
    }

    @Override
    public void saveLastComposedMessage(String lastComposendMessage) {
        composedMessagesMap.put(getJidName(), lastComposendMessage);
    }

    @Override
    public String getLastComposedMessage() {
        String lastMessage = composedMessagesMap.get(getJidName());
        // A group without a saved draft gives an empty string rather than null.
        if(lastMessage == null)
            lastMessage = "";
        return lastMessage;
    }

    @Override
    public void setLastRecordedAudioProperties(RecordButtonTouchListener.AudioFileProperties mAudioFileProperties) {
        lastAudioProperties.put(getJidName(), mAudioFileProperties);
    }

    @Override
    public RecordButtonTouchListener.AudioFileProperties getLastRecodedAudioProperties() {
        // remove makes this a one-time read: a second call returns null until
        // setLastRecordedAudioProperties stores new properties.
        return lastAudioProperties.remove(getJidName());
    }

    @Override
    public boolean isTTLSupported(Context context) {
        return false;
    }

    @Override
    public boolean isCascadeDeleteSupported() {
        return false;
    }

    @Override
    public void setImageOutOfSync() {
        // Clears the downloaded flag in memory only; the database sees it after the next
        // saveInDatabase.
        setLastImageUndownloaded();
    }

    @Override
    public void startImageDownload(Context context) {
        // The thumbnail task is given only a context, not this group, and runs on the
        // application's shared image executor.
        new AllThumbsDownloader(context).executeOnExecutor(BaseApplication.IMAGE_EXECUTOR);
    }

    @Override
    public void startFullImageDownload(Context context, FullImageDownloadHandler handler) {
        // Unlike the thumbnail task, this one gets the group, a LocalNotificator and the caller's
        // handler, and runs on its own class's thread pool.
        new GroupFullImageDownloaderTask(context, this, new LocalNotificator(context), handler)
                .executeOnExecutor(GroupFullImageDownloaderTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    @Override
    public boolean isContextJid() {
        return true;
    }
}
