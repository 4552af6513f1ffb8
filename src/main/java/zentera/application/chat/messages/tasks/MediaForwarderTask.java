/*
 * Forwards media already on the server to a message without uploading it again:
 * WebAPI.forwardMedia gets oldJid, the md5 and the media type, and only on HTTP 200 is the message
 * sent over XMPP. On failure the message is flagged cancelled with mediaServer 0, saved, and
 * resultActions(false) runs.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.database.Cursor;
import android.widget.ProgressBar;
import android.widget.TextView;

import javax.net.ssl.HttpsURLConnection;

import zentera.application.chat.messages.ChatMessageMedia;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.network.WebAPI;
import zentera.application.ui.CircularSeekBar;
import zentera.application.utilis.Log;

public class MediaForwarderTask extends MediaSenderTask {
	private static final String TAG = "MediaForwarderTask";
	/**
	 * Jid handed to WebAPI.forwardMedia along with the md5.
	 */
	private String oldJid;
	private ChatMessageMedia mChatMessageMedia;

	public MediaForwarderTask(Context context, XMPPManager xMPPManager, ChatMessageMedia chatMessageMedia, LocalNotificator localService, ProgressBar progressBar, CircularSeekBar mCircularSeekBar, TextView fileSizeTv, String oldJid) {
		// Unlike ImageSenderTask, the constructor does no queue registration.
		super(context, xMPPManager, chatMessageMedia, localService, progressBar, mCircularSeekBar, fileSizeTv);
		this.oldJid = oldJid;
		mChatMessageMedia = chatMessageMedia;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			mChatMessageMedia.refreshChattables();
			// A missing md5 is loaded from the md5_media column of the stored row with the same
			// _ID; if no row matches it stays null and is passed on as is.
			if(mChatMessageMedia.getMd5Media()==null) {
				Cursor c = mContext.getContentResolver().query(ChatMessageContract.CONTENT_URI, null, "_ID = ? ", new String[]{String.valueOf(mChatMessageMedia.getId())}, null);
				if (c!=null) {
					if (c.moveToNext()) {
						mChatMessageMedia.setMd5Media(c.getString(c.getColumnIndex("md5_media")));
					}
					c.close();
				}
			}
			int responseCode = WebAPI.forwardMedia(mContext, oldJid, mChatMessageMedia.getMd5Media(), mChatMessageMedia.getMediaType());
			if (responseCode != HttpsURLConnection.HTTP_OK) {
				Log.d(TAG, "forwardMedia failed");
				mChatMessageMedia.setMediaServer((short) 0);
				mChatMessageMedia.setCancelledByUser();
				mChatMessageMedia.saveInDatabase(mContext);

				resultActions(false);
				return false;
			}
			// On success the message is neither saved nor given a mediaServer value here.
			mChatMessageMedia.prepareForXML(mContext);
			mXMPPManager.sendPacket(mChatMessageMedia);
			return true;
		}
		catch (Exception e) {
			// Repeats the failure handling for exceptions; its own errors are ignored so the
			// method still returns false.
			try {
				mChatMessageMedia.setMediaServer((short) 0);
				mChatMessageMedia.setCancelledByUser();
				mChatMessageMedia.saveInDatabase(mContext);
				resultActions(false);
			}
			catch(Exception e1) {}
			e.printStackTrace();	
		}
		return false;
	}

}
