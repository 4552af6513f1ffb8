/*
 * Downloads a group chat's thumbnail through the shared ChattableDownloaderTask flow, supplying
 * the group's getProfileImageThumb/<jid name>/chat URL and its profile image URI as the output
 * file. After a successful download it marks the group's image as downloaded, saves the group and
 * posts a group-image notification.
 */
package zentera.application.contacts.task;

import android.content.Context;
import android.net.Uri;

import zentera.application.chat.service.LocalNotificator;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.groups.GroupChat;

public class GroupImageDownloaderTask extends ChattableDownloaderTask {

	private GroupChat mChatGroup;
	
	public GroupImageDownloaderTask(Context context, GroupChat chattable, LocalNotificator notificator) {
		super(context, chattable, notificator);
		mChatGroup = chattable;
	}

	@Override
	protected String getDownloadUrl() {
		
		return ZenteraConfigurationManager.getHTTPBaseURL(mContext) + "getProfileImageThumb/" + mChatGroup.getJidName()+ "/chat";
	}

	@Override
	protected Uri getOutFileUri() {
		
		return mChatGroup.getProfileImageUri(mContext);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		Boolean result = super.doInBackground(params);
		
		// A null or false result skips all bookkeeping, so the stored group and its notification
		// state stay as they were.
		if ((result != null) && (result == true)) {
			
			mChatGroup.setLastImageDownloaded();
			
			// A failed save is only printed; the notification below is still sent.
			try {
				mChatGroup.saveInDatabase(mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mLocalNotificator.sendNotificationForGroupImage(mChatGroup);
		}
		
		return result;
	}
}
