/*
 * Handles groupchat-type messages. Chat-state stanzas update the group's composing list, and other
 * messages go through processPacketWithGroup. That call yields a conversation, which triggers a
 * notification when it is not the open chat and is handed to XMPPManager. An "n-received" receipt
 * carrying the message's uid is then optionally sent back. processPacketWithResult reports success
 * as a boolean so callers can reuse it without sending receipts.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;
import android.database.Cursor;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.extensions.UidExtension;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.notifications.ZenteraNotificationManager;
import zentera.application.utilis.Log;

public class GroupChatPacketListener extends CommonChatMessagePacketListener {
	private static final String TAG = "GroupChatPacketListener";
	public GroupChatPacketListener(Context pContext, XMPPManager _mXMPPManager, LocalNotificator _mLocalNotificator) {
		super(pContext, MessageTypeFilter.GROUPCHAT, _mXMPPManager, _mLocalNotificator);
	}

	@Override
	public void processPacket(Stanza packet)
			throws SmackException.NotConnectedException {
		// Live listener traffic always sends receipts; other callers can pass false.
		processPacketWithResult(packet, true);
	}
	
	public boolean processPacketWithResult(Stanza packet, boolean sendReceipt) { 

		super.PacketReceived(packet);
		Conversation conv;
		/* check if it is an error message */		
		if(((Message) packet).getType() == Message.Type.error) {
			Log.e(TAG, "processPacket received error message " + ((Message) packet).toXML());
			return false;
		}
		
		try {
			// Composing and pause stanzas return right away, so they produce no conversation and
			// no receipt.
			if (packet.getExtension("composing", "http://jabber.org/protocol/chatstates") != null) {
				processComposing(packet);
				return true;
			} else if (packet.getExtension("pause", "http://jabber.org/protocol/chatstates") != null) {
				processPause(packet);
				return true;
			}
			try {
				conv = processPacketWithGroup(packet);
				// A null conversation skips both the notification and the hand-off, but a receipt
				// is still sent.
				if (conv != null) {
					//check if the actualChattable is current is different from the one
					//in the message
					if (mXMPPManager.getActualChattable() == null || 
						!mXMPPManager.getActualChattable().getJidName().equals(
							conv.getChattable().getJidName())) {
						ZenteraNotificationManager.showNotifications(mContext);
					}
					mXMPPManager.addNewConversations(new Conversation[]{conv});
				}
				if (sendReceipt){
					sendReceipt(packet);
				}
				return true;
			} catch (Exception ex) {
				Log.e(TAG, "processPacket processPacketWithGroup Exception " + ex.getLocalizedMessage());
				ex.printStackTrace();
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "processPacket Exception " + e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Returns the first user whose JID matches, or null when the lookup yields no users.
	 */
	private ZenteraUser parseUserFromSendrer(String nameJid) {
		String selection = "zenteraUser_with_info_JID = ? ";
		String[] selectionArgs = {nameJid};
		Cursor c;
		ZenteraUser[] users;
		
		c = mContext.getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI, null, 
					selection, selectionArgs, null);
		 users = ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(c);
		 return users.length > 0 ? users[0] : null;
	}
	
	private void processComposing(Stanza packet) {
		SimpleGenericExentsion sender;
		ZenteraUser user;
		String groupJid;
		sender =  (SimpleGenericExentsion) packet.getExtension("sender", 
			"http://toctocapp.com/group");
		if (sender != null) {
			// The sender element carries the member's JID; only its local part is used for the
			// user lookup, and an unknown member is ignored.
			user = parseUserFromSendrer(XmppStringUtils.parseLocalpart(sender.getValue()));
			if (user != null) {
				groupJid = XmppStringUtils.parseLocalpart(packet.getFrom());
				GroupChat.addComposing(groupJid, user);
				mLocalNotificator.sendNotificationForChatState(groupJid);
			}
		}
		return;
	}
	
	/**
	 * Unlike composing, removal goes by JID name without a user lookup, so a pause from a member
	 * not in the local database still clears its entry.
	 */
	private void processPause(Stanza packet) {
		SimpleGenericExentsion sender;
		String groupJid, nameJid;
		sender =  (SimpleGenericExentsion) packet.getExtension("sender", 
			"http://toctocapp.com/group");
		if (sender != null) {
			groupJid = XmppStringUtils.parseLocalpart(packet.getFrom());
			nameJid = XmppStringUtils.parseLocalpart(sender.getValue());
			GroupChat.removeComposing(groupJid, nameJid);
			mLocalNotificator.sendNotificationForPresence(groupJid);
		}
		return;
	}
	
	@Override
	public void sendReceipt(Stanza packet) {
		String msgFrom, msgTo;

		msgFrom = packet.getFrom();
		msgTo = packet.getTo();

		Message rcpt = new Message();
		rcpt.setFrom(msgTo);
		rcpt.setTo(msgFrom);
		/* receipt request extension */
		ExtensionElement ansExt = null;
		UidExtension mUidExension;
		
		if (packet.getExtension("uid", 
				"http://toctocapp.com/uid") != null) {
			mUidExension = 
				(UidExtension) packet.getExtension("uid", "http://toctocapp.com/uid");
			GenericExtensionsWithAttributes nReceivedExtension = 
				new GenericExtensionsWithAttributes("n-received", "http://toctocapp.com/uid");
			nReceivedExtension.addAttribute("uid-id", String.valueOf(mUidExension.getUid()));
			nReceivedExtension.addAttribute("uid-dom", mUidExension.getUidDomain());
			ansExt = nReceivedExtension;
		}
	
		// A message without a uid extension gets no receipt at all.
		if (ansExt != null) {
			rcpt.addExtension(ansExt);
			try {
				mXMPPManager.sendPacket(rcpt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}

}
