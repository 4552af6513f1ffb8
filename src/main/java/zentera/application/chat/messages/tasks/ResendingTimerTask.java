/*
 * Timer job that resends one outbound message by id while it is still unacknowledged. Each run
 * proceeds only if the device is online and the XMPP manager can chat. It reloads the message from
 * the content provider and hands it to sendMessage when it is outbound and not acked; otherwise it
 * only logs.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.database.Cursor;

import java.util.TimerTask;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.service.XMPPManager;
import zentera.application.network.NetworkManager;
import zentera.application.utilis.Log;

public class ResendingTimerTask extends TimerTask {

	private static final String TAG = "ResendingTimerTask";
	
	private Context mContext;
	
	private long messageId;
	
	private XMPPManager mXmppManager;
	
	
	public ResendingTimerTask (Context context, XMPPManager mXMPPManager, long messageId) {
		mContext = context;
		this.messageId = messageId;
		this.mXmppManager = mXMPPManager;
	}

	@Override
	public void run() {
		// Every exception is swallowed, because an uncaught exception would end the
		// java.util.Timer thread and every other task scheduled on it.
		try {
			Log.d(TAG, "run scheduled");
			if (NetworkManager.isOnLine(mContext) && mXmppManager.canChat()) {
				String selection = "ChatMessage_ID = ?";
				String[] selectionArgs = {String.valueOf(messageId)};
				Cursor c = mContext.getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null, selection, selectionArgs, null);
				ChatMessage[] chatMessages = ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
				// Only the first matching row is used.
				if (chatMessages.length>0) {
					if (chatMessages[0].isOutbound() && !chatMessages[0].isAcked()) {
						Log.d(TAG, "run scheduled sending ");
						mXmppManager.sendMessage(chatMessages[0]);
					}
					else
						Log.d(TAG, "run nothing to do");
				}
				else
					Log.d(TAG, "run no message to resend");
			}
			else
				Log.w(TAG, "Scheduled without Network");
		} catch (Exception ex) {}
	}

}
