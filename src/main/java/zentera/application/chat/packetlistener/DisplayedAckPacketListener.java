/*
 * Handles incoming "disp-s-ack" stanzas by applying a status bit mask to every chat message named
 * by the stanza's uid children. It then records the stanza's "when" value as the "last-sync-ts-s"
 * timestamp. The update SQL is built as a chain of OR clauses and run in batches.
 * processWithResult returns false for error stanzas or a missing element and true otherwise.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.database.DatabaseHelper;
import zentera.application.utilis.Log;

public class DisplayedAckPacketListener extends CustomPacketListener {
	private static final String TAG = "DisplayedAckPacketListener";
	public DisplayedAckPacketListener(Context pContext, XMPPManager _mXMPPManager) {
		super(pContext, new StanzaExtensionFilter("disp-s-ack", "http://toctocapp.com/uid"), _mXMPPManager);
	}
	
	@Override
	public void processPacket(Stanza packet)
			throws SmackException.NotConnectedException {
		processWithResult(packet);
	}

	public boolean processWithResult(Stanza packet) {
		super.PacketReceived(packet);
		
		GenericExtensionsWithAttributes mGenericExtensionsWithAttributes;
		
		
		/* check if it is an error message */		
		if(((Message) packet).getType() == Message.Type.error) {
			Log.e(TAG, "processPacket received error message " + ((Message) packet).toXML());
			return false;
		}

		/* get disp-s-ack extension */
		if((mGenericExtensionsWithAttributes = 
			(GenericExtensionsWithAttributes) packet.getExtension("disp-s-ack", 
				"http://toctocapp.com/uid")) == null){
			Log.w(TAG, "mGenericExtensionsWithAttributes not found");
			return false;
		}

		long sts;
		sts = mGenericExtensionsWithAttributes.getNumericAttribute("when");
		// The literal 0 gives each appended "OR (...)" clause a valid left side, e.g. "0 OR (uid =
		// ? AND uid_domain = ? ) OR (...)".
		String selection = "0 ";
		
		List<String> selectionArgs = new ArrayList<String>();
		
		int i = 0;
		ExtensionElement[] extensions = mGenericExtensionsWithAttributes.getPacketExtensions();
		for (ExtensionElement ex: extensions) {
			GenericExtensionsWithAttributes uidExtension;
			long uId;
			String uidDomain;
			uidExtension = (GenericExtensionsWithAttributes) ex;
			// uid-id is read as a number and turned back into a string for binding, so the bound
			// value is the numeric form of the attribute.
			uId = uidExtension.getNumericAttribute("uid-id");
			uidDomain = uidExtension.getAttribute("uid-dom");
			selection += "OR (uid = ? AND uid_domain = ? ) ";
			selectionArgs.add(String.valueOf(uId));
			selectionArgs.add(uidDomain);
			
			i++;

			// flush the update in batches of 50 messages
			if (i % 50 == 0 || i == extensions.length) {

				// ORing 66 into status only sets bits, so rows that already have them stay the
				// same and the same ack can be applied again without change.
				String query = " UPDATE ChatMessage SET status = (status | 66) WHERE " + selection;
				DatabaseHelper.getInstance(mContext).getDatabase().execSQL(query, selectionArgs.toArray(new String[selectionArgs.size()]));
				// The arguments and the selection are reset together so the next batch starts from
				// "0 " with an empty argument list.
				selectionArgs.clear();
				selection = "0 ";
			}
		}
		
		// The timestamp is stored only after every batch has been executed.
		Map<String, Long> stsMap = new HashMap<String, Long>();
		stsMap.put("last-sync-ts-s", sts);
		ZenteraConfigurationManager.sanitazzeTS(mContext, stsMap);
		return true;
	}
}
