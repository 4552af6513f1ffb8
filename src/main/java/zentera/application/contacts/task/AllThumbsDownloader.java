/*
 * Collects users that have a profile image hash and a clear bit 4 in acl, and groups in the
 * "conference." domain whose image-downloaded bit is clear. It posts them as one JSON array and
 * gunzips the reply into a temporary file. The reply is parsed, and each base64 thumbnail is
 * decoded and saved to the user or group image URI. Only after that are the sent rows flagged, so
 * later runs skip them. Users and groups from the reply are then reloaded in batches and passed to
 * the LocalNotificator. A failed download or parse leaves the rows unflagged, so the next run asks
 * for them again.
 */
package zentera.application.contacts.task;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zentera.application.chat.service.LocalNotificator;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.contract.GroupChatContract;
import zentera.application.database.DatabaseHelper;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Fetches in one request the thumbnails of all users and groups whose image is not yet downloaded.
 * It saves them, marks the sent rows as done and then notifies about users and groups.
 */
public class AllThumbsDownloader extends AsyncTask<Void, Boolean, Boolean> {
	private static final String TAG = "AllThumbsDownloader";

	/**
	 * Keys of each request and reply object: jid, original ("profile" or "chat", which picks the
	 * user or group path) and thumb, the base64 image that only reply objects carry.
	 */
	private static final String JSON_JID_KEY = "jid";
	private static final String JSON_THUMB_KEY = "thumb";
	private static final String JSON_ORIGINAL_KEY = "original";
	/**
	 * Form field name under which the JSON array is posted.
	 */
	private static final String POST_KEY_USERS = "users";

	private Context mContext;
	private LocalNotificator mLocalNotificator;

	public AllThumbsDownloader(Context context) {
		this(context, null);
	}

	/**
	 * A null notificator is replaced by a new one built for the context, so the notify steps
	 * always have one.
	 */
	public AllThumbsDownloader(Context context,
			LocalNotificator localNotificator) {
		this.mContext = context;
		this.mLocalNotificator = localNotificator != null ? localNotificator
				: new LocalNotificator(mContext);
	}

	/**
	 * Returns false without any request when IMOnShip reports true, or when any step from download
	 * to parsing throws. An empty candidate list returns true at once, with no request and no
	 * temporary file.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		if (!ZenteraConfigurationManager.IMOnShip(mContext)) {
			JSONArray jsonArray = findUsers();
			Log.d(TAG, "Sending json " + jsonArray);
			File downloadedFile = null;
			if (jsonArray.length() == 0) {
				Log.d(TAG, "No users");
				return true;
			}
			// Rows are flagged only after the reply has been downloaded and parsed, so a failure
			// at either step leaves them to be requested again.
			try {
				downloadedFile = DownloadFromUrl(jsonArray);
				JSONArray receivedJsonArray = readFile(downloadedFile);
				if (receivedJsonArray != null) {
					Log.d(TAG, "Received receivedJsonArray len "
							+ receivedJsonArray.length());
				}
				processReceived(receivedJsonArray);
				// Flags come from the sent array, not the reply, so a jid the server left out of
				// its answer is still marked and is not asked for again.
				updateUsers(jsonArray);
				updateGroups(jsonArray);
				notifyUsers(receivedJsonArray);
				notifyGroups(receivedJsonArray);
				result = true;
			} catch (Exception e) {
				Log.e(TAG, "doInBackground Exception " + e.getLocalizedMessage(),
						e);
			} finally {
				// The temporary file is removed whether processing succeeded or not, and errors
				// while deleting are ignored.
				try {
					downloadedFile.delete();
				} catch (Exception ignored) {
				}
			}
		}
		return result;
	}

	/**
	 * Joins the file's lines without line breaks and parses the result as one JSON array; a body
	 * that is not an array throws JSONException, which fails the whole run.
	 */
	private JSONArray readFile(File downloadedFile) throws IOException,
			JSONException {
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(
				new FileInputStream(downloadedFile)));
		try {
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;
			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr);
			return new JSONArray(responseStrBuilder.toString());
		} finally {
			streamReader.close();
		}
	}

	/**
	 * Posts users=<array> with basic auth to getProfileImageThumbs/ followed by the own jid, and
	 * writes the gunzipped body to a new temp file named THUMP_<millis>.json. A status other than
	 * 200 deletes that file and throws IOException.
	 */
	private File DownloadFromUrl(JSONArray jsonArray) throws IOException {
		String fileUrl = ZenteraConfigurationManager.getHTTPBaseURL(mContext)
				+ "getProfileImageThumbs/"
				+ ZenteraConfigurationManager.getJabberId(mContext);

		Log.d(TAG, "DownloadFromUrl fileUrl " + fileUrl);
		URL url = new URL(fileUrl);
		HttpsURLConnection ucon = (HttpsURLConnection) url.openConnection();

		ucon.setReadTimeout(180000);
		ucon.setConnectTimeout(180000);
		String userpass = ZenteraConfigurationManager
				.getWebAAPIUsername(mContext)
				+ ":"
				+ ZenteraConfigurationManager.getWebAAPIPassword(mContext);
		String basicAuth = "Basic "
				+ new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
		ucon.setRequestProperty("Authorization", basicAuth);

		String urlParam = POST_KEY_USERS + "=" + jsonArray.toString();
		ucon.setDoOutput(true);
		ucon.setDoInput(true);
		ucon.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		ucon.setRequestProperty("charset", "utf-8");
		ucon.setRequestProperty("Content-Length",
				"" + Integer.toString(urlParam.getBytes().length));
		ucon.setUseCaches(false);
		DataOutputStream wr = new DataOutputStream(ucon.getOutputStream());
		wr.write(urlParam.getBytes());
		wr.flush();
		wr.close(); // don't forget to close the OutputStream

		File file = File.createTempFile("THUMP_", System.currentTimeMillis()
				+ ".json");
		int code = ucon.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			file.delete();
			throw new IOException("Request failed");
		}

		// the response body is gzip-compressed
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// The body is always read through GZIPInputStream, so a reply that is not gzip data
			// throws here and fails the run.
			GZIPInputStream zis = new GZIPInputStream(ucon.getInputStream());
			try {
				byte[] tmpBuffer = new byte[256];
				int n;
				while ((n = zis.read(tmpBuffer)) >= 0) {
					fos.write(tmpBuffer, 0, n);
				}
			} finally {
				zis.close();
			}
		} finally {
			fos.close();
		}
		return file;
	}

	/**
	 * Builds the request array with one {jid, original:"profile"} entry per qualifying user row,
	 * followed by one {jid, original:"chat"} entry per qualifying group. A row whose put throws is
	 * skipped.
	 */
	private JSONArray findUsers() {
		JSONArray jsonArray = new JSONArray();
		String sel = "profileImageMd5"
				+ " IS NOT NULL AND (";
		// With the argument 4 the clause reads profileImageMd5 IS NOT NULL AND (acl & 4) = 0;
		// updateUsers sets that same bit.
		sel += "acl" + " & ? ) = 0";

		String[] selArgs = { String
				.valueOf(4) };
		String[] proj = { "jid" };
		Cursor c = mContext.getContentResolver().query(
				ZenteraUserContract.CONTENT_URI, proj, sel, selArgs, null);
		if (c != null) {
			int jidIndex = c
					.getColumnIndex("jid");
			while (c.moveToNext()) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put(JSON_JID_KEY, c.getString(jidIndex));
					jsonObject.put(JSON_ORIGINAL_KEY, "profile");
					jsonArray.put(jsonObject);
				} catch (Exception ignored) {
				}
			}
			c.close();
		}

		// A group qualifies when its STATUS_IMAGE_DOWNLOADED bit is clear, an md5 is stored and
		// its domain equals "conference." followed by the configured server domain, e.g.
		// conference.host for host.
		sel = "(" + GroupChatContract.FIELD_STATUS + " & "
				+ GroupChatContract.STATUS_IMAGE_DOWNLOADED + ") = 0 "
				+ " AND " + GroupChatContract.FIELD_MD5_IMAGE + " IS NOT NULL"
				+ " AND " + GroupChatContract.FIELD_DOMAIN + " = ?";

		String[] selargs = {
				"conference." + ZenteraConfigurationManager.getOpenfireDomain(mContext)};

		String[] projection = { GroupChatContract.FIELD_JABBERID };
		c = mContext.getContentResolver().query(
				GroupChatContract.CONTENT_URI, projection, sel, selargs, null);

		if (c != null) {
			int columnIndex = c
					.getColumnIndex(GroupChatContract.FIELD_JABBERID);
			while (c.moveToNext()) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put(JSON_JID_KEY, c.getString(columnIndex));
					jsonObject.put(JSON_ORIGINAL_KEY, "chat");
					jsonArray.put(jsonObject);
				} catch (Exception ignored) {
				}
			}
			c.close();
		}
		return jsonArray;
	}

	/**
	 * For each reply entry with a non-empty jid, picks the user or group image URI by original,
	 * where any value other than "profile" takes the group path. It decodes the base64 thumb to a
	 * bitmap and saves it only when width and height are non-zero. Any Throwable, OutOfMemoryError
	 * included, skips just that entry.
	 */
	private void processReceived(JSONArray received) {
		for (int i = 0; i < received.length(); i++) {
			try {
				JSONObject jsonObject = received.getJSONObject(i);
				String jid = jsonObject.getString(JSON_JID_KEY);
				if (!StringUtils.isNullOrEmpty(jid)) {
					Uri uri;
					if (jsonObject.getString(JSON_ORIGINAL_KEY)
							.equalsIgnoreCase("profile")) {
						uri = ZenteraUser.getProfileImageUri(mContext, jid);
					} else {
						uri = GroupChat.getProfileImageUri(mContext, jid);
					}
					Bitmap img = ImageManager.Byte2Bitmap(Utils.string642byte(jsonObject
							.getString(JSON_THUMB_KEY)));
					if (img != null && img.getHeight() != 0 && img.getWidth() != 0) {
						ImageManager.SaveImage(mContext, img, uri);
						img.recycle();
					}
				}
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Sets bit 4 of acl for each sent profile jid with a raw UPDATE on zenteraUser, in batches of
	 * up to 50 placeholders. The clause starts as "(0 " so each jid can append ",?"; two jids give
	 * IN (0 ,?,?). With 120 profile entries, the statements cover 50, 50 and 20 jids.
	 */
	private void updateUsers(JSONArray sent) {
		String where = "(0 ";
		List<String> jids = new ArrayList<String>();
		for (int i = 0; i < sent.length(); i++) {
			try {
				JSONObject jsonObject = sent.getJSONObject(i);
				if (jsonObject.getString(JSON_ORIGINAL_KEY)
						.equalsIgnoreCase("profile")) {
					jids.add(jsonObject.getString(JSON_JID_KEY));
					where += ",?";
				}
				// flush in batches of 50 and at the end of the list
				if (jids.size() % 50 == 0 || i == sent.length() - 1) {
					where += ")";
					String sql = "UPDATE zenteraUser SET acl= "
							+ " ( acl | "
							+ 4
							+ ") " + " WHERE jid IN " + where;
					DatabaseHelper.getInstance(mContext).getDatabase()
							.execSQL(sql, jids.toArray(new String[jids.size()]));
					where = "(0 ";
					jids.clear();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Does the same for "chat" entries, ORing STATUS_IMAGE_DOWNLOADED into the ChatGroup status
	 * column in batches of up to 50 jids.
	 */
	private void updateGroups(JSONArray sent) {
		String where = "(0 ";
		List<String> jids = new ArrayList<String>();
		for (int i = 0; i < sent.length(); i++) {
			try {
				JSONObject jsonObject = sent.getJSONObject(i);
				if (jsonObject.getString(JSON_ORIGINAL_KEY)
						.equalsIgnoreCase("chat")) {
					jids.add(jsonObject.getString(JSON_JID_KEY));
					where += ",?";
				}
				if (jids.size() % 50 == 0 || i == sent.length() - 1) {
					where += ")";
					String sql = "UPDATE ChatGroup SET "
							+ GroupChatContract.FIELD_STATUS + " = ("
							+ GroupChatContract.FIELD_STATUS + " | "
							+ GroupChatContract.STATUS_IMAGE_DOWNLOADED + ") WHERE "
							+ GroupChatContract.FIELD_JABBERID + " IN " + where;
					DatabaseHelper.getInstance(mContext).getDatabase()
							.execSQL(sql, jids.toArray(new String[jids.size()]));
					where = "(0 ";
					jids.clear();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Reloads each received profile jid from the ZenteraUserWithAssociatedInfosAndContacts view in
	 * batches of 50, keyed on zenteraUser_with_info_JID. It sends one notification covering all
	 * users found, and makes that call even when the list is empty.
	 */
	private void notifyUsers(JSONArray received) {
		List<ZenteraUser> users = new ArrayList<ZenteraUser>();
		List<String> jids = new ArrayList<String>();
		String where = "(0 ";
		for (int i = 0; i < received.length(); i++) {
			try {
				JSONObject jsonObject = received.getJSONObject(i);
				if (jsonObject.getString(JSON_ORIGINAL_KEY)
						.equalsIgnoreCase("profile")) {
					jids.add(jsonObject.getString(JSON_JID_KEY));
					where += ",?";
				}
				if (jids.size() % 50 == 0 || i == received.length() - 1) {
					where += ")";
					Cursor c = mContext
							.getContentResolver()
							.query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI,
									null,
									"zenteraUser_with_info_JID"
											+ " IN " + where,
									jids.toArray(new String[jids.size()]),
									null, null);
					users.addAll(Arrays
							.asList(ZenteraUser
									.createZenteraUserWithAssociatedInfosAndContacts(c)));
					where = "(0 ";
					jids.clear();
				}
			} catch (Exception ignored) {
			}
		}
		mLocalNotificator.sendNotificationForUser(
				users.toArray(new ZenteraUser[users.size()]), true);
	}

	/**
	 * Reloads received "chat" jids from ChatGroup in batches of 50 and sends a separate
	 * group-image notification for each group found.
	 */
	private void notifyGroups(JSONArray received) {
		List<GroupChat> users = new ArrayList<GroupChat>();
		List<String> jids = new ArrayList<String>();
		String where = "(0 ";
		for (int i = 0; i < received.length(); i++) {
			try {
				JSONObject jsonObject = received.getJSONObject(i);
				if (jsonObject.getString(JSON_ORIGINAL_KEY)
						.equalsIgnoreCase("chat")) {
					jids.add(jsonObject.getString(JSON_JID_KEY));
					where += ",?";
				}
				if (jids.size() % 50 == 0 || i == received.length() - 1) {
					where += ")";
					Cursor c = mContext.getContentResolver().query(
							GroupChatContract.CONTENT_URI, null,
							GroupChatContract.FIELD_JABBERID + " IN " + where,
							jids.toArray(new String[jids.size()]), null, null);
					users.addAll(Arrays.asList(GroupChat.createGroupChats(c)));
					where = "(0 ";
					jids.clear();
				}
			} catch (Exception ignored) {
			}
		}
		for (GroupChat groupChat : users) {
			mLocalNotificator.sendNotificationForGroupImage(groupChat);
		}
	}
}
