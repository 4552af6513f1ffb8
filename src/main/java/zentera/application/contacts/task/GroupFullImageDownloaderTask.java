/*
 * Downloads a group's full image from a getMedia URL built from the base URL, the own jabber id,
 * the group's jid name, its md5 image and a fixed suffix.
 */
package zentera.application.contacts.task;

import android.content.Context;

import zentera.application.chat.service.LocalNotificator;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.groups.GroupChat;

public class GroupFullImageDownloaderTask extends ChattableFullDownloaderTask {
	/**
	 * Kept as GroupChat so getDownloadUrl can read getMd5Image.
	 */
	private GroupChat mGroupChat;

	public GroupFullImageDownloaderTask(Context context,
			GroupChat groupChat, LocalNotificator localNotificator, FullImageDownloadHandler handler) {
		super(context, groupChat, localNotificator, handler);
		this.mGroupChat = groupChat;
	}

	protected String getDownloadUrl() {
		return ZenteraConfigurationManager.getHTTPBaseURL(mContext)
				+ "getMedia/" + ZenteraConfigurationManager.getJabberId(mContext)
				+ "/" + mChattable.getJidName() + "/"
				+ mGroupChat.getMd5Image() + "/chat.messenger.example/image";
	}
}
