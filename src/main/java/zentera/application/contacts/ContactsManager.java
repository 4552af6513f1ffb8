/*
 * Keeps a local Contact/Info database in step with the device phone book, exchanges changes with a
 * web API, and writes matched entries back into the device contacts under the app's own account.
 * firstRubricaLoad does a full rebuild: read device phone rows, bulk-insert them, bind local ids,
 * then sync. updateRubrica applies deletions and later edits. Synchronize sends every row modified
 * since the "last_sync_time" preference as compressed JSON. SendCompressedSyncListener applies the
 * server diff through manageUserDiff and re-syncs. parseContactsForPhoneBook and
 * addContactToPhoneBook push matched contacts into the Contacts provider. Status bit 1 marks a
 * live row, and status 0 marks a row removed from the device.
 */
package zentera.application.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zentera.application.R;
import zentera.application.account.AccountManager;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.contract.ContactWithInfosContract;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.contacts.contract.InfoWithJabberIDContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.database.DatabaseHelper;
import zentera.application.database.DatabaseTansactionOperation;
import zentera.application.network.AsyncWrbAPIListener;
import zentera.application.network.WebAPI;
import zentera.application.network.WebApiResult;
import zentera.application.utilis.CompressionManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Static-only class; all state lives in the local database, the device Contacts provider and two
 * preferences: "contact_last_update" for device reads and "last_sync_time" for server sync.
 */
public class ContactsManager {

	/**
	 * Key of the user array in a sync response, read by manageUserDiff.
	 */
	private static final String JSON_ZENTERA_USERS = "zentera_user";
	private static final String TAG = "ContactsManager";

	
	/**
	 * Lock shared by firstRubricaLoad and parseContactsForPhoneBook so a full reload and a
	 * phone-book export never run at the same time.
	 */
	private static final Boolean PROCESSING_PHONE_BOOK = true;

	/**
	 * Returns one Contact per device contact id, each holding an Info per accepted phone row. An
	 * empty set comes back when the query throws or yields no cursor.
	 */
	private static synchronized ContactsSet getContactsFromDevice(Context context, long fromTs) {
		
		ContactsSet mContactsSet = new ContactsSet();	

		// Selects phone data rows only and leaves out two account types, whose strings are the
		// second and third whereArgs in the same order.
		String whereClause = ContactsContract.Data.CONTACT_ID + " IS NOT NULL AND (" + ContactsContract.Data.MIMETYPE + " = ?) AND " + ContactsContract.Data.MIMETYPE + " IS NOT NULL ";
		whereClause += " AND account_type_and_data_set != ? ";
		whereClause += " AND account_type_and_data_set != ?";
		List<String> whereArgs = new ArrayList<String>();
		whereArgs.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		whereArgs.add("com.whatsapp");
		whereArgs.add("com.linkedin.android");	
		
		// The last-updated filter is added only above API 18, so on older devices every call reads
		// the whole book whatever fromTs is.
		if(Build.VERSION.SDK_INT > 18) {
			whereClause+= " AND " + ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP  + " >= ?";
			whereArgs.add(String.valueOf(fromTs));
		}


		Cursor c = null;

		long lastId = 0;
		long actualId = 0;
		Contact contact = null;
		String alias = null;
		// Ordering by CONTACT_ID keeps all rows of one contact adjacent, which the id-change check
		// in the loop relies on to group them.
		String sOrder = ContactsContract.Data.CONTACT_ID;
		
		try {
			c = context
					.getContentResolver()
					.query(ContactsContract.Data.CONTENT_URI, null,
							whereClause, whereArgs.toArray(new String[whereArgs.size()]), sOrder);
			// With a null cursor or a failed query the caller gets an empty set, so
			// firstRubricaLoad then inserts nothing.
			if (c == null)
				return mContactsSet;
		} catch (Exception e) {
			return mContactsSet;
		}

		int C_ACCOUNT_TYPE_ORDINAL = c.getColumnIndex("account_type_and_data_set");
		int C_ID = c.getColumnIndex(ContactsContract.Data._ID);
		int C_CONTACT_ID = c
				.getColumnIndex(ContactsContract.Data.CONTACT_ID);
		int C_DISPLAY_NAME = c
				.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
		int C_DATA = c
				.getColumnIndex(ContactsContract.Data.DATA1);
		int C_MIMETYPE_D = c
				.getColumnIndex(ContactsContract.Data.MIMETYPE);

		while (c.moveToNext()) {
			
			c.getString(C_ACCOUNT_TYPE_ORDINAL);

			actualId = (long) c.getInt(C_CONTACT_ID);
			// A new Contact is started only when the contact id differs from the previous accepted
			// row; rows that follow it attach their Info to that same object.
			if (actualId != lastId) {	
				
				alias = c.getString(C_DISPLAY_NAME);
								
				contact = new Contact(alias, actualId);
				mContactsSet.put(actualId, contact);
	
			}
			
		
			String value = c.getString(C_DATA);
			// Numbers that fail validation, and the user's own number, are skipped without
			// becoming an Info.
			if(!Utils.verifiyPhoneNumber(context, value) ||  Utils.isMyPhoneNumber(value)) {
				Log.d(TAG, "Found not valid number " + value);
				continue;
			}
			
			int _ID = c.getInt(C_ID);
			String mimeType = c.getString(C_MIMETYPE_D);		
			
			if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				if(Utils.verifiyPhoneNumber(context,value)) {
					// Normalises to E.164 and drops the leading plus, so "+39 123 4567" becomes
					// "391234567". An empty normalisation skips the row.
					String E164 = Utils.phoneToE164(context, value);
					if(StringUtils.isNullOrEmpty(E164)){
						lastId = actualId;
						continue;
					}
					if(E164.charAt(0)=='+')
						E164 = E164.substring(1);
					value = E164;	
				
				}
			}

			// The Info keeps the device data-row _ID as its phone info id, which
			// removeDeletedInfos later compares against getActiveContactIds.
			Info info = new Info(value,alias,mimeType,0,_ID);
			contact.addInfo(info);

			lastId = actualId;
		}

		
		c.close();
		return mContactsSet;		
	}
	
	/**
	 * Collects the distinct device contact ids and data-row ids of phone rows and of the app's own
	 * mimetype rows. It throws when the query returns zero rows and returns empty lists when the
	 * cursor is null.
	 */
	private static TwoListWrapper getActiveContactIds(Context context) throws IllegalStateException {
		
		TwoListWrapper listWrapper = new TwoListWrapper() ;

		Cursor contactCursor;		
		int C_CONTACT_ID;
		long value;
		int C_ID;
			
		String [] projection = {ContactsContract.Data._ID,ContactsContract.Data.CONTACT_ID};
		// Two OR'ed mimetypes, filled by the two whereArgs below in the same order.
		String whereClause = ContactsContract.Data.CONTACT_ID + " IS NOT NULL AND ("+ContactsContract.Data.MIMETYPE+" = ? OR "+ContactsContract.Data.MIMETYPE+" = ?) AND "+ContactsContract.Data.MIMETYPE+" IS NOT NULL ";
		List<String> whereArgs = new ArrayList<String>();
		whereArgs.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		whereArgs.add(context.getString(R.string.tocotc_mimetype));

		contactCursor = context
				.getContentResolver()
				.query(ContactsContract.Data.CONTENT_URI, projection,
						whereClause, 
						whereArgs.toArray(new String[whereArgs.size()]), 
						null);
		
		// The zero-row exception propagates to updateRubrica's catch. An empty book therefore
		// marks nothing deleted and saves nothing.
		if (contactCursor != null) {
			if (contactCursor.getCount() == 0) {
				throw new IllegalStateException(
						"getActiveContactIds no contacts found");
			}
			C_ID = contactCursor
					.getColumnIndex(ContactsContract.Data._ID);
			C_CONTACT_ID = contactCursor
					.getColumnIndex(ContactsContract.Data.CONTACT_ID);

			// List.contains keeps each id once even though a contact has several data rows.
			while (contactCursor.moveToNext()) {
				
				long id = contactCursor.getLong(C_ID);
				value = contactCursor.getLong(C_CONTACT_ID);
				if(!listWrapper.contactIds.contains(value))
					listWrapper.contactIds.add(value);
				if(!listWrapper.infoIds.contains(id))
					listWrapper.infoIds.add(id);
							
			}
			contactCursor.close();
		}

		return listWrapper;
	}
	
	/**
	 * Full rebuild of the local tables from the device book, followed by a sync that asks the
	 * server to reset.
	 */
	public synchronized static void firstRubricaLoad(Context context, AsyncWrbAPIListener mAsyncWrbAPIListener, XMPPManager mXMPPMAnager) {

		synchronized (PROCESSING_PHONE_BOOK) {
			// Local tables are emptied first. With no phone rows the sync has nothing to send and
			// answers its listener at once.
			context.getContentResolver().delete(ContactContract.CONTENT_URI, null, null);
			context.getContentResolver().delete(InfoContract.CONTENT_URI, null, null);	
			
			// Taken before the device read, so edits made while loading are newer than the stored
			// timestamp and are picked up by the next updateRubrica.
			long now = System.currentTimeMillis();
			ContactsSet phoneContacts = getContactsFromDevice(context,0);
			
			// Contacts must be inserted and bound before infos, because each Info row carries the
			// local contact id set by bindContactsId.
			boolean result = firstInsertContacts(context,phoneContacts);
			
			// Reads back the rows just inserted so each device contact gets its local _ID.
			bindContactsId(context,phoneContacts);
			
			result&=firstInsertInfos(context,phoneContacts.getAllInfos());
			
			// Passing true adds "prepare_reset_rubrica" to the payload. Without a listener the
			// reply goes to a new SendCompressedSyncListener marked as coming from a reset.
			Synchronize(context, mAsyncWrbAPIListener, mXMPPMAnager,true);	
			LocalNotificator mLocalNotificator = new LocalNotificator(context);		
			mLocalNotificator.sendNotificationForContactsChanged(0);

			// The read timestamp is stored only when both bulk inserts returned true; otherwise
			// the next updateRubrica reads from the older stored value.
			if(result)
				ZenteraConfigurationManager.setPreferenceLongValue(context, "contact_last_update", now);
		}
	}
	
	
	/**
	 * Reads every local Contact row and hands ContactsSet each pair of device contact id
	 * (idRubricaDevice) and local _ID. A null cursor binds nothing.
	 */
	private static void bindContactsId(Context context,ContactsSet cs) {
		Cursor c = null;
		String [] projections = {"_ID","idRubricaDevice"};		
		c = context
				.getContentResolver()
				.query(ContactContract.CONTENT_URI, projections,
				null, null,					
				null);

		if (c != null)	{		
			int C_ID = c
					.getColumnIndex("_ID");		
			int C_ID_RUBRICA_DEVICE = c
					.getColumnIndex("idRubricaDevice");		

			while(c.moveToNext()) {
				long id = c.getLong(C_ID);
				long idRubricaDevice = c.getLong(C_ID_RUBRICA_DEVICE);
				cs.bindContact(idRubricaDevice, id);
			}
			c.close();
		}
		
	}
	
	/**
	 * Writes all contacts with multi-row INSERT OR IGNORE ... SELECT ... UNION ALL statements of
	 * 50 rows each. It returns false on the first exception, leaving earlier batches already
	 * written.
	 */
	private static boolean firstInsertContacts(Context context,ContactsSet cs){

		try {
			StringBuilder sb = new StringBuilder();
			int i=0;
			List<Contact> contacts = new ArrayList<Contact>();
			for(Long key : cs.keySet()) {
				contacts.add(cs.get(key));				
			}
			for(Contact contact : contacts) {
				// The first row of a batch names its columns with AS; the following UNION ALL rows
				// follow them by position, so the value order must match the table's columns.
				if(i%50 == 0) {
					sb.append(" INSERT OR IGNORE INTO "+"Contact"+" SELECT "+"NULL"+" AS "+"_ID"+", "+"'"+StringEscapeUtils.escapeSql(contact.getAlias())+"'"+" AS "+"alias"+", "+contact.getPhoneInfoId()+" AS "+"idRubricaDevice"+", "+contact.getStatus()+" AS "+"status"+", "+System.currentTimeMillis()+" AS "+"lastModified" + " ");
				}else {
					sb.append(" UNION ALL SELECT "+"NULL"+", "+"'"+StringEscapeUtils.escapeSql(contact.getAlias())+"'"+", "+contact.getPhoneInfoId()+", "+contact.getStatus()+", "+System.currentTimeMillis()+" ");					
				}		
				i++;
				// A statement runs after every 50th row and after the last one. For 120 contacts
				// this gives three statements, of 50, 50 and 20 rows. An empty set runs none and
				// returns true.
				if (i%50 == 0 ||  i == contacts.size()) {
					
					DatabaseHelper.getInstance(context).getDatabase().execSQL(sb.toString());	
					sb = new StringBuilder();
				}
			}
			
		} catch (Exception ex) {
			
			Log.e(TAG, "firstInsertContacts Exception " +ex.getLocalizedMessage());
			return false;

		}
		return true;

	}
	
	/**
	 * Same 50-row batching as firstInsertContacts for Info rows. The alias is SQL-escaped, while
	 * value, status and type are placed inside double quotes as they are.
	 */
	private static boolean firstInsertInfos(Context context,Info [] infos){
		try {
			
			StringBuilder sb = new StringBuilder();
			int i=0;
			for(Info info : infos) {
				if(i%50 == 0) {
					// No column list is given, so the order _ID, value, alias, status, type,
					// contactId, idPhoneInfo, jabberid, lastModified must match the Info table.
					sb.append(" INSERT OR IGNORE INTO "+"Info"+" SELECT "+"NULL"+" AS "+"_ID"+", "+"\""+info.getValue()+"\""+" AS "+"value"+", "+"'"+StringEscapeUtils.escapeSql(info.getAlias())+"'"+" AS "+"alias"+", "+"\""+info.getmStatus()+"\""+" AS "+"status"+", "+"\""+info.getType()+"\""+" AS "+"type"+", "+info.getContactId()+" AS "+"contactId"+", "+info.getPhoneInfoId()+" AS "+"idPhoneInfo"+", "+"NULL"+" AS "+"jabberid"+", "+System.currentTimeMillis()+" AS "+"lastModified" + " ");
				}else {
					sb.append(" UNION ALL SELECT "+"NULL"+", "+"\""+info.getValue()+"\""+", "+"'"+StringEscapeUtils.escapeSql(info.getAlias())+"'"+", "+"\""+info.getmStatus()+"\""+", "+"\""+info.getType()+"\""+", "+info.getContactId()+", "+info.getPhoneInfoId()+", "+"NULL"+", "+System.currentTimeMillis()+" ");			
				}		
					i++;
					if (i%50 == 0 || i == infos.length) {
						
						DatabaseHelper.getInstance(context).getDatabase().execSQL(sb.toString());	
						sb = new StringBuilder();
					}
				}
		} catch (Exception ex) {
			
			Log.e(TAG, "firstInsertInfos Exception " +ex.getLocalizedMessage());
			return false;			
		}
		return true;
	}
	
	
		
	/**
	 * Incremental update without a listener or an XMPP manager.
	 */
	public static void updateRubrica(Context context,long lastUpdateTs) {
		updateRubrica(context,null,null,lastUpdateTs);
	}
		
	/**
	 * Marks rows whose device entries are gone, then saves device contacts changed since
	 * lastUpdateTs. It returns false when any row was marked deleted, and true on an exception
	 * raised before that.
	 */
	public synchronized static boolean updateRubrica(Context context, AsyncWrbAPIListener mAsyncWrbAPIListener, XMPPManager mXMPPMAnager,long lastUpdateTs) {		
		
		boolean foundDelete = false;
		try {
			
			TwoListWrapper mTwoListWrapper = getActiveContactIds(context);
			// The non-short-circuit | makes both removal passes run even when the first one
			// already found a deletion.
			foundDelete = (removedDeletedContacts(context,mTwoListWrapper.contactIds)|removeDeletedInfos(context,mTwoListWrapper.infoIds));
			
			
			ContactsSet phoneContacts = getContactsFromDevice(context,lastUpdateTs);
			
			Log.d(TAG, "updateRubrica phoneContacts size "+phoneContacts.size());
			for(Contact contact : phoneContacts.getSortedContacts()){
				try {
					contact.saveInDatabase(context);
				}catch(Exception e) {}
			
			}
			
			// The read timestamp advances only when at least one changed contact was read, so a
			// failed or empty pass reads from the same point next time.
			if(phoneContacts.size() > 0)
				ZenteraConfigurationManager.setPreferenceLongValue(context, "contact_last_update", System.currentTimeMillis());			
		
		} catch (Exception ex) {
			
			Log.e(TAG, "updateRubrica Exception Exception " +ex.getLocalizedMessage());
			
		}	
		// Per-contact save failures are swallowed above, so the result reflects deletions only.
		return !foundDelete;
	}
	
	/**
	 * Sets status 0 on live phone-type Info rows whose idPhoneInfo is no longer among the device
	 * data-row ids, and reports whether any update ran.
	 */
	private static boolean removeDeletedInfos(Context context, List<Long> actualInfoDeviceIds) {
		
		boolean foundDelete = false;
		Cursor c = null;
		
		String selection = "status != ? AND type = ? ";
		String [] selectionArgs = {String.valueOf(0),ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};		
		c = context
				.getContentResolver()
				.query(InfoContract.CONTENT_URI, null,
				selection, selectionArgs,					
				null);
       
		Info [] infos = Info.createInfos(c);
		int i = 0;
		// Starting the list with a literal 0 keeps "_ID IN (0, ?, ?)" valid however many ids are
		// appended.
		String whereClause = "_ID IN (0";
		List<String> whereArgs = new ArrayList<String>();
		
		for(Info info : infos) {
			
			if(!actualInfoDeviceIds.contains(info.getPhoneInfoId())) {
				info.setStatusDeleted();
				whereClause+= ", ?";
				whereArgs.add(String.valueOf(info.getId()));
			}
			
			i++;
			// The counter i counts scanned rows, not matches. With 120 rows and misses at
			// positions 10 and 110, one update runs at i = 50 and another at i = 120, each with
			// one id. Batches with no matches issue no update.
			if(!whereArgs.isEmpty() && (i%50 == 0 || i == infos.length)) {
				whereClause+=")";
				ContentValues cv = new ContentValues();
				cv.put("status", 0);

				context.getContentResolver().update(InfoContract.CONTENT_URI, cv, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
				whereClause = "_ID IN (0";
				whereArgs.clear();
				foundDelete = true;
			}
		}
		
		Log.d("ContactsManager", "removeDeletedInfos foundDelete "+foundDelete);
		return foundDelete;
	}
	

	
	/**
	 * Same batching as removeDeletedInfos for local contacts linked to a device contact: any whose
	 * device id is missing from actualDevicesIds gets status 0.
	 */
	private static boolean removedDeletedContacts(Context context, List<Long> actualDevicesIds) {

		ContactsSet activeContacts = getContactsWithIdDevice(context);
		int i = 0;
		boolean foundDelete = false;
		
		String whereClause = "_ID IN (0";
		List<String> whereArgs = new ArrayList<String>();
		List<Contact> sortedContacts = activeContacts.getSortedContacts();
		for(Contact contact : sortedContacts){
			
			if(!actualDevicesIds.contains(contact.getPhoneInfoId())) {
				contact.setStatusDeleted();
				whereClause+= ", ?";
				whereArgs.add(String.valueOf(contact.getId()));
			}
			
			i++;
			if(!whereArgs.isEmpty() && (i%50 == 0 || i == sortedContacts.size())) {
				whereClause+=")";
				ContentValues cv = new ContentValues();
				cv.put("status", (short) 0);

				context.getContentResolver().update(ContactContract.CONTENT_URI, cv, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
				whereClause = "_ID IN (0";
				whereArgs.clear();
				foundDelete = true;
			}
			
		}
		
		
		Log.d("ContactsManager", "removedDeletedContacts foundDelete "+foundDelete);
		return foundDelete;
	}
	
	/**
	 * All live contacts with live infos, with no jid or domain filter.
	 */
	public synchronized static ContactsSet loadContacts(Context context) {
		return loadContacts(context, false, false, new String[0], new String[0]);
		
	}
	
	
	/**
	 * Reads contacts joined with their infos, sorted by lowContactAlias. Status 0, written by the
	 * removal passes, fails the bit-1 tests and hides deleted rows.
	 */
	public synchronized static ContactsSet loadContacts(Context context, boolean onlyZentera,boolean onlyLocalDomain,String [] excludeJids,String [] onlyJids) {
		
		long tic = System.currentTimeMillis();
		Cursor c = null;
		// Both status bind values are 1, so only rows with bit 1 set in both the contact and the
		// info pass.
		String selection = "(Contact_STATUS & ? ) <> 0 "+" AND (Info_STATUS & ? ) <> 0 ";
		List<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add(String.valueOf(1));
		selectionArgs.add(String.valueOf(1));
		if(onlyZentera)	
			selection += " AND ZenteraUser_JID IS NOT NULL";	
		
		
		if(onlyLocalDomain) {
			selection += " AND ZenteraUser_DOMAIN = ?";
			selectionArgs.add(ZenteraConfigurationManager.getDomain(context));
		}
		
		if(excludeJids.length>0) {
			// Under SQL NOT IN a row whose ZenteraUser_JID is NULL fails too, so this filter also
			// drops contacts without a jid.
			selection += " AND ZenteraUser_JID NOT IN (?";
			selectionArgs.add(excludeJids[0]);
			for(int i = 1;i<excludeJids.length;i++) {
				selection+=",? ";
				selectionArgs.add(excludeJids[i]);
			}
			selection+=")";
		}
		
		if(onlyJids.length>0) {
			selection += " AND ZenteraUser_JID  IN (?";
			selectionArgs.add(onlyJids[0]);
			for(int i = 1;i<onlyJids.length;i++) {
				selection+=",? ";
				selectionArgs.add(onlyJids[i]);
			}
			selection+=")";
		}
		
	
		// The filters append their arguments in the same order as their placeholders: statuses,
		// domain, excluded jids, then allowed jids. For excludeJids {"a","b"} this gives "NOT IN
		// (?,? )" with "a" and "b" appended.
		c = context.getContentResolver().query(ContactWithInfosContract.CONTENT_URI, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), "lowContactAlias");
		
	
		ContactsSet cs = Contact.createContactsWithInfos(c);
		long toc = System.currentTimeMillis();
		Log.d(TAG, "loadContacts time "+(toc - tic));
		return cs;
	}
	
	/**
	 * Local contacts linked to a device contact (idRubricaDevice not 0) and not marked deleted.
	 */
	private static ContactsSet getContactsWithIdDevice(Context context) {
		
		String selection = "idRubricaDevice != ? AND status != ? ";
		
		String selectionArgs [] = {"0", String.valueOf(0)};
		
		Cursor c = context.getContentResolver().query(ContactContract.CONTENT_URI, null, selection, selectionArgs, null);
		
		return Contact.createContacts(c);
		
	}
	
	
	/*******SYNCHRONIZER*******/

	private static Map<String,JSONArray> BuildMapForCompressendSync(Context context) {
		
		// Groups everything changed since "last_sync_time" into JSON arrays keyed by each row's
		// getRoot(). An empty map means there is nothing to send.
		Map<String,JSONArray> syncMap = new HashMap<String, JSONArray>();
		
		
		long lastSyncTime = ZenteraConfigurationManager.getPreferenceLongValue(context, "last_sync_time", 0);
		String [] selectionArgs = {String.valueOf(lastSyncTime)};
		Contact [] contacts = null;
		Info [] infos=null;
		
		Cursor contactCursor = context.getContentResolver().query(ContactContract.CONTENT_URI, null, "lastModified >= ? ", selectionArgs, null);
		contacts = Contact.createContactsArray(contactCursor);
		
		// Infos with a null lastModified are always included, together with those modified at or
		// after the last sync.
		Cursor infoCursor = context.getContentResolver().query(InfoWithJabberIDContract.CONTENT_URI, null, "Info_LASTMODIFIED IS NULL OR Info_LASTMODIFIED >= ? ", selectionArgs, null);
		infos = Info.createInfoWithJabberId(infoCursor);
		
		JSONArray contactsArray = new JSONArray();
		if(contacts.length > 0) {
			try {
				for(Contact contact : contacts) {
					contactsArray.put(contact.generateJSON());
				}
				// All contacts go under the root key of the first contact. One failing
				// generateJSON drops the whole contacts array, because the try covers the loop.
				syncMap.put(contacts[0].getRoot(), contactsArray);
			}catch(Exception e) {}
		}
			
		// Infos with an empty value are left out. An info whose root matches an existing key,
		// including the contacts' key, is appended to that array.
		for(int i=0;i<infos.length;i++) {
		
			try {
				if(StringUtils.isNullOrEmpty(infos[i].getValue()))
					continue;
			
				JSONArray array;
		
				if(syncMap.containsKey(infos[i].getRoot())) {
					array = syncMap.get(infos[i].getRoot());
					
				}else {
					array = new JSONArray();
				}
				
			
				array.put(infos[i].generateJSON());
				syncMap.put(infos[i].getRoot(),array);

			}catch(Exception e) {				
				e.printStackTrace();
			}
		}
		
		return syncMap;
	}

	/**
	 * Blocking sync. It returns 200 when nothing changed, 500 when the payload could not be built
	 * or is empty, and null when the send throws. It never writes "last_sync_time".
	 */
	public synchronized static WebApiResult Synchronize(Context context, boolean needRubricaReset) {

		WebApiResult result;
		Map<String,JSONArray> syncMap = BuildMapForCompressendSync(context);

		if(syncMap.isEmpty()) {
			result = new WebApiResult(200);

		}else {
			byte [] compressed=null;
			try {
				compressed = BuildContentForCompressendSync(context,syncMap, needRubricaReset);
			}catch(Exception ex) {
				Log.e(TAG, "SynchronizeSync Exception "+ex.getLocalizedMessage());
			}

			if(compressed == null || compressed.length == 0) {
				Log.w(TAG, "SynchronizeSync compressed null or empty");
				result = new WebApiResult(500);
			}else{
				try {
					result = WebAPI.sendCompressedSync4(context, compressed);
				}catch(Exception e) {
					result = null;
				}
			}
		}
		return result;

	}
	
	/**
	 * Asynchronous sync. The reply goes to the given listener or, when that is null, to a new
	 * SendCompressedSyncListener with count 0.
	 */
	public synchronized static void Synchronize(Context context, AsyncWrbAPIListener mAsyncWrbAPIListener, XMPPManager mXMPPManager,boolean needRubricaReset) {
		
		Map<String,JSONArray> syncMap = BuildMapForCompressendSync(context);
		
		sendCompressendSyncRequest(context, syncMap, mAsyncWrbAPIListener,mXMPPManager,needRubricaReset);
		
		// The on-ship query is sent whether or not anything was synced. Its reply is a jid array
		// that only WhoIsOnShipListener reads.
		if(ZenteraConfigurationManager.IMOnShip(context)) {	
			WebAPI.WhoIsOnShip(context, getJsonForWhoIsOnShip(context), new WhoIsOnShipListener(context));
		}
			
	}
	
	
	/**
	 * Builds one JSON object holding each root array plus "deviceId", adds
	 * "prepare_reset_rubrica":"1" on reset, and compresses its string form. Keys that fail to
	 * insert are skipped.
	 */
	private static byte [] BuildContentForCompressendSync(Context context,Map<String,JSONArray> syncMap, boolean needRubricaReset) throws IOException {
		
		JSONObject jsonObj=new JSONObject();
		
		for(String key : syncMap.keySet()) {
			try {
				jsonObj.put(key, syncMap.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			jsonObj.put("deviceId", ZenteraConfigurationManager.getDeviceId(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(needRubricaReset) {
			try {
				jsonObj.put("prepare_reset_rubrica", "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		
		return CompressionManager.compress(jsonObj.toString());
		
	}
	
	/**
	 * Sends the compressed payload or, when the map is empty, answers the listener at once without
	 * a network call.
	 */
	private static void sendCompressendSyncRequest(Context context,Map<String,JSONArray> syncMap, AsyncWrbAPIListener mAsyncWrbAPIListener, XMPPManager mXMppMAnager, boolean needRubricaReset ) {
		
		// A SendCompressedSyncListener fed (200, "1") here fails to parse "1" as an object and
		// then stores its time as "last_sync_time". This ends its re-sync cycle.
		if(syncMap.isEmpty()) {
			if(mAsyncWrbAPIListener != null) {
				mAsyncWrbAPIListener.onResponse(200, "1");
			}
			return;
		}
		
		byte [] compressed;
		
		try {
			// The listener is chosen before compression, so an IOException sends nothing and the
			// listener is never called.
			AsyncWrbAPIListener listener = mAsyncWrbAPIListener!=null?mAsyncWrbAPIListener:new SendCompressedSyncListener(context,mXMppMAnager,0, needRubricaReset);
			compressed = BuildContentForCompressendSync(context,syncMap,needRubricaReset);
			
			WebAPI.sendCompressedSync4(context, compressed, listener);	
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Applies the on-ship reply: a JSON array of {jid, location} whose domains updateJabbersIds
	 * writes to known users. Non-200 replies and parse errors change nothing.
	 */
	public static class WhoIsOnShipListener implements AsyncWrbAPIListener {
		
		private Context mContext;
		
		public WhoIsOnShipListener(Context context) {
			mContext = context;
		}
		
		@Override
		public void onResponse(int statusCode, String result) {
			if(statusCode == 200) {
				try {			
				
				Log.d(TAG, "updateJabbersIds from WhoIsOnShipListener ");
				ContactsManager.updateJabbersIds(mContext,new JSONArray(result));
				
				LocalNotificator mLocalNotificator = new LocalNotificator(mContext);		
				mLocalNotificator.sendNotificationForContactsChanged(0);
				
				}catch(Exception e) {}
			}
				
		}
		
	}
	
	
	/**
	 * Handles the sync reply: it applies the returned user diff and re-syncs through the same
	 * instance, allowing at most two diff rounds.
	 */
	public static class SendCompressedSyncListener implements AsyncWrbAPIListener {
	
		private Context mContext;
		/**
		 * Set when the listener is built, before the request goes out, so rows modified during the
		 * round trip are newer and are sent again.
		 */
		private long time;
		private XMPPManager mXMPPManager;
		/**
		 * Diff rounds already applied. It persists across re-syncs because the same instance is
		 * passed back to Synchronize.
		 */
		private int count;
		private boolean isFromReset=false;
		
		public SendCompressedSyncListener(Context context, XMPPManager mXMPPManager, int count ) {				
			this(context,mXMPPManager,count, false);			
		}

		public SendCompressedSyncListener(Context context, XMPPManager mXMPPManager, int count, boolean isFromReset ) {
			this.mContext = context;
			this.time = System.currentTimeMillis();
			this.mXMPPManager = mXMPPManager;
			this.count = count;
			this.isFromReset = isFromReset;
		}

		@Override
		public void onResponse(int statusCode, String result) {
			Log.d(TAG, "SendCompressedSyncListener onResponse statusCode "+statusCode);

			if(statusCode == 200) {
		
				try {
			
					JSONObject jsonResult = new JSONObject(result);
					Log.d(TAG, "SendCompressedSyncListener count "+count);

					// Counts 0 and 1 apply the diff, bump the count and sync again with reset off.
					// A third object reply, at count 2, is reported as a loop instead.
					if(count < 2) {
						if(isFromReset) {
							isFromReset = false;
						}
						ContactsManager.manageUserDiff(this.mContext, jsonResult,mXMPPManager);
						count++;
						LocalNotificator mLocalNotificator = new LocalNotificator(mContext);		
						mLocalNotificator.sendNotificationForContactsChanged(count);
						ContactsManager.Synchronize(mContext, this, mXMPPManager, false);
					}else {
						WebAPI.communicateSyncLoopDetected(mContext);
					}
					
				} catch (JSONException e1) {
				}

			
				try{
					// Only a body of exactly "1" advances "last_sync_time"; JSON object replies
					// never do.
					if(result.equals("1"))
						ZenteraConfigurationManager.setPreferenceLongValue(mContext, "last_sync_time", time);
				}catch(Exception e) {}
				

			}

		}
		

	}
	
	/*******END SYNCHRONIZER*****/
	
	public static void manageUserDiff(Context context, JSONObject jsonResult) {
		// Applies a diff to the database only, with no XMPP push.
		manageUserDiff(context, jsonResult, null);
	}



		
	
	/**
	 * Applies each entry of the "zentera_user" array, then pushes the collected users and contacts
	 * to the XMPP manager when one is given and the lists are not empty.
	 */
	public static void manageUserDiff(Context context, JSONObject jsonResult, XMPPManager mXMPPManager) {
		
		
		
		JSONArray zenteraUserArray;
		
		// Without a zentera_user array nothing changes. updateZenteRaInfosFromJson catches its own
		// failures, so one bad entry does not stop the others.
		if(jsonResult.has(JSON_ZENTERA_USERS)) {
		
			try {
				zenteraUserArray = jsonResult.getJSONArray(JSON_ZENTERA_USERS);
				
			
				List<Contact> contacts = new ArrayList<Contact>();
				List<ZenteraUser> users = new ArrayList<ZenteraUser>();
				LocalNotificator mLocalNotificator = new LocalNotificator(context);
			
				for(int i = 0; i < zenteraUserArray.length();i++) {
					updateZenteRaInfosFromJson(context, zenteraUserArray.getJSONObject(i),contacts,users, mLocalNotificator);
				}
				if(mXMPPManager!=null) {
					if(!users.isEmpty()) {
						ZenteraUser [] usersArray = new ZenteraUser[users.size()];
						usersArray = users.toArray(usersArray);
						
						mXMPPManager.updateChattables(usersArray);
					}
					if(!contacts.isEmpty()) {
						Contact [] contactsArray = new Contact[contacts.size()];
						contactsArray = contacts.toArray(contactsArray);
						
						mXMPPManager.updateContacts(contactsArray);
					}
				}
							
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	}
	
	/**
	 * Maps "tel" or "sip", in any case, to a data mimetype. Other keys throw, and
	 * updateZenteRaInfosFromJson uses that to skip them.
	 */
	private static String getInfoTypeFromType(String type) {
	
		if(type.equalsIgnoreCase("tel"))
			return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
		if(type.equalsIgnoreCase("sip"))
			return "vnd.android.cursor.item/sip_v2";
		throw new IllegalArgumentException("Type "+ type+" is not valid info type");
	}
	
	/**
	 * Links local infos matching the entry's phone or SIP values to the user named by its jid, and
	 * updates that user. It adds the user's contacts and users to the caller's lists. Any missing
	 * required field aborts the entry, with nothing written.
	 */
	private static void updateZenteRaInfosFromJson(Context context, JSONObject jsonInfo, List<Contact> contacts, List<ZenteraUser> users, LocalNotificator mLocalNotificator) {
		
		if(!jsonInfo.has("infos")) {
			Log.e(TAG, "Infos not found in jsonInfo "+jsonInfo);
			return;
		}
		
		
		try {	
			Log.d(TAG, "updateZenteRaInfosFromJson "+jsonInfo);
			JSONObject infosJson = jsonInfo.getJSONObject("infos");
			Iterator<String>it = infosJson.keys();
			
			String selection = "";
			List<String> selectionArgs = new ArrayList<String>();
			
			String type;
			while(it.hasNext()) {
				String key = it.next();
				try {
				type = getInfoTypeFromType(key);
				}catch(Exception e) {
					continue;
				}
				
				// Each valid key adds one (value, type) pair. For {"tel":"391234","sip":"x"} this
				// gives two OR'ed groups with four arguments.
				selection += "(Info_VALUE = ? AND Info_TYPE = ? ) OR ";
				selectionArgs.add(infosJson.getString(key));
				selectionArgs.add(type);
			}
			// Closes the trailing OR. With no valid keys the selection is just "0 = 1" and matches
			// no info.
			selection+=" 0 = 1";
	
			
			Cursor c = context.getContentResolver().query(InfoWithJabberIDContract.CONTENT_URI, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);
			Info [] infos = Info.createInfoWithJabberId(c); // c could be null
			
			String jid = jsonInfo.getString("jid");
			String domain = jsonInfo.getString("location");
			String alias = jsonInfo.getString("alias");
			String mood = jsonInfo.getString("mood");
			// Status and nickname are stored Java-escaped, while alias and mood are stored as
			// received.
			String status = StringEscapeUtils.escapeJava(jsonInfo.getString("status"));
			String nickname = StringEscapeUtils.escapeJava(jsonInfo.getString("nickname"));
			int aclChatEnable = jsonInfo.getInt("acl_chat_enable");
			int aclCallEnable = jsonInfo.getInt("acl_call_enable");
			String profileImageMd5 = null;
			
			if(jsonInfo.has("image")) {
				profileImageMd5 = jsonInfo.getString("image");
			}
			
			selection = "jid = ?";
			String [] selectionsArgs = {jid};

			
			ZenteraUser [] zenteraUsers = ZenteraUser.createToctcoUsers(context.getContentResolver().query(ZenteraUserContract.CONTENT_URI, null, selection, selectionsArgs, null)); // c could be null
			
				
			// Only the value 1 enables a flag. Chat 1 with call 0 gives ACL_ENABLE_CHAT alone.
			int acl = 0;
			if (aclChatEnable == 1) {
				acl = acl | ZenteraUserContract.ACL_ENABLE_CHAT;
		    }
			if (aclCallEnable == 1) {
				acl = acl | ZenteraUserContract.ACL_ENABLE_CALL;
		    }		
			
			ZenteraUser zenteraUser;
			// A known user is updated and saved here; a new one is only built, and is then
			// attached to each matching info.
			if(zenteraUsers.length>0) {
				zenteraUser = zenteraUsers[0];
				zenteraUser.setDomain(domain);
				zenteraUser.setStatus(status);
				zenteraUser.setMood(mood);
				zenteraUser.setAcl(acl);
				zenteraUser.setNickname(nickname);		
				zenteraUser.setValue(alias);				

				// An empty image clears the stored md5. A different md5, compared ignoring case,
				// replaces it and marks the image out of sync for the download step below.
				if(StringUtils.isNullOrEmpty(profileImageMd5)) {
					zenteraUser.setProfileImageMd5(null);
				}else{
					if(!StringUtils.isNullOrEmpty(profileImageMd5) && (StringUtils.isNullOrEmpty(zenteraUser.getProfileImageMd5()) || !zenteraUser.getProfileImageMd5().equalsIgnoreCase(profileImageMd5))){
						zenteraUser.setProfileImageMd5(profileImageMd5);
						zenteraUser.setImageOutOfSync();
					}
				}
				

				zenteraUser.saveInDatabase(context);
				
			}else{
				zenteraUser = new ZenteraUser(jid, domain, status, mood, profileImageMd5, acl, nickname, alias, 0);
			}
		
			
			for(Info info : infos) {		
				info.isZentera();
			
				info.setJabberId(zenteraUser);
				
				try {
					info.saveInDatabase(context);
				}catch(Exception e) {
					e.printStackTrace();
				}
			
			}
		
		
			selection = "ZenteraUser_JID = ? ";
			
			contacts.addAll(Arrays.asList(Contact.createContactsWithInfosArray(context.getContentResolver().query(ContactWithInfosContract.CONTENT_URI, null, selection, new String[]{jid}, null))));// c could be null
			selection = "zenteraUser_with_info_JID = ? ";
			users.addAll(Arrays.asList(ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(context.getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI, null, selection, new String[]{jid}, null))));// c could be null

			// Runs over every user gathered so far, including earlier entries of the same diff,
			// and starts a download only where isImageUpdated is false.
			for(ZenteraUser user : users) {
				if(!user.isImageUpdated())
					user.startImageDownload(context);
			}
				
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	
	/**
	 * Removes the app's mimetype rows and all raw contacts of the app's account type from the
	 * device book.
	 */
	public static void deleteAllZenteraContactsInBook(Context context) {
		
		context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,ContactsContract.Data.MIMETYPE + " = ? ", new String[]{context.getString(R.string.tocotc_mimetype)});
		context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,RawContacts.ACCOUNT_TYPE + " = ? ", new String[]{context.getString(R.string.account_type)});
		
		
	}
	
	
	/**
	 * Exports to the device book the live phone infos not yet flagged with bit 2, grouped by
	 * contact, under the app's registered account. Without an account it does nothing.
	 */
	public static void parseContactsForPhoneBook(Context context) {
		
		synchronized (PROCESSING_PHONE_BOOK) {
			Account account = AccountManager.registerMyAccount(context);
			
			if(account==null) {
				Log.w(TAG, "parseContactsForPhoneBook account not found");
				return;
			}
			
			// Phone infos with bit 1 set and bit 2 clear. clearAllZenteraContacts clears bit 2 on
			// every row, returning rows to this selection.
			String selection = "(Info_STATUS &  ? ) = 0 AND ";
			selection+= "(Info_STATUS & ? ) <> 0 AND ";
			selection+="(Info_TYPE = ?) ";
			List<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(String.valueOf(2));
			selectionArgs.add(String.valueOf(1));
			selectionArgs.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

			Cursor c = context.getContentResolver().query(ContactWithInfosActiveContract.CONTENT_URI, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);
			Contact [] contacts = Contact.createContactsWithInfosArray(c); 
			
			
			addContactToPhoneBook(context,account,contacts);
		}
		
		
	}
	
	/**
	 * True when the account has at least one provider row whose obj field equals obj's id; false
	 * on no match or a null cursor.
	 */
	private static boolean checkContact(Context context, Account account, PhoneBookSavable obj) {
		
		Uri rawContactUri = obj.getContentUri().buildUpon()
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
        .build();
		
		Cursor c = context.getContentResolver().query(rawContactUri, null, obj.getField()+" = "+obj.getId(), null, null);
		boolean found = false;
		if(c!=null) {
			if(c.getCount()>0) {			
				found=true;
			}else{
				found=false;
			}
			c.close();
		}
		
		return found;
	}
	

	/**
	 * Deletes the provider rows tied to obj as a sync adapter, which in the Contacts provider
	 * removes them outright rather than marking them deleted. It then clears obj's saved flag. A
	 * failing delete leaves the flag set.
	 */
	private static void deleteOldPhoneBookContact(Context context, Account account, PhoneBookSavable obj) {
		try {

		Uri rawContactUri = obj.getContentUri().buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
		
		context.getContentResolver().delete(rawContactUri, obj.getField()+" = "+obj.getId(),  null);
		obj.removeSavedInPhoneBook();
		
		}catch(Exception e) {}
	}	

	
	/**
	 * Returns the raw contact id of the first app-mimetype data row under the given device contact
	 * id, or -1 when there is none.
	 */
	private static long discoverRawContactId(Context context, long contactID) {
		
		String selection = ContactsContract.Data.CONTACT_ID+" = ? AND "+ContactsContract.Data.MIMETYPE +" = ? ";
		
		String selectionArgs [] = {String.valueOf(contactID), context.getString(R.string.tocotc_mimetype)};
		
		
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null,null);
		long rawContactId  = -1;
		if(c != null) {
			if(c.moveToNext()){
				rawContactId = c.getLong(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
			}
			c.close();
		}
		return rawContactId;
	}
	
	/**
	 * Builds provider inserts per contact: a raw contact, a name row, and one app-mimetype row per
	 * phone info. Batches are applied through inContactsProvider.
	 */
	public static void addContactToPhoneBook(Context context, Account account, Contact [] contactArray) {
		
		Map<Integer,PhoneBookSavable> phoneIdsMap = new HashMap<Integer, PhoneBookSavable>();

		ArrayList < ContentProviderOperation > operationList = new ArrayList < ContentProviderOperation > ();
		// Moves in step with operationList so each phoneIdsMap key equals an operation's position.
		// A contact with two phone infos gives ops 0 (raw), 1 (name), 2 and 3 (data), and the map
		// {0: contact, 2: info, 3: info}.
		Integer id = -1;
		int i=0;
		for(Contact contact : contactArray) {
			
			id++;
			
			
			// Position of this contact's raw-contact insert, used as the back-reference for the
			// rows that follow it.
			int backReferenceIndex = operationList.size();

			deleteOldPhoneBookContact(context,account,contact);

					
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
			builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
			builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
			builder.withValue(contact.getField(), contact.getId());
			operationList.add(builder.build());
			phoneIdsMap.put(id, contact);
			

			id++;
			// Insert display name for contact
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backReferenceIndex);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getAlias());
			operationList.add(builder.build());
			
			for(Info info : contact.getInfos()) {
				if(info.isPhoneType()) {
					id++;
					
					
					deleteOldPhoneBookContact(context,account,info);
					// Insert the info (info number)
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					// When the device contact already holds an app-mimetype row, the data row
					// joins that raw contact; otherwise it attaches to the raw contact inserted in
					// this batch.
					long rawContactId = discoverRawContactId(context, contact.getPhoneInfoId());
					if(rawContactId>0) {
						builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
					}else{
						builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backReferenceIndex);

					}
					builder.withValue(ContactsContract.Data.MIMETYPE,context.getString(R.string.tocotc_mimetype));
					builder.withValue(ContactsContract.Data.DATA1, info.getValue());
					builder.withValue(ContactsContract.Data.DATA2,  context.getString(R.string.app_name));
					builder.withValue(ContactsContract.Data.DATA3, info.getDisplayInfo(context));
					builder.withValue(info.getField(), info.getId());
					operationList.add(builder.build());
					phoneIdsMap.put(id, info);
					
				}

			}
			// Flushes after a whole contact once 400 or more operations are queued, or at the last
			// contact, so a contact's operations never span two batches. The index reset keeps map
			// keys aligned with the next batch.
			if (operationList!= null && (operationList.size() >= 400 || i == contactArray.length-1)) {
				id= -1;
				inContactsProvider(context,operationList,phoneIdsMap);
				operationList.clear();
				phoneIdsMap.clear();
			}
			i++;
		}
		

	}
	
	
	/**
	 * Applies one batch, then records on each mapped object its new device id and saved flag. The
	 * local rows are updated in one transaction; an exception anywhere applies none of those local
	 * updates.
	 */
	private static void inContactsProvider(Context context,ArrayList < ContentProviderOperation > operationList,Map<Integer,PhoneBookSavable> phoneIdsMap) {
		
		Integer i=0;
		ContentResolver resolver = context.getContentResolver();
        try {
        	

            ArrayList < ContentProviderOperation > localOperationList = new ArrayList < ContentProviderOperation > ();
            
            List<DatabaseTansactionOperation> ops = new ArrayList<DatabaseTansactionOperation>();
            
            if(!operationList.isEmpty()) {
            	// Results come back in operation order, which lets the counter i look up the
            	// object stored under the same index.
            	ContentProviderResult [] results = resolver.applyBatch("com.android.contacts", operationList);
            	
            	// Read after the batch, so raw contacts just inserted are already present in the
            	// map.
            	Map<Long,Long> contactsBindMap = findContactsIdFromDevices(context);
            	int k=0;
            	
            	for (ContentProviderResult result: results) {
            		
            		PhoneBookSavable obj = phoneIdsMap.get(i);
            		
            		i++;
            		// The id of the inserted row. For raw contacts it is replaced below by the
            		// aggregate contact id.
            		long phoneID = Long.parseLong(result.uri.getLastPathSegment());
            		
            		
            		// Raw-contact results take the contact id from the SYNC2 map when obj's id is
            		// a key. Otherwise they query the new raw contact, and the last row read wins.
            		if (obj != null && result.uri.toString().contains(ContactsContract.RawContacts.CONTENT_URI.toString())) {

						if (contactsBindMap.containsKey(obj.getId())) {
							phoneID = contactsBindMap.get(obj.getId());

						} else {
							Cursor c = resolver.query(result.uri, new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null, null);
							if (c != null) {
								while (c.moveToNext()) {
									phoneID = c.getLong(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
								}
								c.close();
							}
						}
					}

            		
            		k++;
            		if(obj!=null) {
	            		obj.setPhoneInfoId(phoneID);
	            		obj.setSavedInPhoneBook();
	            		
						ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(obj.getLocalContentUri());
						ContentValues cv = obj.createContentValues();
						
						for(String key : cv.keySet()) {
							builder.withValue(key, cv.get(key));
						}
						
						builder.withSelection(obj.getLocalKetField()+" = ? ", new String[]{String.valueOf(obj.getId())});
	            		
	            		localOperationList.add(builder.build());
	            		ops.add(new DatabaseTansactionOperation(obj.getTableName(),cv,obj.getLocalKetField()+" = ? ",new String[]{String.valueOf(obj.getId())}));
            		
            		}

            		
            		if (!localOperationList.isEmpty() && (localOperationList.size() >= 400 || k == results.length-1)) {
        				localOperationList.clear();
            		}
            		
            	}
            	
            	// All local updates are collected first and written together, so a partly
            	// processed batch leaves the local rows unchanged.
            	ExecTransactionOpertaions(context,ops.toArray(new DatabaseTansactionOperation[ops.size()]));
            }


        } catch (Exception e) {
            Log.e(TAG, "Something went wrong during creation! " + e);
        }
	}
	
	/**
	 * Runs every update inside one transaction. An exception skips setTransactionSuccessful, so
	 * endTransaction rolls all of them back.
	 */
	private static void ExecTransactionOpertaions(Context context, DatabaseTansactionOperation [] operations) {
		
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
		try {

		db.beginTransaction();
		for(DatabaseTansactionOperation operation : operations) {
		db.update(operation.tableName, operation.cv, operation.whereClause, operation.whereArgs);
		}
		db.setTransactionSuccessful();
				

		}catch (Exception ex) {
			Log.d(TAG, "ExecTransactionOpertaions exception "+ex.getLocalizedMessage());
		} finally {
		 db.endTransaction();
		}
		
	}
	
	/**
	 * Maps SYNC2 to CONTACT_ID for raw contacts of the app's account type with SYNC2 above 0. When
	 * SYNC2 values repeat, the last row read wins.
	 */
	private static Map<Long,Long> findContactsIdFromDevices(Context context) {
		Map<Long,Long> mMap = new HashMap<>();
			String selection = "sync2 > 0 AND account_type = ? ";
			String[] selectionArgs = {context.getString(R.string.account_type)};
			Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.SYNC2,ContactsContract.RawContacts.CONTACT_ID}, selection, selectionArgs, null);
			if(c!=null) {
				while (c.moveToNext()) {
					mMap.put(c.getLong(c.getColumnIndex(ContactsContract.RawContacts.SYNC2)), c.getLong(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)));
				}
				c.close();
			}
		return mMap;
	}
	
	/**
	 * Looks up by the local _ID column and returns null when no row matches.
	 */
	private static Contact getContactByDeviceID(Context context, int contactId) {
		
		String selection = "_ID = ?";
		
		String [] selectionArgs = {String.valueOf(contactId)};
		
		Cursor c = context.getContentResolver().query(ContactContract.CONTENT_URI, null, selection, selectionArgs, null);
		
		Contact [] contacts = Contact.createContactsArray(c);
		
		return contacts.length > 0 ? contacts[0] : null;
		
	}

	
	/**
	 * Lists every known user except the own jid and two fixed jids, as {jid, location} objects for
	 * the on-ship query. Users whose JSON fails are left out.
	 */
	public static JSONArray getJsonForWhoIsOnShip(Context context) {
		
		
		String selection = "jid NOT IN(?,?,?)";
		String [] selectionArgs = {ZenteraConfigurationManager.getJabberId(context), "ffffffffffffffffffffffffffffffff", "eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee"};
		
		Cursor c = context.getContentResolver().query(ZenteraUserContract.CONTENT_URI, null, selection, selectionArgs, null);
		
		ZenteraUser [] users = ZenteraUser.createToctcoUsers(c);
		
		JSONArray jsonArray = new JSONArray();
		
		for(ZenteraUser user : users) {
			try{
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("jid", user.getJidName());
				jsonObj.put("location", user.getDomain());
				
				jsonArray.put(jsonObj);
			}catch(Exception e) {
			}
		}
		
		return jsonArray;
		
	}
	
	/**
	 * Sets the domain of each listed jid that exists locally and saves it; unknown jids are
	 * skipped. An exception stops the loop, and the users updated so far are still returned.
	 */
	public static ZenteraUser[] updateJabbersIds(Context context, JSONArray jsonArray) {
		
		List<ZenteraUser> users = new ArrayList<ZenteraUser>();
		
		try {
			
				String selection = "zenteraUser_with_info_JID = ? ";
				for(int i = 0; i < jsonArray.length(); i++) {
					
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					
					String jidName = jsonObject.getString("jid");
					String domain = jsonObject.getString("location");
					Log.d(TAG, "updateJabbersIds jidName "+jidName);
					String [] selectionArgs = {jidName};
					
					Cursor c = context.getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI, null, selection, selectionArgs, null);
					
					ZenteraUser [] usersDb = ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(c);
					
					if (usersDb.length == 0)
						continue;
					
					usersDb[0].setDomain(domain);
					usersDb[0].saveInDatabase(context);			
					users.add(usersDb[0]);		
				
			
				}
		}catch(Exception e ) {}	
			
		return users.toArray(new ZenteraUser[users.size()]);
		
	}

	/**
	 * Unlinks every info from its user, removes the app's phone-book entries and clears bit 2 on
	 * all Info and Contact rows, so a status of 3 becomes 1. Each step goes ahead even when an
	 * earlier one failed.
	 */
	public static void clearAllZenteraContacts(Context context) {
		
		ContentValues cv = new ContentValues();
		cv.putNull("jabberid");
		context.getContentResolver().update(InfoContract.CONTENT_URI, cv, null, null);
		
		try {
			deleteAllZenteraContactsInBook(context);}catch(Exception e){}
		
		try {
			String updateQuery = "UPDATE Info SET status  =  (status & ~2)";
			DatabaseHelper.getInstance(context).getDatabase().execSQL(updateQuery);
		
			}catch(Exception e) {}
		
		try {
			String updateQuery = "UPDATE Contact SET status  =  (status & ~2)";
			DatabaseHelper.getInstance(context).getDatabase().execSQL(updateQuery);
	
		}catch(Exception e) {}
		
		
		LocalNotificator mLocalNotificator = new LocalNotificator(context);			
		mLocalNotificator.sendNotificationForContactsChanged(0);
		
		
	}

	/**
	 * Returns the contact's vCard text, or null when the row, descriptor or read fails.
	 */
	public static String getVCARDContact(Context context, Uri contactUri) {

        String vcardstring = null;

        // Only the first row is read; its lookup key addresses the contact's vCard.
        Cursor cursor = context.getContentResolver().query(contactUri, null, null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String lookupKey = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                AssetFileDescriptor fd = null;
                FileInputStream fis = null;
                try {
                    fd = context.getContentResolver().openAssetFileDescriptor(uri,
                            "r");
                    fis = fd.createInputStream();
                    // Read to the end: the provider may declare no length and hand the card over
                    // in several reads.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int read;
                    while ((read = fis.read(buf)) != -1)
                        out.write(buf, 0, read);
                    // Decoded with the platform default charset.
                    vcardstring = new String(out.toByteArray());
                } catch (Exception e) {} finally{
                    try{
                        fd.close();
                        fis.close();
                        
                    }catch(Exception e) {}
                }


            }
            cursor.close();

        }
        
        return vcardstring;

    }
	
	
	/**
	 * Pairs the distinct device contact ids and data-row ids filled by getActiveContactIds.
	 */
	private static class TwoListWrapper {
		
		public List<Long> contactIds;
		public List<Long> infoIds;

		public TwoListWrapper() {		
			contactIds = new ArrayList<Long>();
			infoIds = new ArrayList<Long>();
		}

	}
	
}
