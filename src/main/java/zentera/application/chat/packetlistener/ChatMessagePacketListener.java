/*
 * Handles chat-type message stanzas. Composing and pause chat states update the static composing
 * and online sets in ZenteraUser and send a chat-state notification. Any other message is turned
 * into a conversation through processPacketWithSingleUser, using the restore or uid extension. The
 * conversation is added to the XMPP manager, with a notification when it is not the open chat and
 * an optional receipt. processPacketWithResult returns false for error stanzas and on any
 * exception, and true otherwise.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.notifications.ZenteraNotificationManager;
import zentera.application.utilis.Log;

public class ChatMessagePacketListener extends CommonChatMessagePacketListener {

	private static final String TAG = "ChatMessagePacketListener";

	public ChatMessagePacketListener(Context context, XMPPManager xMPPmanager,
			LocalNotificator mLocalNotificator) {
		super(context, MessageTypeFilter.CHAT, xMPPmanager,
				mLocalNotificator);
	}

	@Override
	public void processPacket(Stanza packet) throws SmackException.NotConnectedException {

		// Always asks for a receipt and discards the result.
		processPacketWithResult(packet, true);

		}

	public boolean processPacketWithResult(Stanza packet, boolean sendReceipt) {


		boolean result = false;
		try {
			super.PacketReceived(packet);
			if (((Message) packet).getType() == Message.Type.error) {
				Log.e(TAG, "processPacket received error message "
						+ packet.toXML());
			} else {


				// Composing is checked before pause, so a stanza carrying both is treated as
				// composing.
				if (packet
						.getExtension("composing", "http://jabber.org/protocol/chatstates") != null) {

					processComposing(packet);
					result = true;

				} else if (packet.getExtension("pause",
						"http://jabber.org/protocol/chatstates") != null) {

					processPause(packet);
					result = true;

				} else {

					// The restore extension is preferred over uid. The third argument is the
					// restore extension alone, so it is null when only uid is present.
					GenericExtensionsWithAttributes uidInfoExt = (GenericExtensionsWithAttributes) packet
							.getExtension(
									"restore",
									"http://toctocapp.com/uid");
					
					if (uidInfoExt == null) {
						uidInfoExt = (GenericExtensionsWithAttributes) packet
								.getExtension(
										"uid",
										"http://toctocapp.com/uid");
					}

					Conversation conv = processPacketWithSingleUser(packet, uidInfoExt,
							(GenericExtensionsWithAttributes)packet
									.getExtension(
											"restore",
											"http://toctocapp.com/uid"));

					// A null conversation means no notification, no add and no receipt, but the
					// result is still true.
					if (conv != null) {
						// A notification is shown only when no chat is open or the open chat's JID
						// differs from the conversation's.
						if (mXMPPManager.getActualChattable() == null
								|| !mXMPPManager.getActualChattable()
										.getJidName().equals(conv.getChattable().getJidName())) {
							ZenteraNotificationManager
									.showNotifications(mContext);
						}
						mXMPPManager.addNewConversations(new Conversation[]{conv});
						if (sendReceipt) {
							sendReceipt(packet);
						}
					}
					result = true;

				}

			}

		} catch (Exception e) {
			// Any failure, including a failed cast, ends with a false result.
			Log.e(TAG, "processPacket Exception " + e.getLocalizedMessage());
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	private void processComposing(Stanza packet) {
		// Uses the local part of the sender, for example alice from alice@host/res. Composing also
		// marks that user online.
		String from = XmppStringUtils.parseLocalpart(packet.getFrom());


		ZenteraUser.addComposing(from);
		ZenteraUser.addOnline(from);

		mLocalNotificator.sendNotificationForChatState(from);
	}

	private void processPause(Stanza packet) {
		String from = XmppStringUtils.parseLocalpart(packet.getFrom());

		// Pause clears only the composing state and leaves the online state as it is.
		ZenteraUser.removeComposing(from);


		mLocalNotificator.sendNotificationForChatState(from);
	}

}
