/*
 * Answers n-received notices, which carry the extension attributes uid-id, uid-dom, when and who.
 * Stanzas from a group domain with a non-empty who go to the group handler; all others go to the
 * single-user handler. The reply is then a c-ack to the sender with to and from swapped. The reply
 * is a negative c-ack carrying a status only when the single path returned no conversations.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.XMPPManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class ChatReceivedAnswerPacketListener extends CustomPacketListener {

	private static final String TAG = "ChatReceivedAnswerPacketListener";

	public ChatReceivedAnswerPacketListener(Context context,
			XMPPManager xMPPmanager) {
		super(context, new StanzaExtensionFilter(
				"n-received",
				"http://toctocapp.com/uid"), xMPPmanager);
	}

	@Override
	public void processPacket(Stanza packet)
			throws SmackException.NotConnectedException {
		long tic = System.currentTimeMillis();
		super.PacketReceived(packet);

		if (((Message) packet).getType() == Message.Type.error) {
			Log.e(TAG, "processPacket received error message " + packet.toXML());
		} else {
			String fromName = XmppStringUtils.parseLocalpart(packet.getFrom());
			// Group handling is decided by the sender's domain, not by the who attribute alone.
			boolean isFromGroup = Utils
					.isGroupDomain(XmppStringUtils.parseDomain(packet.getFrom()));

			GenericExtensionsWithAttributes mGenericExtensionsWithAttributes = (GenericExtensionsWithAttributes) packet
					.getExtension(
							"n-received",
							"http://toctocapp.com/uid");

			// When the extension is missing, only a warning is logged: no reply is sent and no
			// time is logged.
			if (mGenericExtensionsWithAttributes == null) {
				Log.w(TAG, "NReceived not found in message ");
			} else {
				try {

					long uId = mGenericExtensionsWithAttributes
							.getNumericAttribute("uid-id");
					String uidDomain = mGenericExtensionsWithAttributes
							.getAttribute("uid-dom");
					long when = mGenericExtensionsWithAttributes
							.getNumericAttribute("when");
					String who = mGenericExtensionsWithAttributes
							.getAttribute("who");

					// The group path leaves this array empty, so processedSingle is what keeps
					// group notices on the positive ack.
					Conversation[] convs = new Conversation[0];
					boolean processedSingle = false;

					if (isFromGroup && !StringUtils.isNullOrEmpty(who)) {

						processNReceivedForGroup(who, uId, uidDomain, when);

					} else {

						convs = processNReceivedSingle(fromName, uId, uidDomain,
								when, true);
						processedSingle = true;


					}

					// For example, a group notice gets sendAck, a single notice that yields one
					// conversation gets sendAck, and a single notice that yields none gets
					// sendNegativeAck.
					if (convs.length == 0 && processedSingle) {
						sendNegativeAck(packet.getTo(), packet.getFrom(), uId, uidDomain);
					} else {
						sendAck(packet.getTo(), packet.getFrom(), uId, uidDomain, who);
					}

					} catch (Exception e) {
					// An exception while reading attributes or processing means no reply is sent
					// at all.
					Log.e(TAG,
							"processPacket Exception "
									+ e.getLocalizedMessage());
				}
				long toc = System.currentTimeMillis();
				Log.d(TAG, "processPacket time " + (toc - tic));
			}
		}
	}

	/**
	 * The from parameter is the original stanza's recipient and to is its sender, so the ack
	 * travels back to the sender.
	 */
	private void sendAck(String from, String to, long uId, String uidDomain, String who) {

		Message message = new Message();

		message.setTo(to);
		message.setFrom(from);

		GenericExtensionsWithAttributes mCAckExtension = new GenericExtensionsWithAttributes(
				"c-ack",
				"http://toctocapp.com/uid");

		mCAckExtension.addAttribute("uid-id",
				String.valueOf(uId));
		mCAckExtension.addAttribute("uid-dom",
				uidDomain);

		// who is added only when it is non-empty, which covers the single path where it may be
		// absent.
		if (!StringUtils.isNullOrEmpty(who)) {
			mCAckExtension.addAttribute("who", who);
		}

		message.addExtension(mCAckExtension);


		try {
			mXMPPManager.sendAsyncPacket(message);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	private void sendNegativeAck(String from, String to, long uId, String uidDomain) {

		Message message = new Message();

		message.setTo(to);
		message.setFrom(from);

		GenericExtensionsWithAttributes mCAckExtension = new GenericExtensionsWithAttributes(
				"c-ack",
				"http://toctocapp.com/uid");

		mCAckExtension.addAttribute("uid-id",
				String.valueOf(uId));
		mCAckExtension.addAttribute("uid-dom",
				uidDomain);

		// The status comes from the stored message matching this uid and domain.
		String error = getStatusOfMessage(uId, uidDomain);

		// the negative ack is only sent when a status is known
		if (!StringUtils.isNullOrEmpty(error)) {
			mCAckExtension.addAttribute("status", error);

			message.addExtension(mCAckExtension);


			try {
				mXMPPManager.sendAsyncPacket(message);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
