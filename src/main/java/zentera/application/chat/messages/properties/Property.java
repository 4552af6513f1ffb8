/*
 * Models per-message properties such as receipt, displayed, played, like, dontlike, preferred and
 * favorite. Each property is identified by the message's uid@domain and the jabber id that set it,
 * and concrete subclasses supply the key, forward rule and colour. A static cache maps
 * "uid@domain" to a map from jabber id to that sender's properties, and every cache method locks
 * on the outer map so each lookup-then-modify step is atomic. Instances are stored through the
 * content resolver at PropertiesContract.CONTENT_URI: saveInDatabase inserts while _ID is 0 and
 * updates afterwards, then pushes the property's timestamp into the sync marks. Two factories
 * rebuild instances from cursors, one from plain property columns and one from a joined row that
 * also builds ZenteraUser, Contact and Info objects.
 */
package zentera.application.chat.messages.properties;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zentera.application.chat.messages.contract.PropertiesContract;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.Info;
import zentera.application.contacts.ShipUser;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.ZenteraUserStaff;
import zentera.application.utilis.Utils;

public abstract class Property {
	
	//cache property map:
	private static final Map<String, Map<String, List<Property>>> propertiesMap = new ConcurrentHashMap<String, Map<String, List<Property>>>(); 
	
	/**
	 * Metodo usato per pulire la mappa di cache delle properties
	 */
	public static void clearAllProperties() {
		synchronized (propertiesMap) {
			propertiesMap.clear();
		}
	}
	
	/**
	 * Metodo usato per inserire delle properties all'interno della cache
	 */
	public static void putInMap(Property[] properties) {
		// Appends each property under its message key and jabber id, creating the inner map and
		// list on first use. There is no duplicate check, so putting the same property twice
		// leaves two entries that every getProperties variant will return.
		synchronized (propertiesMap) {
			for(Property property : properties) {
				// The key is uId + "@" + uIDDomain, so uId 42 with domain "d" gives "42@d", which
				// is the exact string callers must pass to getProperties and removeProperties.
				Map<String, List<Property>> userPropsMap = propertiesMap.get(String.valueOf(property.uId)+"@"+property.uIDDomain);
				if(userPropsMap == null) {
					userPropsMap = new HashMap<String, List<Property>>();
					propertiesMap.put(String.valueOf(property.uId)+"@"+property.uIDDomain, userPropsMap);
				}
				List<Property> oldProperties = userPropsMap.get(property.jabberId);
				if(oldProperties == null) {
					oldProperties = new ArrayList<Property>();
					userPropsMap.put(property.jabberId, oldProperties);
				}
				oldProperties.add(property);		
			}
		}
	}
	
	/**
	 * Metodo usato per recuperare tutte le properties di un certo uid@uidDomain
	 * @param uidATuidDomain
	 */
	public static Property[] getProperties(String uidATuidDomain) {
		// Gathers the message's properties across all senders into a new array, so callers can
		// iterate outside the lock. The Property objects themselves are still the ones held in the
		// cache. An unknown message key yields an empty array, never null.
		List<Property> propsList = new ArrayList<Property>();
		synchronized (propertiesMap) {
			Map<String, List<Property>> userPropsMap = propertiesMap.get(uidATuidDomain);
			if(userPropsMap == null) {
				return propsList.toArray(new Property[propsList.size()]);
			}
			for(String key : userPropsMap.keySet()) {
				propsList.addAll(userPropsMap.get(key));
			}
		}
		return propsList.toArray(new Property[propsList.size()]);		
	}
	
	/**
	 * Metodo usato per recuperare le properties di un utente fatte da uno specifico uuid
	 * @param uidATuidDomain
	 * @param jid
	 */
	public static Property[] getProperties(String uidATuidDomain, String jid) {
		// Returns only the list stored under this sender's jabber id. A null jid matches
		// properties saved with a null jabberId, because HashMap accepts a null key.
		List<Property> propsList = new ArrayList<Property>();
		synchronized (propertiesMap) {
			Map<String, List<Property>> userPropsMap = propertiesMap.get(uidATuidDomain);
			if(userPropsMap == null) {
				return propsList.toArray(new Property[propsList.size()]);
			}
			if(userPropsMap.containsKey(jid)) {
				propsList.addAll(userPropsMap.get(jid));
			}
		}
		return propsList.toArray(new Property[propsList.size()]);		
	}
	
	/**
	 * Metodo usato per recuperare una property di uno specifico utente piu' la jid 
	 * di un utente se presente
	 */
	public static Property[] getProperties(String uidATuidDomain, String jid, String key) {
		// Keys are compared ignoring case, so "LIKE" matches a property whose getProperyKey
		// returns "like". More than one entry can match when the same property was put twice.
		List<Property> propsList = new ArrayList<Property>();
		synchronized (propertiesMap) {
			Map<String, List<Property>> userPropsMap = propertiesMap.get(uidATuidDomain);
			if(userPropsMap == null) {
				return propsList.toArray(new Property[propsList.size()]);
			}
			if(userPropsMap.containsKey(jid)) {
				List<Property> userPropsList = userPropsMap.get(jid);
				for(Property prop : userPropsList) {
					if(prop.getProperyKey().equalsIgnoreCase(key)) {
						propsList.add(prop);
					}
				}
			}
		}
		return propsList.toArray(new Property[propsList.size()]);
	}
	
	/**
	 * Metodo usato per rimuovere una specifica property da una cache di properties
	 * N.B. Il metodo ha dei side-effects
	 */
	public static Property removeProperties(String uidATuidDomain, String jid, String key) {
		// Returns null when the message, the jid or the key is absent. Otherwise the first
		// case-insensitive match is taken out of that sender's list and returned. An emptied inner
		// list or map stays in the cache.
		Property property = null;
		synchronized (propertiesMap) {
			Map<String, List<Property>> userPropsMap = propertiesMap.get(uidATuidDomain);
			if(userPropsMap == null) {
				return property;
			}
			List<Property> propertyList = userPropsMap.get(jid);
			if(propertyList == null) {
				return property;
			}
			for(Property p : propertyList) {
				if(p.getProperyKey().equalsIgnoreCase(key)) {
					property = p;
					break;
				}
			}
			// The removal happens after the loop has ended, because removing during the for-each
			// would throw ConcurrentModificationException.
			if(property != null) {
				//Side effect
				propertyList.remove(property);
			}	
		}
        return property;
	}

	//database field
	private int _ID;
	private long uId;
	private String uIDDomain;
	/**
	 * Sender of the property; a null value or the local account's jabber id makes the property
	 * outbound.
	 */
	private String jabberId;
	/**
	 * Saved in the "timestamp" column and fed into the sync marks by sanitazeTimestamp.
	 */
	private long when;
	private long clientTimestamp;
	/**
	 * Only filled by createPropteriesWithUser; it stays null for properties built any other way.
	 */
	private ZenteraUser user; 
	private String propertyValue;
	
	/**
	 * _ID stays 0 and user stays null here; subclasses supply their key through getProperyKey.
	 */
	protected Property(long uId, String uIDDomain, String jabberId, String propertyValue, long when, long clientTimestamp) {
		this.uId = uId;
		this.uIDDomain = uIDDomain;
		this.jabberId = jabberId;
		this.when = when;
		this.clientTimestamp = clientTimestamp;
		this.propertyValue = propertyValue;
	}
	
	/**
	 * _ID is added only when non-zero, so an insert lets the provider assign the row id. The
	 * column names written here are the ones createPropteries reads back.
	 */
	public ContentValues createContentValues() {
		ContentValues cv = new ContentValues();
		if(_ID != 0) {
			cv.put("_ID", _ID);
		}
		cv.put("uidMessage", uId);
		cv.put("uid_domain", uIDDomain);
		cv.put("jabberid", jabberId);
		cv.put("propertyKey", getProperyKey());
		cv.put("properyValue", propertyValue);
		cv.put("timestamp", when);
		cv.put("client_timestamp", clientTimestamp);
		return cv;
	}
	
	/**
	 * After a write the sender-specific sync timestamp is updated. An update touching 0 rows skips
	 * that step without error. An insert that returns a null Uri throws IllegalStateException, and
	 * a non-numeric last segment makes Integer.valueOf throw NumberFormatException.
	 */
	public Property saveInDatabase(Context context) throws IllegalStateException,NullPointerException,Exception {
		if(_ID != 0) {
			int res = updateInDatabase(context);
			if(res > 0) {
				sanitazeTimestamp(context);
			}
		} else {
			Uri uri = context.getContentResolver().insert(PropertiesContract.CONTENT_URI,createContentValues());
			if(uri == null) { //Qualcosa va storto
				throw new IllegalStateException("saveInDatabase uri returned null");
			}
			// The returned Uri's last path segment is the new row id, so a Uri ending in "/17"
			// sets _ID to 17 and later saves become updates.
			_ID = Integer.valueOf(uri.getLastPathSegment());
			sanitazeTimestamp(context);
		}
		return this;
	}
	
	/**
	 * Deletes the row by _ID only and leaves the cache untouched; removeProperties must be called
	 * separately. A never-saved property has _ID 0, so the delete targets row id 0.
	 */
	public Property deleteFromDatabase(Context context) {
		String whereClause = "_ID = ?";
	    String[] args = {String.valueOf(_ID)};
	    context.getContentResolver().delete(PropertiesContract.CONTENT_URI,whereClause,args);
	    return this;
	}
	
	public boolean isOutbound(Context context) {
		// The jabber id comparison ignores case.
		return (jabberId==null || jabberId.equalsIgnoreCase(ZenteraConfigurationManager.getJabberId(context)));
	}
	
	/**
	 * Outbound properties move the "last-sync-ts-s" mark and inbound ones move "last-sync-ts-r",
	 * both using when as the value.
	 */
	private void sanitazeTimestamp(Context context) {
		Map<String, Long> timestamps = new HashMap<String, Long>();
		if(isOutbound(context)) {
			timestamps.put("last-sync-ts-s", when);
		} else {
			timestamps.put("last-sync-ts-r", when);
		}
		ZenteraConfigurationManager.sanitazzeTS(context, timestamps);
	}
	
	/**
	 * Returns the count of updated rows; saveInDatabase treats any count above 0 as success.
	 */
	private int updateInDatabase(Context context) {
		String whereClause = "_ID = ?";
	    String[] args = {String.valueOf(_ID)};
	    return context.getContentResolver().update(PropertiesContract.CONTENT_URI,createContentValues(),whereClause,args);
	}
	
	public int getID() {
		return _ID;
	}

	public long getuId() {
		return uId;
	}

	public String getuIDDomain() {
		return uIDDomain;
	}

	public String getJabberId() {
		return jabberId;
	}

	public long getWhen() {
		return when;
	}
	
	/**
	 * Changes only the in-memory field; saveInDatabase must run again for the database to see it.
	 */
	public Property setWhen(long when) {
		this.when = when;
		return this;
	}
	
	public long getClientTimestamp() {
		return clientTimestamp;
	}
	
	public ZenteraUser getUser() {
		return user;
	}

	/**
	 * Metodo che restituisce la chiave unica della properties
	 */
	public String getPropertyUniqueKey() {
		// equals uses this identity, e.g. uId 42, domain "d", jid "a@b" and key "like" give
		// "42@d@a@b@like".
		return String.valueOf(uId)+"@"+uIDDomain+"@"+jabberId+"@"+getProperyKey();
	}
	
	/**
	 * Metodo usato per creare delle properties a partire da un cursore che dovra contenere 
	 * tutti i campi sia di zenteraUser, sia di Contact, di Info e delle properties
	 */
	public static Property[] createPropteriesWithUser(Cursor cursor) {
		// These maps share objects across rows: users by jid, contacts by contact id and infos by
		// info id. As a result, a user repeated over many property rows becomes one instance.
		Map<String, ZenteraUser> zenteraUsersMap = new HashMap<String, ZenteraUser>();
		Map<Integer, Info> infosMap = new HashMap<Integer, Info>();
		Map<Integer, Contact> contactMap = new HashMap<Integer, Contact>();
		List<Property> properties = new ArrayList<Property>();
		if(cursor != null) {
			 // All these columns must be in the projection, since getColumnIndex returns -1 for a
			 // name it cannot find.
			 int propertyIdIndex = cursor.getColumnIndex("Properties_ID");
			 int propertyUidIndex = cursor.getColumnIndex("Properties_UID_MESSAGE");
			 int propertyUidDomainIndex = cursor.getColumnIndex("Properties_UID_DOMAIN");
			 int propertyJabberidIndex = cursor.getColumnIndex("Properties_JABBERID");
			 int propertyKeyIndex = cursor.getColumnIndex("Properties_PROPERTY_KEY");
			 int propertyValueIndex = cursor.getColumnIndex("Properties_VALUE");
			 int propertyTimestampIndex = cursor.getColumnIndex("Properties_TIMESTAMP");
			 int propertyClientTimestampIndex = cursor.getColumnIndex("Properties_CLIENT_TIMESTAMP");
			 //zenteraUser_with_info
			 int zenteraUserIdIndex = cursor.getColumnIndex("zenteraUser_with_info_ID");
			 int zenteraUserJidIndex = cursor.getColumnIndex("zenteraUser_with_info_JID");
			 int zenteraUserStatusIndex = cursor.getColumnIndex("zenteraUser_with_info_STATUS");
			 int zenteraUserMoodIndex = cursor.getColumnIndex("zenteraUser_with_info_MOOD");
			 int topctocUserProfileImageMd5Index = 
					 cursor.getColumnIndex("zenteraUser_with_info_PROFILE_IMAGE_MD5");
			 int zenteraUserAclIndex = cursor.getColumnIndex("zenteraUser_with_info_ACL");
			 int zenteraUserNicknameIndex = cursor.getColumnIndex("zenteraUser_with_info_NICKNAME");
			 int zenteraUserValueIndex = cursor.getColumnIndex("zenteraUser_with_info_VALUE");
			 int zenteraUserDomainIndex = cursor.getColumnIndex("zenteraUser_with_info_DOMAIN");
			 int zenteraUserTTLIndex = cursor.getColumnIndex("zenteraUser_with_info_TTL");
			 //Contact
			 int contactIdIndex = cursor.getColumnIndex("Contact_ID");
			 int contactAliasIndex = cursor.getColumnIndex("Contact_ALIAS");
			 int contactIdRubricaDeviceIndex = cursor.getColumnIndex("Contact_IDRUBRICADEVICE");
			 int contactStatusIndex = cursor.getColumnIndex("Contact_STATUS");
			 //Info
			 int infoIdIndex = cursor.getColumnIndex("Info_ID");
			 int infoValueIndex = cursor.getColumnIndex("Info_VALUE");
			 int infoStatusIndex = cursor.getColumnIndex("Info_STATUS");
			 int infoTypeIndex = cursor.getColumnIndex("Info_TYPE");
			 int infoContactIDIndex = cursor.getColumnIndex("Info_CONTACTID");
			 int infoIdDeviceIdIndex = cursor.getColumnIndex("Info_IDPPHONEINPHO");
			 // A fresh cursor sits before the first row, so moveToNext reads from the start. The
			 // loop consumes the cursor, which is closed afterwards, so callers must not reuse it.
			 while(cursor.moveToNext()) {
				 // Properties 
				 int propertyId = cursor.getInt(propertyIdIndex);
				 long propertyUid = cursor.getLong(propertyUidIndex);
				 String propertytUidDomain = cursor.getString(propertyUidDomainIndex);
				 String propertyJabberid = cursor.getString(propertyJabberidIndex);
				 String propertyKey = cursor.getString(propertyKeyIndex);
				 cursor.getString(propertyValueIndex);
				 long propertyTimestamp = cursor.getLong(propertyTimestampIndex);
				 long propertyClientTimestamp = cursor.getLong(propertyClientTimestampIndex);
				 Property property;
				 // Maps the stored key to its subclass, ignoring case. A row with any other key is
				 // skipped whole, including its user and contact columns.
				 if(propertyKey.equalsIgnoreCase("receipt")) {
					 property = new ReceiptProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("displayed")) {
					 property = new DisplayedProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("played")) {
					 property = new PlayedProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("like")) {
					 property = new LikeProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("dontlike")) {
					 property = new DontLikeProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("preferred")) {
					 property = new PreferredProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("favorite")) {
					 property = new FavoriteProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else { 
					 // Chiave sconosciuta parto e passo all'altra property
					 continue;
				 }
				 // Set directly because the constructors do not take an id; it makes a later
				 // saveInDatabase update this row instead of inserting a new one.
				 property._ID = propertyId;
				 properties.add(property);
				 int zenteraUserId = cursor.getInt(zenteraUserIdIndex);
				 String zenteraUserJid = cursor.getString(zenteraUserJidIndex);
				 ZenteraUser zenteraUser;
				 // Rows with the same user jid share one ZenteraUser. Only the first such row's
				 // user columns are read, and infos from later rows accumulate on that same
				 // object.
				 if(zenteraUsersMap.containsKey(zenteraUserJid)) {
					 zenteraUser = zenteraUsersMap.get(zenteraUserJid);
				 } else {
					 String zenteraUserStatus = cursor.getString(zenteraUserStatusIndex);
					 String zenteraUserMood = cursor.getString(zenteraUserMoodIndex);
					 String zenteraUserProfileImageMd5 = cursor.getString(topctocUserProfileImageMd5Index);
					 int zenteraUserAcl = cursor.getInt(zenteraUserAclIndex);
					 String zenteraUserNickname = cursor.getString(zenteraUserNicknameIndex);
					 String zenteraUserValue = cursor.getString(zenteraUserValueIndex);
					 String zenteraUserDomain = cursor.getString(zenteraUserDomainIndex);
					 long zenteraUserTTL = cursor.getLong(zenteraUserTTLIndex);
					 // Staff and ship jids build their special user types from the domain alone,
					 // so the other user columns read above are used only for a regular
					 // ZenteraUser. setId still runs for every type.
					 if(Utils.isStaffJabberId(zenteraUserJid)) {
						 zenteraUser = new ZenteraUserStaff(zenteraUserDomain);
					 }
					 else if (Utils.isShipUserJabberId(zenteraUserJid))
						 zenteraUser = new ShipUser(zenteraUserDomain);
					 else {
					 	zenteraUser = new ZenteraUser(
								zenteraUserJid,
								zenteraUserDomain,
								zenteraUserStatus,
								zenteraUserMood,
								zenteraUserProfileImageMd5,
								zenteraUserAcl,
								zenteraUserNickname,
								zenteraUserValue,
								zenteraUserTTL
						);
					 }
					zenteraUser.setId(zenteraUserId);
					zenteraUsersMap.put(zenteraUserJid, zenteraUser);
				 }
				 property.user = zenteraUser;
				 // A null Contact_ID means the row has no contact, and then no Info is read or
				 // attached either.
				 if(!cursor.isNull(contactIdIndex)) {
					 int contactId = cursor.getInt(contactIdIndex);
					 String contactAlias = cursor.getString(contactAliasIndex);
					 Contact contact;
					 if(contactMap.containsKey(contactId)) {
						 contact = contactMap.get(contactId);
					 } else {
						 int contactIdRubricaDevice = cursor.getInt(contactIdRubricaDeviceIndex);
						 int contactStatus = cursor.getInt(contactStatusIndex);
						 contact = new Contact(
								 contactAlias, 
								 contactIdRubricaDevice, 
								 contactStatus
							);
						 contact.setId(contactId);					
						 contactMap.put(contactId, contact);
					 }
					 // A new Info takes its alias from the Contact object, so a reused contact
					 // supplies the alias read from the first row in which it appeared.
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
						 info = new Info(
								infoValue, 
								contact.getAlias(), 
								infoType, 
								infoContactId, 
								infoIdDevice, 
								infoStatus
							);
					 	info.setId(infoId);
					 	infosMap.put(infoId, info);
					}
					// Both calls run for every row, including rows whose Info was already seen, so
					// addInfo may receive the same Info again.
					info.setContact(contact); // Assegnazione del contatto
					zenteraUser.addInfo(info); // Assegnazione dell'info
				 }				 
			 }
			 cursor.close();
		}
		return properties.toArray(new Property[properties.size()]);
	}
	
	/**
	 * Uses the same key-to-subclass mapping as createPropteriesWithUser, but over the plain column
	 * names written by createContentValues. It builds no user, so user stays null. A null cursor
	 * gives an empty array, and a non-null one is closed after reading.
	 */
	public static Property[] createPropteries(Cursor cursor) {
		List<Property> properties = new ArrayList<Property>();
		if(cursor != null) {
			 int propertyIdIndex = cursor.getColumnIndex("_ID");
			 int propertyUidIndex = cursor.getColumnIndex("uidMessage");
			 int propertyUidDomainIndex = cursor.getColumnIndex("uid_domain");
			 int propertyJabberidIndex = cursor.getColumnIndex("jabberid");
			 int propertyKeyIndex = cursor.getColumnIndex("propertyKey");
			 int propertyValueIndex = cursor.getColumnIndex("properyValue");
			 int propertyTimestampIndex = cursor.getColumnIndex("timestamp");
			 int propertyClientTimestampIndex = cursor.getColumnIndex("client_timestamp");
			 
			 while(cursor.moveToNext()) {
				 int propertyId = cursor.getInt(propertyIdIndex);
				 long propertyUid = cursor.getLong(propertyUidIndex);
				 String propertytUidDomain = cursor.getString(propertyUidDomainIndex);
				 String propertyJabberid = cursor.getString(propertyJabberidIndex);
				 String propertyKey = cursor.getString(propertyKeyIndex);
				 cursor.getString(propertyValueIndex);
				 long propertyTimestamp = cursor.getLong(propertyTimestampIndex);
				 long propertyClientTimestamp = cursor.getLong(propertyClientTimestampIndex);
				 Property property;
				 if(propertyKey.equalsIgnoreCase("receipt")) {
					 property = new ReceiptProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("displayed")) {
					 property = new DisplayedProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("played")) {
					 property = new PlayedProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("like")) {
					 property = new LikeProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("dontlike")) {
					 property = new DontLikeProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("preferred")) {
					 property = new PreferredProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else if(propertyKey.equalsIgnoreCase("favorite")) {
					 property = new FavoriteProperty(
							 propertyUid, 
							 propertytUidDomain, 
							 propertyJabberid, 
							 propertyTimestamp, 
							 propertyClientTimestamp
						);
				 } else { 
					 continue;
				 }
				 property._ID = propertyId;
				 properties.add(property);
			 }
			 cursor.close();
		}
		return properties.toArray(new Property[properties.size()]);
	}

	/**
	 * Its value is stored in the "propertyKey" column and drives the cache lookups and
	 * getPropertyUniqueKey. getForwardRule is sent as the "forward" attribute by PropertyTask.
	 */
	public abstract String getProperyKey();
	public abstract String getForwardRule();
	/**
	 * Metodo usato per recuperare il colore del messaggio nello storico
	 */
	public abstract int getMySelfColor(Context context);

	@Override
	public boolean equals(Object o) {
		// Two properties are equal when their unique keys match ignoring case; a non-Property
		// argument falls back to identity comparison.
		if(o instanceof Property) {
			return ((Property) o).getPropertyUniqueKey().equalsIgnoreCase(this.getPropertyUniqueKey());
		} else {
			return super.equals(o);
		}
	}

}
