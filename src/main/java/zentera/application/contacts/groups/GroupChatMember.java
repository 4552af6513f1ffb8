/*
 * Models one user's membership in a group chat and stores it through the Android ContentResolver
 * at MembershipContract.CONTENT_URI. Members are either built by callers or rebuilt from cursors.
 * createGroupChatMember reads plain membership rows. createGroupChatMemberWithUserCursor reads a
 * join from MembersWithUsersContract and rebuilds users, contacts and infos, keeping one object
 * per id. saveInDatabase chooses insert or update by whether _ID is still 0. The static helpers
 * first look up the group's current admin (role 1), then write new member rows or edit permission
 * bitmasks so that this user keeps role 1.
 */
package zentera.application.contacts.groups;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zentera.application.contacts.Contact;
import zentera.application.contacts.Info;
import zentera.application.contacts.ShipUser;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.ZenteraUserStaff;
import zentera.application.contacts.groups.contract.MembersWithUsersContract;
import zentera.application.contacts.groups.contract.MembershipContract;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Rappresenta l'associazione fra utente e gruppo
 */
public class GroupChatMember {

	/**
	 * Log tag used when setMembershipWhitPermission logs each granted permission.
	 */
	private final static String TAG="GroupChatMember";

	/**
	 * utente sottoscritto al gruppo
	 */
	private ZenteraUser user;

	/**
	 * indica se un utente è amministratore (1) o normale (0)
	 */
	private short role;

	/**
	 * rappresenta il jabberid del gruppo
	 */
	private String groupJid;

	/**
	 * timestamp associato al membro del gruppo
	 */
	private long timestamp;

	/**
	 * permessi dell'utente in formato binario (invito, immagine, nome)
	 */
	private short permission;


	/**
	 * costruttore per un utente sottoscritto ad un gruppo
	 */
	public GroupChatMember(String groupJid, ZenteraUser user, short role, long timestamp, short permission) {
		super();
		this.groupJid = groupJid;
		this.user = user;
		this.role = role;

		this.timestamp = timestamp;
		this.permission = permission;
	}
	public String getGroupJid() {
		return groupJid;
	}
	/**
	 * imposta il jabberid del gruppo
	 */
	public void setGroupJid(String groupJid) {
		this.groupJid = groupJid;
	}

	/**
	 * ritorna l'utente associato al gruppo
	 */
	public ZenteraUser getUser() {
		return user;
	}
	/**
	 * imposta l'utente sottoscritto al gruppo
	 */
	public void setUser(ZenteraUser user) {
		this.user = user;
	}


	/**
	 * ritorna il ruolo dell'utente
	 */
	public short getRole() {
		return role;
	}
	/**
	 * imposta il ruolo dell'utente
	 */
	public void setRole(short role) {
		this.role = role;
	}



	/**
	 * ritorna il timestamp dell'utente
	 */
	public long getTimestamp() {
		return timestamp;
	}
	/**
	 * imposta il timestamp dell'utente
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * ritorna i permessi dell'utente in formato binario
	 */
	public short getPermission() {
		return permission;
	}
	/**
	 * imposta tutti i permessi dell'utente in base ad un numero binario
	 */
	public void setPermission(short permission) {
		this.permission = permission;
	}
	/**
	 * identificativo del database
	 */
	private int _ID;
	/**
	 * imposta l'id del database
	 */
	public void setID(int _ID) {
		// An _ID of 0 means the row is not stored yet; createContentValues and saveInDatabase both
		// branch on that value.
		this._ID = _ID;
	}

	/**
	 * genera i ContentValues
	 */
	public ContentValues createContentValues(){
		// _ID is put only when nonzero, so a new row carries no _ID column. user_jid is left out
		// when user is null, so an update built from such a member leaves the stored user_jid
		// unchanged.
		ContentValues cv=new ContentValues();
		if (this._ID != 0){
			cv.put("_ID", this._ID);
		}
		cv.put("group_jid", this.groupJid);
		if (this.user != null){
			cv.put("user_jid", this.user.getJidName());
		}
		cv.put("id_role", this.role);
		cv.put("permission", this.permission);
		cv.put("timestamp", this.timestamp);
		return cv;
	}

	/**
	 * salva un utente sottoscritto ad un gruppo nel database <br>
	 * 
	 * l'utente sottoscritto non esiste se _ID == 0,
	 * in caso contrario viene aggiornato nel db
	 * @return viene automaticamente aggiornato l'id, così da avere l'id corretto associato con il db
	 */
	public GroupChatMember saveInDatabase(Context context) throws IllegalStateException, NullPointerException, Exception{
		// A nonzero _ID means the row already exists and is updated by key. The affected-row count
		// that updateInDatabase returns is not used here.
		if (this._ID != 0){
			updateInDatabase(context);
		} else {
			// Insert path, taken only while _ID is 0.
			Uri pUri=context.getContentResolver().insert(MembershipContract.CONTENT_URI, createContentValues());
			if (pUri == null){
				throw new IllegalStateException("saveInDatabase uri returned null");
			}
			// The last path segment of the returned Uri is parsed as the new id; for example, a
			// Uri ending in /42 sets _ID to 42. A non-numeric segment makes Integer.valueOf throw
			// NumberFormatException. Once _ID is set, later saves of this object update the row
			// instead of inserting again.
			this._ID=Integer.valueOf(pUri.getLastPathSegment());
		}
		return this;
	}

	/**
	 * aggiorna i dati dell'utente sottoscritto nel database
	 */
	private int updateInDatabase(Context context){
		// The selection matches this row only, by primary key; the method returns the number of
		// rows changed.
		String selection="_ID = ?";
		String[] selectionArgs={String.valueOf(this._ID)};
		return context.getContentResolver().update(MembershipContract.CONTENT_URI, createContentValues(), selection, selectionArgs);
	}

	
	public boolean isMySelf(){
		// Returns false when no user is attached, as with members built by createGroupChatMember.
		return this.user!=null && Utils.isMySelf(this.user.getJidName());
	}
	public boolean isAdmin(){
		// Role 1 marks the admin and 0 a normal member; these are the values that discoveryAdmin
		// filters on and that SetNewMembers assigns.
		return this.role == 1;
	}
	public void setAdminRole(){
		this.role = 1;
	}
	public void setMemberRole(){
		this.role = 0;
	}

	public boolean canChangeInvite(){
		// Each can* check tests one flag against the mask, so other flags granted at the same time
		// don't change the answer.
		return ((this.permission & MembershipContract.PERMISSION_INVITE) != 0);
	}
	public boolean canChangeImage(){
		return ((this.permission & MembershipContract.PERMISSION_IMAGE) != 0);
	}
	public boolean canChangeName(){
		return ((this.permission & MembershipContract.PERMISSION_NAME) != 0);
	}


	/**
	 * aggiunge un permesso all'utente
	 */
	public void addPermission(short permission){
		// OR keeps the flags already set, so adding a flag that is already present leaves the mask
		// as it was.
		this.permission|=permission;
	}
	public void addPermission(String permission){
		// Maps a permission name from GroupChatPermission to its bit. An unknown name leaves
		// addPerm at 0, and OR with 0 changes nothing. A null name throws NullPointerException at
		// equals.
		short addPerm=0;
		if (permission.equals(GroupChatPermission.PERMISSION_NAME)){
			addPerm=MembershipContract.PERMISSION_NAME;
		} else if (permission.equals(GroupChatPermission.PERMISSION_INVITE)){
			addPerm=MembershipContract.PERMISSION_INVITE;
		} else if (permission.equals(GroupChatPermission.PERMISSION_IMAGE)){
			addPerm=MembershipContract.PERMISSION_IMAGE;
		}
		addPermission(addPerm);
	}


	/**
	 * cancella i membri di un gruppo
	 */
	public static void RemoveMembers(Context context, GroupChat chatGroup, ZenteraUser[] members){
		// With an empty members array only the group filter remains, so every membership of the
		// group is deleted.
		String selection="group_jid = ? ";
		List<String> slectionArg=new ArrayList<String>();
		slectionArg.add(chatGroup.getJidName());

		if (members.length>0)
		{
			// The list opens with one placeholder bound to members[0], and the loop adds one more
			// placeholder per member. With two members there are three placeholders and three
			// arguments, so the placeholder and argument counts always match.
			selection+="AND user_jid IN (?";
			slectionArg.add(members[0].getJidName());
			for (ZenteraUser user:members){
				selection+=",? ";
				slectionArg.add(user.getJidName());
			}
			selection+=")";
		}

		context.getContentResolver().delete(MembershipContract.CONTENT_URI, selection, slectionArg.toArray(new String[slectionArg.size()]));
	}


	/**
	 * discover admin
	 */
	private static final GroupChatMember discoveryAdmin(Context context, GroupChat groupChat){
		// Queries the join view using its prefixed column names and keeps only rows with role 1.
		String selection="Membership_GROUP_JID = ? AND Membership_ID_ROLE = ? ";
		String[] selectionArgs={groupChat.getJidName(), String.valueOf(1)};
		
		Cursor c=context.getContentResolver().query(MembersWithUsersContract.CONTENT_URI, null, selection, selectionArgs, null);
		GroupChatMember[] members= createGroupChatMemberWithUserCursor(c);
		// If several admin rows exist, the first one the cursor returns is used; if there are
		// none, the result is null.
		return members.length>0? members[0] : null;
	}

	/**
	 * imposta nel database i membri di un gruppo
	 */
	public static void SetNewMembers(Context context, GroupChat groupChat, ZenteraUser[] members, long timestamp)
	{
		//discover admin
		GroupChatMember oldAdmin=discoveryAdmin(context, groupChat);
		// userAdmin stays null when the group has no admin row, and every member then gets role 0.
		ZenteraUser userAdmin=null;
		if (oldAdmin!=null){
			userAdmin=oldAdmin.getUser();
		}

		// Each user becomes a fresh object with _ID 0 and permission 0, so every save is an
		// insert. Rows already stored for the group are not removed here.
		for (ZenteraUser user:members){
			short role=0;
			if (userAdmin!=null&&userAdmin.getJidName().equals(user.getJidName())){
				role=1;
			}

			GroupChatMember membership=new GroupChatMember(groupChat.getJidName(),
					user, role, timestamp, (short)0);
			try {
				membership.saveInDatabase(context);
			} catch (Exception e) {
				// A failed save for one member is skipped so that the remaining members are still
				// written.
				continue;
			}
		}
	}

	
	public static void ClearPermissionsForGroup(Context mContext, GroupChat mGroupChat){
		// One update sets the mask to 0 on every membership row of the group and leaves roles as
		// they are.
		String selection="group_jid = ?";
		String[] selectionArgs={mGroupChat.getJidName()};
		ContentValues cv=new ContentValues();
		cv.put("permission", (short)0);
		mContext.getContentResolver().update(MembershipContract.CONTENT_URI
				, cv, selection, selectionArgs);
	}

	/**
	 * Imposta i permessi degli utenti in base ai parametri direttamente nel database
	 * @return	array di GroupChatMember che sono stati modificati
	 */
	public static GroupChatMember[] setMembershipWhitPermission(Context context, GroupChat groupChat, GroupChatPermission[] permissions, long timestamp) 
			throws IllegalStateException, NullPointerException, Exception{
		// Keyed by user jid, so a user allowed under several permissions becomes one member whose
		// mask gathers each flag.
		Map<String, GroupChatMember> mermbersMap=new HashMap<String, GroupChatMember>();

		for (GroupChatPermission permission:permissions){

			//discover admin
			GroupChatMember oldAdmin=discoveryAdmin(context, groupChat);
			ZenteraUser userAdmin=null;
			if (oldAdmin!=null){
				userAdmin=oldAdmin.getUser();
			}

			for (ZenteraUser user: permission.getAllowedUser()){
				short role=0;
				if (userAdmin!=null&&userAdmin.getJidName().equals(user.getJidName())){
					role=1;
				}
				GroupChatMember membership=null;
				// A reused object already has its _ID from its first save, so later permissions
				// update that row instead of inserting a new one. It also keeps the role it was
				// created with. For example, a user allowed name and image ends up as one row
				// whose mask has both bits.
				if (mermbersMap.containsKey(user.getJidName())){
					membership=mermbersMap.get(user.getJidName());
				} else {
					membership=new GroupChatMember(groupChat.getJidName(),
							user, role, timestamp, (short)0);
				}
				Log.d(TAG, "setMembershipWhitPermission user "+user.getJidName() + " permission " +permission.getName());
				membership.addPermission(permission.getName());
				// Exceptions from saveInDatabase propagate to the caller, and rows saved before
				// the failure stay in the database.
				membership.saveInDatabase(context);
				mermbersMap.put(user.getJidName(), membership);
			}


		}

		List<GroupChatMember> members=new ArrayList<GroupChatMember>();

		// The result follows HashMap iteration order, not the order of the permissions or users
		// passed in.
		for (String key:mermbersMap.keySet()){
			members.add(mermbersMap.get(key));
		}

		return members.toArray(new GroupChatMember[members.size()]);
	}



	/**
	 * ritorna i membri di un gruppo con i dati degli utenti
	 */
	public static GroupChatMember[] getMembersForGroup(Context context, GroupChat groupChat){
		// Reads through the join view so that each member comes back with its user filled in.
		String selection="Membership_GROUP_JID = ?";
		String[] selectionArgs={groupChat.getJidName()};

		Cursor c=context.getContentResolver().query(MembersWithUsersContract.CONTENT_URI, null, selection, selectionArgs, null);
		return createGroupChatMemberWithUserCursor(c);
	}

	/**
	 * genera un set di GroupChatMember da un cursore
	 */
	public static GroupChatMember[] createGroupChatMember(Cursor c)
	{

		// Builds members with a null user, so isMySelf is false for them. The role, permission and
		// timestamp columns are read under their plain names.
		List<GroupChatMember> members=new ArrayList<GroupChatMember>();

		// A null cursor gives an empty array. A non-null cursor is read to the end and then
		// closed.
		if (c!=null){
			int membershipIdIndex=c.getColumnIndex("_ID");
			int membershipGroupJidIndex=c.getColumnIndex("group_jid");
			int membershipUserJidIndex=c.getColumnIndex("user_jid");
			int membershipIdRoldeIndex=c.getColumnIndex("id_role");
			int membershipTimestampIndex=c.getColumnIndex("timestamp");
			int membershipPermssionIndex=c.getColumnIndex("permission");

			while (c.moveToNext()){
				int membershipId=c.getInt(membershipIdIndex);
				String membershipGroupJid=c.getString(membershipGroupJidIndex);
				short membershipRole=c.getShort(membershipIdRoldeIndex);
				short membershipPermission=c.getShort(membershipPermssionIndex);
				long membershipTimestamp=c.getLong(membershipTimestampIndex);
				String membershipUserJid=c.getString(membershipUserJidIndex);
				GroupChatMember mGroupChatMember=new GroupChatMember(membershipGroupJid, null,
						membershipRole, membershipTimestamp, membershipPermission);
				mGroupChatMember.setID(membershipId);
				members.add(mGroupChatMember);
			}
			c.close();
		}
		return members.toArray(new GroupChatMember[members.size()]);
	}


	/**
	 * genera un array con i GroupChatMember passando comme cursor il riferimento che arriva da un join fra
	 * utenti sottoscritti, info e contatti
	 */
	public static GroupChatMember[] createGroupChatMemberWithUserCursor(Cursor c)
	{
		// The join can return a membership more than once, once per contact info. These maps keep
		// a single object per user jid, info id, contact id and membership id across the repeated
		// rows.
		Map<String, ZenteraUser>zenteraUsersMap=new HashMap<String, ZenteraUser>();
		Map<Integer, Info>infosMap=new HashMap<Integer, Info>();
		Map<Integer, Contact>contactMap=new HashMap<Integer, Contact>();
		Map<Integer, GroupChatMember>membersMap=new HashMap<Integer, GroupChatMember>();

		List<GroupChatMember> members=new ArrayList<GroupChatMember>();

		if (c!=null){
			int membershipIdIndex=c.getColumnIndex("Membership_ID");
			int membershipGroupJidIndex=c.getColumnIndex("Membership_GROUP_JID");
			int membershipUserJidIndex=c.getColumnIndex("Membership_USER_JID");
			int membershipIdRoldeIndex=c.getColumnIndex("Membership_ID_ROLE");
			int membershipTimestampIndex=c.getColumnIndex("Membership_TIMESTAMP");
			int membershipPermssionIndex=c.getColumnIndex("MEmbership_PERMISSION");

			int zenteraUserIdIndex=c.getColumnIndex("zenteraUser_with_info_ID");
			int zenteraUserJidIndex=c.getColumnIndex("zenteraUser_with_info_JID");
			int zenteraUserStatusIndex=c.getColumnIndex("zenteraUser_with_info_STATUS");
			int zenteraUserMoodIndex=c.getColumnIndex("zenteraUser_with_info_MOOD");
			int zenteraUserProfileImageMd5Index=c.getColumnIndex("zenteraUser_with_info_PROFILE_IMAGE_MD5");
			int zenteraUserAclIndex=c.getColumnIndex("zenteraUser_with_info_ACL");
			int zenteraUserNicknameIndex=c.getColumnIndex("zenteraUser_with_info_NICKNAME");
			int zenteraUserValueIndex=c.getColumnIndex("zenteraUser_with_info_VALUE");
			int zenteraUserDomainIndex=c.getColumnIndex("zenteraUser_with_info_DOMAIN");
			int zenteraUserTTLIndex=c.getColumnIndex("zenteraUser_with_info_TTL");

			int contactIdIndex=c.getColumnIndex("Contact_ID");
			int contactAliasIndex=c.getColumnIndex("Contact_ALIAS");
			int contactIdRubricaDeviceIndex=c.getColumnIndex("Contact_IDRUBRICADEVICE");
			int contactStatusIndex=c.getColumnIndex("Contact_STATUS");

			int infoIdIndex=c.getColumnIndex("Info_ID");
			int infoValueIndex=c.getColumnIndex("Info_VALUE");
			int infoStatusIndex=c.getColumnIndex("Info_STATUS");
			int infoTypeIndex=c.getColumnIndex("Info_TYPE");
			int infoContactIDIndex=c.getColumnIndex("Info_CONTACTID");
			int infoIdDeviceIdIndex=c.getColumnIndex("Info_IDPPHONEINPHO");


			while (c.moveToNext()){
				int membershipId=c.getInt(membershipIdIndex);
				String membershipGroupJid=c.getString(membershipGroupJidIndex);
				short membershipRole=c.getShort(membershipIdRoldeIndex);
				short membershipPermission=c.getShort(membershipPermssionIndex);
				long membershipTimestamp=c.getLong(membershipTimestampIndex);
				String membershipUserJid=c.getString(membershipUserJidIndex);
				String zenteraUserJid;
				int zenteraUserId=c.getInt(zenteraUserIdIndex);
				ZenteraUser zenteraUser=null;
				zenteraUserJid=c.getString(zenteraUserJidIndex);

				// A user is built only the first time its jid appears. Staff and ship jids get
				// their subclasses, built from the domain alone. All other jids get a ZenteraUser
				// filled from every user column.
				if (zenteraUsersMap.containsKey(zenteraUserJid)){
					zenteraUser=zenteraUsersMap.get(zenteraUserJid);
				} else {
					String zenteraUserStatus=c.getString(zenteraUserStatusIndex);
					String zenteraUserMood=c.getString(zenteraUserMoodIndex);
					String zenteraUserProfileImageMd5=c.getString(zenteraUserProfileImageMd5Index);
					int zenteraUserAcl=c.getInt(zenteraUserAclIndex);
					String zenteraUserNickname=c.getString(zenteraUserNicknameIndex);
					String zenteraUserValue=c.getString(zenteraUserValueIndex);
					String zenteraUserDomain=c.getString(zenteraUserDomainIndex);
					long zenteraUserTTL=c.getLong(zenteraUserTTLIndex);
					if (Utils.isStaffJabberId(zenteraUserJid)){
						zenteraUser=new ZenteraUserStaff(zenteraUserDomain);
					} else if (Utils.isShipUserJabberId(zenteraUserJid)){
						zenteraUser=new ShipUser(zenteraUserDomain);
					} else {
						zenteraUser=new ZenteraUser(zenteraUserJid, zenteraUserDomain, zenteraUserStatus, zenteraUserMood, zenteraUserProfileImageMd5, zenteraUserAcl, zenteraUserNickname, zenteraUserValue, zenteraUserTTL);
					}
					zenteraUser.setId(zenteraUserId);

					zenteraUsersMap.put(zenteraUserJid, zenteraUser);
				}

				// Each membership enters the result once, in the order it first appears in the
				// cursor, however many rows repeat it.
				if (!membersMap.containsKey(membershipId)){
					GroupChatMember mGroupChatMember=new GroupChatMember(membershipGroupJid, zenteraUser,
							membershipRole, membershipTimestamp, membershipPermission);
					mGroupChatMember.setID(membershipId);
					members.add(mGroupChatMember);
					membersMap.put(membershipId, mGroupChatMember);
				}

				// A null Contact_ID means the row has no linked contact, so no contact or info is
				// attached for that row.
				if (!c.isNull(contactIdIndex)){
					String contactAlias=c.getString(contactAliasIndex);
					int contactId=c.getInt(contactIdIndex);
					Contact contact=null;
					if (contactMap.containsKey(contactId)){
						contact=contactMap.get(contactId);
					} else {
						int contactIdRubricaDevice=c.getInt(contactIdRubricaDeviceIndex);
						int contactStatus=c.getInt(contactStatusIndex);
						contact=new Contact(contactAlias, contactIdRubricaDevice, contactStatus);
						contact.setId(contactId);
						contactMap.put(contactId, contact);
					}

					Info info=null;
					int infoId=c.getInt(infoIdIndex);

					// A new Info takes its alias from the contact resolved just above, which may
					// be a cached instance.
					if (infosMap.containsKey(infoId)){
						info=infosMap.get(infoId);
					} else {
						String infoValue=c.getString(infoValueIndex);
						int infoStatus=c.getInt(infoStatusIndex);
						String infoType=c.getString(infoTypeIndex);
						int infoContactId=c.getInt(infoContactIDIndex);
						int infoIdDevice=c.getInt(infoIdDeviceIdIndex);
						info=new Info(infoValue, contact.getAlias(), infoType, infoContactId, infoIdDevice, infoStatus);
						info.setId(infoId);
						infosMap.put(infoId, info);
					}

					// Links the info to its contact and adds it to the user shared by every member
					// with that jid.
					info.setContact(contact);
					zenteraUser.addInfo(info);
				}

			}
			// The cursor is closed here after all rows are read, so callers must not reuse it.
			c.close();
		}
		return members.toArray(new GroupChatMember[members.size()]);
	}

}
