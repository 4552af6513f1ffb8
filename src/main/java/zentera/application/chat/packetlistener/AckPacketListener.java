/*
 * Handles incoming message stanzas that carry the s-ack extension in the uid namespace. For a
 * non-error ack, it loads the stored messages whose creation timestamp equals the ack's id and
 * whose status has bit 1 set. It marks each one acked, copies the server sorting timestamp, uid
 * and domain onto it, saves it, and re-arms its deletion timer. One batched conversation update is
 * then pushed to the XMPP manager.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

import zentera.application.chat.extensions.AckExtension;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.service.XMPPManager;
import zentera.application.utilis.Log;

public class AckPacketListener extends CustomPacketListener {

	private static final String TAG = "AckPacketListener";

	/**
	 * Public and static. Each key is "uid@uidDomain" and maps to that ack's sts; for example, uid
	 * 42 and domain d give the key "42@d".
	 */
	public static Map<String, Long> stsMap = new ConcurrentHashMap<String, Long>();

	public AckPacketListener(Context context, XMPPManager mXMPPManager) {
		super(context, new StanzaExtensionFilter("s-ack", "http://toctocapp.com/uid"), mXMPPManager);
	}

	@Override
	public void processPacket(Stanza packet)
			throws SmackException.NotConnectedException {
		// Used only to log the processing time at the end.
		long tic = System.currentTimeMillis();
	 
		super.PacketReceived(packet);
		// The cast assumes the filter only passes Message stanzas.
		if (((Message) packet).getType() == Message.Type.error ) {
			Log.e(TAG, "processPacket received error message " + packet.toXML());
		} else {

			AckExtension ackExtension = (AckExtension) packet
					.getExtension("s-ack",
							"http://toctocapp.com/uid");

			long ts = ackExtension.getId();
			long sts = ackExtension.getSts();
			long uid = ackExtension.getUid();
			String uidDomain = ackExtension.getUidDomain();

			// For example, ack id 1000 matches rows with creationTimestamp 1000 whose status is
			// odd, meaning bit 1 is set.
			String selection = "(status & 1) != 0 AND creationTimestamp = ?";
			String[] selectionArgs = { String.valueOf(ts) };
			Cursor c = mContext.getContentResolver().query(
					MessagesWithUserAndInfoAndContactContract.CONTENT_URI,
					null, selection, selectionArgs, null);


			ChatMessage[] chatMessages = ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);

			List<Conversation> convs = new ArrayList<Conversation>();
			for (ChatMessage chatMessage : chatMessages) {
				chatMessage.setAcked();
				chatMessage.setSortingTimestamp(sts);
				chatMessage.setUid(uid);
				chatMessage.setUidDomain(uidDomain);

				try {
                    stsMap.put(uid + "@" + uidDomain, sts);
				}
				catch (Exception ex) {
                    Log.e(TAG, "processPacket exception for sts " + ex.getLocalizedMessage());
				}

				// The time-to-live countdown starts at the moment the ack is received, not at the
				// moment the message was created.
				if (chatMessage.getTTL() > 0) {
					chatMessage.setTTLBaseTS(System.currentTimeMillis());

				}



				// Saving and building the conversation share one try block. If either fails, that
				// message is left out of the update, but its timer is still set below.
				try {



					chatMessage.saveInDatabase(mContext);



					convs.add(new Conversation(chatMessage, getUnreadedMessagesCount(chatMessage.getMainChattable().getJidName()), ChatMessage.getUnreadNotificationsCount(mContext, chatMessage.getMainChattable())));


					} catch (Exception e) {
					e.printStackTrace();
				}
				if (chatMessage.getRemainingTime() > 0) {
					mXMPPManager.setupDeletingTimer(chatMessage);
				}

			}

			// Called once after the loop, even with an empty array when no rows matched.
			mXMPPManager.updateConversations(convs.toArray(new Conversation[convs.size()]));

			long toc = System.currentTimeMillis();
			Log.d(TAG, "processPacket time " + (toc - tic));

		}

	}

	

	
}
