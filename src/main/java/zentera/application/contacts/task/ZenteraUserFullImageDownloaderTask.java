/*
 * Fetches a user's full-size profile image by plugging the getProfileImage/<jid name> URL into
 * ChattableFullDownloaderTask, which runs the download with the given notificator and handler.
 */
package zentera.application.contacts.task;

import android.content.Context;

import zentera.application.chat.messages.Chattable;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.configuration.ZenteraConfigurationManager;

public class ZenteraUserFullImageDownloaderTask extends ChattableFullDownloaderTask {

	public ZenteraUserFullImageDownloaderTask(Context context, Chattable chattable, LocalNotificator notificator, FullImageDownloadHandler fullImageDownloadHandler) {
		super(context, chattable, notificator, fullImageDownloadHandler);
	}

	@Override
	protected String getDownloadUrl() {
		
		// Unlike the thumbnail URLs, no segment follows the jid name.
		return ZenteraConfigurationManager.getHTTPBaseURL(mContext) + "getProfileImage/" + mChattable.getJidName();
	}
}
