/*
 * Models a per-recipient status record for a message uid, stores it through a content provider at
 * ReceiptContract.CONTENT_URI, and rebuilds these records with their users from a joined cursor.
 * Status is a bitmask built from the Properties flags: setReceipted and setReaded OR bits in, and
 * isReceipted and isReaded test them with AND. The private _ID ties an instance to its row. When
 * it is zero, saveInDatabase inserts and keeps the id parsed from the returned URI, and any later
 * call updates that row instead. createReceiptsWithUser fills _ID and user directly from query
 * rows, so the receipts it returns update on save.
 */
package zentera.application.chat.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zentera.application.chat.messages.contract.ReceiptContract;
import zentera.application.contacts.Contact;
import zentera.application.contacts.Info;
import zentera.application.contacts.ShipUser;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.ZenteraUserStaff;
import zentera.application.utilis.Utils;

/**
 * Holds message uid, uid domain, recipient JID, status bits and timestamp; instances made with the
 * constructor start with _ID zero and no user.
 */
@Deprecated
public class Receipt {
	
	/**
	 * Message uid this receipt belongs to, written to the uidMessage column.
	 */
	private long uId;
	private String uIDDomain;
	private String jabberId;
	/**
	 * Bitmask of Properties.status values, public so callers can read or set it directly; for
	 * example 0x0030 means both RECEIPT (0x0010) and DISPLAYED (0x0020) are set.
	 */
	public int status;
	/**
	 * Receipt time, stored in the timestamp column.
	 */
	private long when;
	/**
	 * Set only by createReceiptsWithUser; stays null for receipts made with the constructor.
	 */
	private ZenteraUser user;
	
	/**
	 * enum per gli extended status flags
	 * 
	 */
	@SuppressWarnings("unused")
	public enum Properties {
		/**
		 * Every value other than NONE is a single distinct bit, so flags can be combined with OR
		 * and tested with AND without clashing; NONE is zero and sets nothing.
		 */
		NONE("none", 0X0000),
		RECEIPT("receipt", 0X0010),
		DISPLAYED("displayed", 0X0020),
		PLAYED("played", 0X0040),
		LIKE("like", 0X0080),
		DONTLIKE("dontlike", 0X0100),
		PREFERRED("preferred", 0X0200),
		LOVE("love", 0X0400);
		
		/**
		 * Bit value of the flag as used in Receipt.status.
		 */
		public final int status;
		/**
		 * Text name that getByKey matches without regard to case.
		 */
		public final String key;
		
		private Properties(String key, int status) {
			this.status = status;
			this.key = key;
		}
		
		/**
		 * Compares the key with each flag name ignoring case, so "Displayed" gives DISPLAYED;
		 * null, "none" and any unknown text all give NONE.
		 */
		public static Properties getByKey(String key) {
			if(key == null) {
				return NONE;
			} else if(key.equalsIgnoreCase(RECEIPT.key)) {
				return RECEIPT;
			} else if(key.equalsIgnoreCase(DISPLAYED.key)) {
				return DISPLAYED;
			} else if(key.equalsIgnoreCase(PLAYED.key)) {
				return PLAYED;
			} else if(key.equalsIgnoreCase(LIKE.key)) {
				return LIKE;
			} else if(key.equalsIgnoreCase(DONTLIKE.key)) {
				return DONTLIKE;
			} else if(key.equalsIgnoreCase(PREFERRED.key)) {
				return PREFERRED;
			} else if(key.equalsIgnoreCase(LOVE.key)) {
				return LOVE;
			}
			
			return NONE;
		}
	};
	
	/**
	 * Leaves _ID at zero, so the first saveInDatabase inserts a new row, and leaves user null.
	 */
	public Receipt(long uId, String uIDDomain, String jabberId, long when, int status) {
		this.uId = uId;
		this.uIDDomain = uIDDomain;
		this.jabberId = jabberId;
		this.status = status;
		this.when = when;
	}
	
	/**
	 * Maps the fields to provider column names; both insert and update use this.
	 */
	public ContentValues createContentValues() {
		ContentValues cv = new ContentValues();
		// _ID is put only when nonzero, so a fresh insert carries no id and the provider picks
		// one.
		if (_ID != 0)
			cv.put("_ID",_ID);
		cv.put("uidMessage", uId);
		cv.put("uid_domain", uIDDomain);
		cv.put("jabberid", jabberId);
		cv.put("status", status);
		cv.put("timestamp", when);
		return cv;
	}
	
	/**
	 * Row id in the provider; zero means not yet stored. Set by saveInDatabase after an insert, or
	 * by createReceiptsWithUser from the Receipts_ID column.
	 */
	private int _ID ;
	
	/**
	 * @return il receipt in modo da concatenare le funzioni
	 */
	public Receipt saveInDatabase (Context context)throws IllegalStateException,NullPointerException,Exception {
		// A nonzero _ID means the row exists, so the values overwrite it in place; the update's
		// row count is not checked.
		if (_ID != 0 )
			updateInDatabase(context);
		else {
			// Insert returns the new row's URI and its last path segment is parsed as the id; a
			// non-numeric segment makes Integer.valueOf throw NumberFormatException.
			Uri uri = context.getContentResolver().insert(ReceiptContract.CONTENT_URI,createContentValues());
			if  (uri != null) {
				_ID = Integer.valueOf(uri.getLastPathSegment());
			}else{
				// A null URI means nothing was stored; _ID stays zero, so a later call tries the
				// insert again.
				throw new IllegalStateException("saveInDatabase uri returned null");
			}	
		}
		return this;
	}
	
	/**
	 * Matches the row by _ID and returns how many rows the resolver changed.
	 */
	private int updateInDatabase(Context context) {
		String where = "_ID = ?";
		String[] selectionArgs = new String[]{String.valueOf(_ID)};
		return context.getContentResolver().update(ReceiptContract.CONTENT_URI, createContentValues(), where, selectionArgs);
	}
	
	
	/**
	 * True when the RECEIPT bit is set, whatever other bits are set; status 0x0030 gives true.
	 */
	public boolean isReceipted() {
		return (status & Properties.RECEIPT.status) != 0;
	}
	public boolean isReaded() {
		return (status & Properties.DISPLAYED.status) != 0;
	}

	/**
	 * OR leaves the other bits untouched and repeating it changes nothing; the change stays in
	 * memory until saveInDatabase.
	 */
	public Receipt setReceipted() {
		status |= Properties.RECEIPT.status;
		return this;
	}
	/**
	 * Sets the DISPLAYED bit (0x0020), so status 0x0010 becomes 0x0030.
	 */
	public Receipt setReaded(){
		status |= Properties.DISPLAYED.status;
		return this;
	}
	
	/**
	 * @return ritorna il valore uid del messaggio. Non utilizzare il setter a meno che non si sappia quello che si sta facendo.
	 */
	public long getuId() {
		return uId;
	}
	
	/**
	 * IL VALORE UId E' ONLY-READ
	 * @param uId l'unico motivo per cui dovresti avere questo setter e' se fai il refactoring di questa classe.
	 */
	public void setuId(long uId){
		this.uId = uId;
	}

	public String getuIDDomain() {
		return uIDDomain;
	}

	public void setuIDDomain(String uIDDomain) {
		this.uIDDomain = uIDDomain;
	}
	
	public long getWhen() {
		return when;
	}

	public void setWhen(long when) {
		this.when = when;
	}
	
	/**
	 * Returns the recipient JID; there is no setter for it.
	 */
	public String getJid() {
		return jabberId;
	}
	
	/**
	 * Null unless the receipt came from createReceiptsWithUser.
	 */
	public ZenteraUser getUser() {
		return user;
	}
	
	/**
	 * Builds one Receipt per cursor row. Users are shared by JID, and contacts and infos by id, so
	 * rows that repeat a JID get the same ZenteraUser instance. A null cursor gives an empty array.
	 * Any other cursor is closed before returning.
	 */
	public static Receipt[] createReceiptsWithUser(Cursor cursor) {
		Map<String, ZenteraUser> zenteraUsersMap = new HashMap<String, ZenteraUser>();
		Map<Integer, Info> infosMap = new HashMap<Integer, Info>();
		Map<Integer, Contact> contactMap = new HashMap<Integer, Contact>();
		
		List<Receipt> receipts = new ArrayList<Receipt>();
		if (cursor != null) {
			// Column indices are looked up once, before the loop; getColumnIndex returns -1 for a
			// name the cursor lacks.
			int receiptIdIndex = cursor.getColumnIndex("Receipts_ID");
			int receiptUidIndex = cursor.getColumnIndex("Receipts_UID_MESSAGE");
			int receiptUidDomainIndex = cursor.getColumnIndex("Receipts_UID_DOMAIN");
			int receiptJabberidIndex = cursor.getColumnIndex("Receipts_JABBERID");
			int receiptStatusIndex = cursor.getColumnIndex("Receipts_STATUS");
			int receiptTimestampIndex = cursor.getColumnIndex("Receipts_TIMESTAMP");
				
			int zenteraUserIdIndex = cursor.getColumnIndex("zenteraUser_with_info_ID");
			int zenteraUserJidIndex = cursor.getColumnIndex("zenteraUser_with_info_JID");
			int zenteraUserStatusIndex = cursor.getColumnIndex("zenteraUser_with_info_STATUS");
			int zenteraUserMoodIndex = cursor.getColumnIndex("zenteraUser_with_info_MOOD");
			int zenteraUserProfileImageMd5Index =  cursor.getColumnIndex("zenteraUser_with_info_PROFILE_IMAGE_MD5");
			int zenteraUserAclIndex = cursor.getColumnIndex("zenteraUser_with_info_ACL");
			int zenteraUserNicknameIndex = cursor.getColumnIndex("zenteraUser_with_info_NICKNAME");
			int zenteraUserValueIndex = cursor.getColumnIndex("zenteraUser_with_info_VALUE");
			int zenteraUserDomainIndex = cursor.getColumnIndex("zenteraUser_with_info_DOMAIN");
			int zenteraUserTTLIndex = cursor.getColumnIndex("zenteraUser_with_info_TTL");
			
	    	int contactIdIndex = cursor.getColumnIndex("Contact_ID");
			int contactAliasIndex = cursor.getColumnIndex("Contact_ALIAS");
			int contactIdRubricaDeviceIndex = cursor.getColumnIndex("Contact_IDRUBRICADEVICE");
			int contactStatusIndex = cursor.getColumnIndex("Contact_STATUS");
					
			int infoIdIndex = cursor.getColumnIndex("Info_ID");
			int infoValueIndex = cursor.getColumnIndex("Info_VALUE");
			int infoStatusIndex = cursor.getColumnIndex("Info_STATUS");
			int infoTypeIndex = cursor.getColumnIndex("Info_TYPE");
			int infoContactIDIndex = cursor.getColumnIndex("Info_CONTACTID");
			int infoIdDeviceIdIndex = cursor.getColumnIndex("Info_IDPPHONEINPHO");
			
			// Each row yields one Receipt, added to the list before its user is resolved.
			while (cursor.moveToNext()) {
				int receiptId = cursor.getInt(receiptIdIndex);
				long reciptUid = cursor.getLong(receiptUidIndex);
				String receiptUidDomain = cursor.getString(receiptUidDomainIndex);
				String receiptJabberid = cursor.getString(receiptJabberidIndex);
				int receiptStatus = cursor.getInt(receiptStatusIndex);
				long receiptTimestamp = cursor.getLong(receiptTimestampIndex);
				
				Receipt receipt = new Receipt(reciptUid, receiptUidDomain, receiptJabberid, receiptTimestamp, receiptStatus);
				// Setting _ID here makes a later saveInDatabase update this row rather than insert
				// a copy.
				receipt._ID = receiptId;
				receipts.add(receipt);
				
				int zenteraUserId = cursor.getInt(zenteraUserIdIndex);
				String zenteraUserJid = cursor.getString(zenteraUserJidIndex);
				ZenteraUser zenteraUser;
				// The first row for a JID builds the user and later rows reuse it, so its id and
				// fields come from that first row.
				if (zenteraUsersMap.containsKey(zenteraUserJid)) {
					zenteraUser = zenteraUsersMap.get(zenteraUserJid);
				} else {
					String zenteraUserStatus = cursor.getString(zenteraUserStatusIndex);
					String zenteraUserMood = cursor.getString(zenteraUserMoodIndex);
					String zenteraUserProfileImageMd5 = cursor.getString(zenteraUserProfileImageMd5Index);
					int zenteraUserAcl = cursor.getInt(zenteraUserAclIndex);
					String zenteraUserNickname = cursor.getString(zenteraUserNicknameIndex);
					String zenteraUserValue = cursor.getString(zenteraUserValueIndex);
					String zenteraUserDomain = cursor.getString(zenteraUserDomainIndex);
					long zenteraUserTTL = cursor.getLong(zenteraUserTTLIndex);
					
					// Staff and ship JIDs get users built from the domain alone; the other user
					// columns read above are passed only to a plain ZenteraUser.
					if(Utils.isStaffJabberId(zenteraUserJid))
						zenteraUser = new ZenteraUserStaff(zenteraUserDomain);
					else if(Utils.isShipUserJabberId(zenteraUserJid)) {
						zenteraUser = new ShipUser(zenteraUserDomain);
					} else {
						zenteraUser = new ZenteraUser(zenteraUserJid, zenteraUserDomain, zenteraUserStatus, zenteraUserMood, zenteraUserProfileImageMd5, zenteraUserAcl, zenteraUserNickname, zenteraUserValue, zenteraUserTTL);
					}
					zenteraUser.setId(zenteraUserId);
					zenteraUsersMap.put(zenteraUserJid, zenteraUser);
				}
				receipt.user = zenteraUser;
				
				// Contact and info are attached only when this row has a non-null Contact_ID.
				if (!cursor.isNull(contactIdIndex)) {
					int contactId = cursor.getInt(contactIdIndex);
					String contactAlias = cursor.getString(contactAliasIndex);
					Contact contact;
					// Contacts are shared by id across rows, so an Info built on a later row links
					// to the contact instance built first.
					if(contactMap.containsKey(contactId)) {
						contact = contactMap.get(contactId);
					} else {
						int contactIdRubricaDevice = cursor.getInt(contactIdRubricaDeviceIndex);
						int contactStatus = cursor.getInt(contactStatusIndex);
						contact = new Contact(contactAlias, contactIdRubricaDevice, contactStatus);
						contact.setId(contactId);
						contactMap.put(contactId, contact);
					}
					
					int infoId = cursor.getInt(infoIdIndex);
					Info info;
					if(infosMap.containsKey(infoId)) {
						info = infosMap.get(infoId);
					} else {
						String infoValue = cursor.getString(infoValueIndex);
						int infoStatus = cursor.getInt(infoStatusIndex);
						String infoType = cursor.getString(infoTypeIndex);
						int infoContactId = cursor.getInt(infoContactIDIndex);
						int infoIdDevice = cursor.getInt(infoIdDeviceIdIndex);
						// The Info takes its alias from the contact object, not from a column of
						// its own.
						info = new Info(infoValue, contact.getAlias(), infoType, infoContactId, infoIdDevice, infoStatus);
						info.setId(infoId);
						infosMap.put(infoId, info);
					}
					// These run on every row that has a contact, including rows whose Info came
					// from the cache.
					info.setContact(contact);
					zenteraUser.addInfo(info);
				}
			}
			// Closed only after every row has been read, so the caller must not reuse the cursor.
			cursor.close();
		}
		// Sized toArray; a null cursor or a cursor with no rows gives a zero-length array.
		return receipts.toArray(new Receipt[receipts.size()]);
	}
}
