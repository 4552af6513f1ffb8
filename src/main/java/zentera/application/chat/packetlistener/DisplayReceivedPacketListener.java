/*
 * Handles incoming "displayed" stanzas by passing their child uid entries to group or single-chat
 * handling, then answering the sender with a "disp-c-ack" stanza. processPacket drops error
 * stanzas and stanzas without the displayed element, then copies the children into an array. It
 * routes that array by whether the sender's domain is a group domain. getResponseAckList looks
 * each uid up in the chat-message and deleted-message providers and marks the entries in place
 * before sendAck wraps and sends them.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.DeletedMessageContract;
import zentera.application.chat.service.XMPPManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class DisplayReceivedPacketListener extends CustomPacketListener {
	private static final String TAG = "DisplayReceivedPacketListener";
	public DisplayReceivedPacketListener(Context pContext, XMPPManager _mXMPPManager) {
		super(pContext, new StanzaExtensionFilter("displayed", "http://toctocapp.com/uid"), _mXMPPManager);
	}
	
	@Override
	public void processPacket(Stanza packet)
			throws SmackException.NotConnectedException {
		// Base-class handling runs for every matched stanza, before the error and
		// missing-extension checks can return.
		super.PacketReceived(packet);
		String fromName;
		
		GenericExtensionsWithAttributes mGenericExtensionsWithAttributes;
		
		/* check if it is an error message */		
		if(((Message) packet).getType() == Message.Type.error) {
			Log.e(TAG, "processPacket received error message " + ((Message) packet).toXML());
			return;
		}
		// Only the local part of the sender JID is passed on, so group and single handling are
		// keyed by name without domain or resource.
		fromName = XmppStringUtils.parseLocalpart(packet.getFrom());
		

		/* get displayed extension */
		if((mGenericExtensionsWithAttributes = 
			(GenericExtensionsWithAttributes) packet.getExtension("displayed", 
				"http://toctocapp.com/uid")) == null){
			Log.w(TAG, "NReceived not found in message ");
			return;
		}
		try {
			List<GenericExtensionsWithAttributes> uidExtensions = new ArrayList<GenericExtensionsWithAttributes>();
		
			// Every child is cast to GenericExtensionsWithAttributes; a child of another type
			// throws, the catch below logs it, and no ack is sent.
			for (ExtensionElement ex : mGenericExtensionsWithAttributes.getPacketExtensions()) {
				uidExtensions.add((GenericExtensionsWithAttributes) ex);
			}
			
			// The domain of the sender decides the path: a group domain goes to group handling,
			// anything else to single-chat handling.
			if (Utils.isGroupDomain(XmppStringUtils.parseDomain(packet.getFrom()))) {
				processDisplayedForGroup(fromName, uidExtensions.toArray(new GenericExtensionsWithAttributes[uidExtensions.size()]));
			} else {
				processDisplayedForSingle(fromName, uidExtensions.toArray(new GenericExtensionsWithAttributes[uidExtensions.size()]));
			}
			//send disp-c-ack packet to client
			sendAck(packet.getTo(), packet.getFrom(), getResponseAckList(uidExtensions.toArray(new GenericExtensionsWithAttributes[uidExtensions.size()])));
		} catch (Exception e) {
			Log.e(TAG, "processPacket Exception " + e.getLocalizedMessage());
			e.printStackTrace();
		}

	}
	
	/**
	 * Each entry becomes a child of one disp-c-ack element; a send failure is only printed, so
	 * nothing is retried.
	 */
	private void sendAck(String from, String to, GenericExtensionsWithAttributes[] uidExtensions) {
		Message message = new Message();
		message.setTo(to);
		message.setFrom(from);
		GenericExtensionsWithAttributes dispCAckExtension = new GenericExtensionsWithAttributes("disp-c-ack", "http://toctocapp.com/uid");
		for (GenericExtensionsWithAttributes uidExtension: uidExtensions) {
			dispCAckExtension.addPacketExtension(uidExtension);
		}
		message.addExtension(dispCAckExtension);
		try {
			mXMPPManager.sendPacket(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	//Check message status and build the list for 'disp-c-ack'
	private GenericExtensionsWithAttributes[] getResponseAckList(GenericExtensionsWithAttributes[] uidExtensions) {

		List<GenericExtensionsWithAttributes> outUidExtensionsList = new ArrayList<GenericExtensionsWithAttributes>();
		
		String selection = "uid = ? AND uid_domain = ?";
		
		String[] selectionArgs = new String[2];
		
		// The same objects the caller passed in are modified here, so the input array and the
		// returned array share entries.
		for (GenericExtensionsWithAttributes uidExtension: uidExtensions) {
			//remove when
			uidExtension.removeAttribute("when");
			Cursor c;
			boolean isMine;
			boolean isMessageDeleted;
			// Starts as "not-found" and is cleared only when the uid exists in the chat-message
			// table, or replaced by "deleted" when it exists among deleted messages.
			String error = "not-found";
			
			selectionArgs[0] = uidExtension.getAttribute("uid-id");
			selectionArgs[1] = uidExtension.getAttribute("uid-dom");
			
			/* check if it is mine */
			c = mContext.getContentResolver().query(
					ChatMessageContract.CONTENT_URI, null, selection, selectionArgs, null);
			// A null cursor skips the entry entirely, so that uid is missing from the ack rather
			// than marked with a status.
			if (c == null) {
				continue;
			}
			int count = c.getCount();
			c.close();
			if (count > 0) 
				isMine = true;
			else
				isMine = false;
			
			if (isMine) {
				error = null;
			} else {
				/* check for deleted */
				c = mContext.getContentResolver().query(
						DeletedMessageContract.CONTENT_URI, null, selection, selectionArgs, null);
				if (c == null) {
					continue;
				}
				count = c.getCount();
				c.close();
				if (count > 0) 
					isMessageDeleted = true;
				else
					isMessageDeleted = false;
				
				if (isMessageDeleted){
					error = "deleted";
				}
			}
			
			// Example: a uid found only in the deleted table gets status="deleted", one found in
			// neither table gets status="not-found", and one found in the chat-message table gets
			// no status attribute.
			if (!StringUtils.isNullOrEmpty(error)) {
				uidExtension.addAttribute("status", error);
			}
			outUidExtensionsList.add(uidExtension);
			
		}
		
		return outUidExtensionsList.toArray(new GenericExtensionsWithAttributes[outUidExtensionsList.size()]);
	}

}
