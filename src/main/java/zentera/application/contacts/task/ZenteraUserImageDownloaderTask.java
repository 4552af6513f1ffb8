/*
 * Downloads a user's profile thumbnail through ChattableDownloaderTask, supplying the
 * getProfileImageThumb/<jid name>/profile URL and the user's profile image URI as the output file.
 * When the base download reports true, it flags the image as updated, saves the user and notifies
 * for that one user.
 */
package zentera.application.contacts.task;

import android.content.Context;
import android.net.Uri;

import zentera.application.chat.service.LocalNotificator;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.utilis.Log;

public class ZenteraUserImageDownloaderTask extends ChattableDownloaderTask {

	private static final String TAG = "ZenteraUserImageDownloaderTask";
	
	private ZenteraUser mZenteraUser;
	
	public ZenteraUserImageDownloaderTask(Context context, ZenteraUser chattable, LocalNotificator notificator) {
		super(context, chattable, notificator);
		mZenteraUser = chattable;
	}

	@Override
	protected String getDownloadUrl() {
		
		return ZenteraConfigurationManager.getHTTPBaseURL(mContext) + "getProfileImageThumb/" + mZenteraUser.getJidName() + "/profile";
	}

	@Override
	protected Uri getOutFileUri() {
		
		return mZenteraUser.getProfileImageUri(mContext);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		Boolean result = super.doInBackground(params);
		
		// Both a null and a false result skip updateUser, leaving the stored user untouched.
		if ((result != null) && (result == true)) {
			
			updateUser();
		}
		
		return result;
	}

	/**
	 * A failed save is logged and printed; the notification is still sent afterwards.
	 */
	private void updateUser() {
		mZenteraUser.setImageUpdated();
		try {
			mZenteraUser.saveInDatabase(mContext);
		} catch (Exception e) {
			Log.e(TAG, "updateUser Exception " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		// The user is wrapped in a one-element array, so only this user is notified.
		mLocalNotificator.sendNotificationForUser(new ZenteraUser[] {mZenteraUser}, true);
	}
}
