/*
 * Downloads one image for a Chattable into a local file. Subclasses supply the URL and output URI,
 * and may override isZipped (default false, raw body) and deleteFull (default true).
 * doInBackground creates the file, then DownloadFromUrl streams the body into it with basic auth.
 * The returned status decides the outcome: 200 keeps the file and by default deletes the
 * chattable's full image. 404 deletes the file but still counts as success, and any other status
 * deletes it and fails.
 */
package zentera.application.contacts.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import zentera.application.chat.messages.Chattable;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.NetworkUtils;
import zentera.application.utilis.Log;

public abstract class ChattableDownloaderTask extends
		AsyncTask<Void, Boolean, Boolean> {
	private static final String TAG = "ChattableDownloaderTask";
	protected Context mContext;
	protected Chattable mChattable;
	protected LocalNotificator mLocalNotificator;

	protected ChattableDownloaderTask(Context context, Chattable chattable,
			LocalNotificator localNotificator) {
		this.mContext = context;
		this.mChattable = chattable;
		this.mLocalNotificator = localNotificator;
	}

	/**
	 * Whether the body is gzip data that must be unpacked while saving;
	 * ChattableFullDownloaderTask returns true.
	 */
	protected boolean isZipped() {
		return false;
	}

	/**
	 * Whether a successful download removes the file at the chattable's full image URI;
	 * ChattableFullDownloaderTask returns false.
	 */
	protected boolean deleteFull() {
		return true;
	}

	/**
	 * Streams the response into fos and returns the HTTP status. If an error occurs, it returns
	 * the status already read, or 500 when none was read or the status read was 200.
	 */
	private int DownloadFromUrl(FileOutputStream fos) {
		int code = HttpURLConnection.HTTP_INTERNAL_ERROR;
		HttpsURLConnection ucon = null;
		InputStream is = null;
		try {
			String imageUrl = getDownloadUrl();
			Log.d(TAG, "DownloadFromUrl Image url "
					+ imageUrl + " isZipped " + isZipped());
			URL url = new URL(imageUrl);
			ucon = (HttpsURLConnection) url.openConnection();

			// Both timeouts are 30 seconds.
			ucon.setReadTimeout(30000);
			ucon.setConnectTimeout(30000);
			String username = ZenteraConfigurationManager
					.getWebAAPIUsername(mContext);
			String password = ZenteraConfigurationManager
					.getWebAAPIPassword(mContext);
			String userpass = username + ":" + password;
			String basicAuth = "Basic "
					+ new String(Base64.encode(userpass.getBytes(),
							Base64.NO_WRAP));
			ucon.setRequestProperty("Authorization", basicAuth);

			// The status is stored before the body is read, so a failed read still reports it
			// unless it was 200.
			code = ucon.getResponseCode();
			is = null;
			// HttpURLConnection throws from getInputStream on error statuses such as 404, so that
			// case reaches the catch with its status kept. A success is copied in 256-byte chunks
			// until read returns -1.
			if (isZipped()) {
				is = new GZIPInputStream(ucon.getInputStream());
			} else {
				is = ucon.getInputStream();
			}
			byte[] tmpBuffer = new byte[256];
			int n;
			while ((n = is.read(tmpBuffer)) >= 0) {
				fos.write(tmpBuffer, 0, n);
			}
			fos.flush();
			is.close();
			fos.close();
		} catch (Exception ex) {
			Log.e(TAG,
					"DownloadFromUrl Exception " + ex.getLocalizedMessage());
			if (code == HttpURLConnection.HTTP_OK) {
				code = HttpURLConnection.HTTP_INTERNAL_ERROR;
			}
		} catch (OutOfMemoryError oome) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to get the
			// same 200-to-500 mapping.
			Log.e(TAG,
					"DownloadFromUrl OutOfMemoryError "
							+ oome.getLocalizedMessage());
			if (code == HttpURLConnection.HTTP_OK) {
				code = HttpURLConnection.HTTP_INTERNAL_ERROR;
			}
		} finally {
			NetworkUtils.closeQuietly(is);
			if (ucon != null) {
				ucon.disconnect();
			}
		}
		return code;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		try {
			Uri uri = getOutFileUri();
			Log.d(TAG, "Image uri " + uri);
			// The file is created empty up front; a failed creation is only logged, and the
			// FileOutputStream below creates or truncates it anyway.
			File file = new File(uri.getPath());
			if (!file.exists()) {
				if (!file.createNewFile()) {
					Log.d(TAG,
							"doInBackground creation file in uri failed");
				}
			}
			Log.d(TAG,
					"doInBackground file exists " + file.exists());
			FileOutputStream fos = new FileOutputStream(file);
			int retCode = DownloadFromUrl(fos);
			Log.d(TAG, "Download code " + retCode + " exists "
					+ file.exists());
			// Example: a 404 leaves an empty file, which is deleted, and the task still returns
			// true. A 500 or a failed read of a 200 also deletes the file, but returns false.
			if (retCode != HttpURLConnection.HTTP_OK
					&& retCode != HttpURLConnection.HTTP_NOT_FOUND) {
				file.delete();
			} else {
				if (retCode == HttpURLConnection.HTTP_NOT_FOUND) {
					file.delete();
				} else {
					if (deleteFull()) {
						Uri fullUri = mChattable
								.getFullProfileImageUri(mContext);
						File fullFile = new File(fullUri.getPath());
						fullFile.delete();
					}
				}
				result = true;
			}
			fos.close();
			Log.d(TAG,
					"doInBackground file exists " + file.exists());
		} catch (Exception ex) {
			Log.e(TAG,
					"doInBackground Exception "
							+ ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return result;
	}

	protected abstract String getDownloadUrl();

	protected abstract Uri getOutFileUri();

}
