/*
 * Downloads full-size images: the body is gunzipped into the chattable's full image URI, and the
 * result goes to an optional FullImageDownloadHandler once the task finishes.
 */
package zentera.application.contacts.task;

import android.content.Context;
import android.net.Uri;

import zentera.application.chat.messages.Chattable;
import zentera.application.chat.service.LocalNotificator;

public abstract class ChattableFullDownloaderTask extends
		ChattableDownloaderTask {
	protected FullImageDownloadHandler mHandler;

	protected ChattableFullDownloaderTask(Context context, Chattable chattable,
			LocalNotificator localNotificator, FullImageDownloadHandler handler) {
		super(context, chattable, localNotificator);
		this.mHandler = handler;
	}

	protected Uri getOutFileUri() {
		return mChattable.getFullProfileImageUri(mContext);
	}

	protected void onPostExecute(Boolean result) {
		if (result != null) {
			if (mHandler != null) {
				if (result) {
					mHandler.onImageDownloadSuccess();
				} else {
					mHandler.onImageDownloadFailed();
				}
			}
		}
	}

	protected boolean isZipped() {
		return true;
	}

	/**
	 * Must stay false here, because the output URI is the full image URI itself and the base class
	 * would delete the file just written.
	 */
	protected boolean deleteFull() {
		return false;
	}
}
