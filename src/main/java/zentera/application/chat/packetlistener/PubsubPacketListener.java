/*
 * The flow runs from processPacket, which catches and logs any exception, to updateUser.
 * updateUser walks each items element, derives a JID name from the node, and passes each item's
 * payload to parseInfo. For every payload, parseInfo clears a bit in the user's acl, writes the
 * non-empty fields and reloads the user. It also starts image downloads for users whose image is
 * not up to date.
 */
package zentera.application.chat.packetlistener;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.database.DatabaseHelper;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Applies pubsub event items (mood, status, preview-md5) to the zenteraUser row for the jid in the
 * node name. It then reloads that user and hands the result to XMPPManager.
 */
public class PubsubPacketListener extends CustomPacketListener {
	private static final String TAG = "PubsubPacketListener";
	protected LocalNotificator mLocalNotificator;
	
	public PubsubPacketListener(Context pContext, XMPPManager _mXMPPManager, LocalNotificator pLocalNotificator) {
		super(pContext, new StanzaExtensionFilter("event", "http://jabber.org/protocol/pubsub#event"), _mXMPPManager);
		mLocalNotificator = pLocalNotificator;
	}

	@Override
	public void processPacket(Stanza packet)
			throws SmackException.NotConnectedException {
		super.PacketReceived(packet);
		try {
			// Exceptions from updateUser, including a missing event element or a failed cast, end
			// processing of the whole stanza at the first failure.
			Log.d(TAG, "PubsubPacketListener " + packet.toXML());
			updateUser(packet);
		} catch (Exception e) {
			Log.e(TAG, "updateUser Exception " + e.getLocalizedMessage());
		}
	}
	
	
	private void updateUser(Stanza packet) throws Exception {
		EventElement eventElement;
	    // Cast the PacketExtension to EventElement
		eventElement = (EventElement)packet.getExtension("event","http://jabber.org/protocol/pubsub#event");
	    List<ExtensionElement> exts = eventElement.getExtensions();
	    for (ExtensionElement ex : exts) {
	        // Cast the extension element to a items extension
	    	ItemsExtension itemsExtension = (ItemsExtension) ex;
	    	
	    	//this can be complete jid or only name jid domain
	    	String fullJid = parseJidFromNode(itemsExtension.getNode());
	    	if (fullJid == null) {
	    		Log.w(TAG, "Wrong node " + itemsExtension.getNode());
	    		continue;
	    	}
	    	// A node like "pep-user1@host" gives "user1@host" from parseJidFromNode, and its local
	    	// part "user1" is the key used against the database.
	    	String nameJid = XmppStringUtils.parseLocalpart(fullJid);
	    	
	    	if (!Utils.isJabberId(nameJid)) {
	    		Log.w(TAG, "Wrong nameJid user " + nameJid);
	    		continue;
	    	}
	    	
	    	// Every item is applied on its own, so an items element with several items updates and
	    	// reloads the same user once per item.
	    	for (ExtensionElement pe : itemsExtension.getItems()) {
	    		@SuppressWarnings("unchecked")
	    		PayloadItem<DefaultExtensionElement> payLoadItem = 
	    			(PayloadItem<DefaultExtensionElement>) pe;
	    		DefaultExtensionElement infoContatto = payLoadItem.getPayload();
	    		parseInfo(nameJid, infoContatto);
	    	}

	    }
	}
	
	private void parseInfo(String jidName, DefaultExtensionElement infoContatto) throws Exception {
		String mood = infoContatto.getValue("mood");
		String status = infoContatto.getValue("status");
		String md5 = infoContatto.getValue("preview-md5");
		boolean imageChange = false;
		
		ContentValues cv = new ContentValues();
		// Only non-empty values are written, so an item that omits mood or status leaves the
		// stored value as it was.
		if (!StringUtils.isNullOrEmpty(md5)) {
			cv.put("profileImageMd5", md5);
			imageChange = true;
		}
		if (!StringUtils.isNullOrEmpty(mood))
			cv.put("mood", mood);
		if (!StringUtils.isNullOrEmpty(status))
			cv.put("status", status);

		/* this code should become a common method */
		String query = "UPDATE zenteraUser SET acl = acl & ~4 WHERE jid = ?";
		DatabaseHelper.getInstance(mContext).getDatabase().execSQL(query, new String[]{jidName});

		int u = mContext.getContentResolver().update(ZenteraUserContract.CONTENT_URI, cv,
				"jid =  ? ", new String[]{jidName});
		Log.d(TAG, "Update count " + u);
		
		/* reload the updated users and pass them to the manager */
		String selection = "zenteraUser_with_info_JID = ? ";
		String[] selectionArgs = {jidName};
		Cursor c;
		ZenteraUser[] users;
		
		c = mContext.getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI, null, 
					selection, selectionArgs, null);
		 users = ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(c);
		 for (ZenteraUser user: users) {
			 // Downloads start only for reloaded users whose image is not marked updated.
			 if (!user.isImageUpdated()) {
				 user.startImageDownload(mContext);
			 }
		 }
		 // imageChange tells the manager whether a new preview-md5 arrived in this item.
		 mXMPPManager.updateZenteraUsers(users, imageChange);
	}
	
	/**
	 * Takes the text after the first '-' up to the next '_', or to the end when there is no '_';
	 * e.g. "pep-a@host_x" gives "a@host", while null, empty or dash-less input gives null.
	 */
	private String parseJidFromNode(String src) {
		//node format: prefix-<jid>[_suffix]
		String s = null;
		
		try {
			Integer startIndex;
			Integer endIndex;
			
			
			if (StringUtils.isNullOrEmpty(src)) {
				return null;
			}
			startIndex = src.indexOf("-");
			
			if (startIndex < 0 || startIndex > src.length() - 1) {
				return null;
			}

			endIndex = src.indexOf("_", startIndex + 1);
			
			// No '_' after the dash means the JID runs to the end of the node.
			if (endIndex < 0 || endIndex > src.length()) {
				s =  src.substring(startIndex + 1);
			} else {
				s = src.substring(startIndex + 1, endIndex);
			}
			
			return s;
		} catch (Exception e) {
			Log.e(TAG, "parseJidFromNode Exception " + e.getLocalizedMessage());
		}
		
		return s;
		
	}
}
