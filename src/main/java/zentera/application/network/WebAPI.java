/*
 * Sends HTTPS POST requests to a server API whose base URL, phone number, jabber id, device data
 * and Web API username and password come from ZenteraConfigurationManager. Each request method
 * appends a fixed PATH_ segment and slash-separated values to the base URL. It can send form
 * fields built by composeParametersForPostRequest or a gzip byte body. It then returns the HTTP
 * status, a WebApiResult of status and body text, downloaded bytes, or passes status and body to
 * an AsyncWrbAPIListener from a new thread. Register, Activate and Get send null credentials;
 * every other request passes the configured pair.
 */
package zentera.application.network;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.mood.MyProfile;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * All members are static. The static synchronized methods lock on WebAPI.class, so the two
 * sendCompressedSync4 overloads and pushMyProfileImage exclude one another while they hold that
 * lock.
 */
public class WebAPI {
	
	private static final String TAG = "WebAPI";

	/**
	 * Each PATH_ value is placed right after the HTTP base URL as the first path segment, followed
	 * by the method's own slash-separated values.
	 */
	public static final String PATH_REGISTRA_ANDROID_TOKEN = "registraAndroidToken2";
	public static final String PATH_GET_PROFILE_IMAGE = "getProfileImage";
	public static final String PATH_GET = "get";
	public static final String PATH_RECHARGE = "androidRecharge";
	public static final String PATH_VOUCHER = "voucher";
	public static final String PATH_REGISTER = "register";
	/**
	 * Shared by both sendCompressedSync4 overloads.
	 */
	private static final String PATH_SEND_COMPRESSED_SYNC = "sendCompressedSync4";
	public static final String PATH_ACTIVATE = "activate";
	public static final String PATH_GET_PROFILE_IMAGE_THUMB = "getProfileImageThumb";
	public static final String PATH_PINCODE_CALL_REQUEST = "pincode_call_request";
	/**
	 * Holds "check4" and is used by Check4.
	 */
	public static final String PATH_CHECK3 = "check4";
	public static final String PATH_GET_CREDITO = "getCredito";
	
	private static final String PATH_PUSH_MY_PROFILE_IMAGE = "pushMyProfileImage";
	/**
	 * Besides naming the endpoint, this constant is the monitor that communicateSyncLoopDetected
	 * synchronizes on.
	 */
	public static final String PATH_COMMUNICATE_SYNC_LOOP_DETECTED = "communicateSyncLoopDetected";
	public static final String PATH_WHO_IS_ON_SHIP = "whoIsOnShip";

	public static final String PATH_DELETE_SIP_CONTACT = "deleteSIPContact";
	public static final String PATH_SAVE_SIP_CONTACT = "saveSIPContact";
	
	public static final String PATH_JENABLE = "jenable";
	
	public static final String PATH_GET_PROFILE_IMAGE_THUMBS = "getProfileImageThumbs";
	
	public static final String PATH_GET_MEDIA = "getMedia";
	public static final String PATH_FORWARD_MEDIA = "forwardMedia";
	public static final String PATH_PUSH_MEDIA = "pushMedia";
	
	public static final String PATH_PROMOTION_GET_IMAGE = "promotionGetImage";
	
	public static final String PATH_SEAMORE_SET_CREDENTIALS = "seamore_set_credentials";
	public static final String PATH_SEAMORE_START_SESSION = "seamore_start_session";
	public static final String PATH_SEAMORE_STOP_SESSION = "seamore_stop_session";
	public static final String PATH_SEAMORE_STATUS_SESSION = "seamore_status_session";
	
	/**
	 * toString is overridden so the constant enters the jEnable URL in lower case: CHAT becomes
	 * "chat", DIAL "dial" and ALL "all".
	 */
	public enum JENABLE_MODE {
		CHAT,
		DIAL,
		ALL;
		
		@Override
		public String toString() {
			return super.toString().toLowerCase();
		}
		
	};
	
	/**
	 * Blocking upload. The MD5 of the compressed bytes becomes the last path segment after the
	 * phone number, and the bytes are posted as gzip content. If the request or the status read
	 * throws IOException, the preset 404 and a null body are returned. If the status was read but
	 * reading the body failed, the real status comes back with a null body.
	 */
	public static final synchronized WebApiResult sendCompressedSync4(final Context context, final byte[] compressed) {
		// A null array is rejected before any network work; an empty array is not checked here.
		if(compressed==null)
			throw new NullPointerException("Compressed must not be null!");
		
		String md5 = Utils.generateMD5(compressed);
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_SEND_COMPRESSED_SYNC + "/" + ZenteraConfigurationManager.getPhoneNumber(context) + "/" + md5;
		
		// These presets are returned unchanged when the connection throws before a status is read.
		int retCode     = 404;
		String result   = null;
		
		try {	
			HttpsURLConnection huc = NetworkManager.doHttpsPostRequestGzipContent(path, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), compressed, 60000);
			retCode = huc.getResponseCode();
			// HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so for those
			// retCode already holds the server's status and result stays null.
			result = NetworkUtils.parseInputStreamToString(huc.getInputStream());
		} catch (IOException e) {
		}
		
		
		return new WebApiResult(retCode, result);
	}
	
	

	
	/**
	 * The method is synchronized, but it only holds the lock while checking the argument and
	 * starting the thread. The upload itself runs on the new thread outside the lock, so several
	 * uploads can be in flight at once. A null array still throws on the caller's thread. The
	 * listener is called on the worker thread, with 500 if no status was read.
	 */
	public static final synchronized void sendCompressedSync4(final Context context, final byte[] compressed, final AsyncWrbAPIListener mAsyncWrbAPIListener) {
		if(compressed==null)
			throw new NullPointerException("Compressed must not be null!");
		
		
		//La faccio asicrona 
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String md5 = Utils.generateMD5(compressed);
				String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_SEND_COMPRESSED_SYNC + "/" + ZenteraConfigurationManager.getPhoneNumber(context) + "/" + md5;
				
				
				int retCode     = 500;
				String result   = null;
				try {		
					HttpsURLConnection huc = NetworkManager.doHttpsPostRequestGzipContent(path, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), compressed, 60000);
					retCode = huc.getResponseCode();
					result = NetworkUtils.parseInputStreamToString(huc.getInputStream());
				} catch (IOException e) {
				}

				// A null listener turns the upload into fire-and-forget; the status and body are
				// then discarded.
				if(mAsyncWrbAPIListener!=null) {
					mAsyncWrbAPIListener.onResponse(retCode, result);
				}
				
			}
		});
		
		thread.start();
		
		
	}
	/**
	 * An empty array is rejected with NullPointerException, the same as null. The path carries the
	 * configured jabber id, not the phone number, plus the md5 the caller supplies; nothing here
	 * computes or checks it. IOException reaches the caller, and only the status is returned.
	 */
	public static final synchronized int pushMyProfileImage(Context context, byte[] content, String md5) throws IOException {
		
		if(content == null || content.length ==0)
			throw new NullPointerException("content must not be null!");
		
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_PUSH_MY_PROFILE_IMAGE + "/" + ZenteraConfigurationManager.getJabberId(context) + "/" + md5;
		
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequestGzipContent(path, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), content, 60000);

		return huc.getResponseCode();
	}
	
	
	/**
	 * Not synchronized. The path order is the given jabberId, md5, then the caller's own
	 * configured jabber id, domain and type. Empty or null content throws NullPointerException
	 * before any request. Request failures propagate as IOException.
	 */
	public static final int pushMedia(Context context, byte[] content, String md5, String jabberId, String domain, String type) throws IOException {
		
		if(content == null || content.length ==0)
			throw new NullPointerException("content must not be null!");
		
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_PUSH_MEDIA + "/" + jabberId + "/" + md5 + "/" + ZenteraConfigurationManager.getJabberId(context) + "/" + domain + "/" + type;
		
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequestGzipContent(path, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), content, 60000);

		return huc.getResponseCode();
	}

	/**
	 * categoryId is appended in decimal. Whatever NetworkManager.DownloadFromUrl returns,
	 * including its failure value, is passed straight back.
	 */
	public static final byte[] promotionGetImage(Context context, int categoryId) {
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_PROMOTION_GET_IMAGE + "/" + categoryId;
		
		return NetworkManager.DownloadFromUrl(path, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 30000);
	}
	
	/**
	 * With CHAT and enabled=true the path ends in "jenable/<phone>/chat/1". jabberIds must be
	 * non-null, because size() is called outside the try. Their jid names are sent as one JSON
	 * array string in the form field "jabberids". An empty list leaves the parameter list null, so
	 * no form is sent. Any exception from the request is printed and 500 is returned.
	 */
	public final static int jEnable(Context context, JENABLE_MODE mode,
			boolean enabled, List<ZenteraUser> jabberIds) {
		int ret = 500;
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context)
				+ PATH_JENABLE + "/"
				+ ZenteraConfigurationManager.getPhoneNumber(context)
				+ "/"
				+ mode
				+ "/" + (enabled ? 1 : 0); 
		List<NameValuePair> parmas = null;
		
		if(jabberIds.size()>0) {
			
			JSONArray jsonArray = new JSONArray();
			for(ZenteraUser user : jabberIds) {
				jsonArray.put(user.getJidName());
			}
			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("jabberids", jsonArray.toString());
			
			parmas = WebAPI.composeParametersForPostRequest(parameters);
		}
		try {
			HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path,
					parmas,
					ZenteraConfigurationManager.getWebAAPIUsername(context),
					ZenteraConfigurationManager.getWebAAPIPassword(context), 3000);
					ret = huc.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return ret;
	}
	
	
	public static final int forwardMedia(Context context, String oldJabberId, String md5, String mediaType) throws Exception {

		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_FORWARD_MEDIA + "/" + ZenteraConfigurationManager.getJabberId(context) + "/" +oldJabberId + "/" + md5 + "/" + mediaType;
		
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 3000);
		return huc.getResponseCode();
	}
	
	/**
	 * Turns each map entry into a BasicNameValuePair. A null map gives null, and an empty map
	 * gives an empty list. Callers pass either result straight to doHttpsPostRequest. The order
	 * follows the map's key-set iteration, which a HashMap does not define.
	 */
	public static List<NameValuePair> composeParametersForPostRequest(Map<String, String> parameters) {
		
		List<NameValuePair> nameValuePairs = null;
		
		if(parameters==null)
			return null;
		
		List<String> chiavi = new ArrayList<String>(parameters.keySet());
		
		nameValuePairs =  new ArrayList<NameValuePair>();
		
		for(int i = 0; i<chiavi.size(); i++) {
			String chiave = chiavi.get(i);
			nameValuePairs.add(new BasicNameValuePair(chiave, parameters.get(chiave)));
		}
		
		return nameValuePairs;		
	}
	
	public static int registerAndroidToken(Context context, String registationToken) throws Exception {
		
		String myNickname = MyProfile.getInstance(context).getNickname();
		try { 
			myNickname = StringEscapeUtils.escapeJava(myNickname);
		} catch (Exception e) {
			
		}
		
		Log.d(TAG, "registerAndroidToken myNickname " + myNickname);
		
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_REGISTRA_ANDROID_TOKEN + "/" + ZenteraConfigurationManager.getPhoneNumber(context) + "/" + registationToken + "/" + URLEncoder.encode(myNickname);
		
		Map<String, String> parameters = new HashMap<String, String>();
		// The four form fields are filled in order. If one getter throws, the fields already put
		// are kept, the rest are skipped, and the request is still sent.
		try { 		
		parameters.put("deviceId", ZenteraConfigurationManager.getDeviceId(context));
		parameters.put("currency", ZenteraConfigurationManager.getCurrency());
		parameters.put("language", Locale.getDefault().getLanguage());
		parameters.put("codeCountry", ZenteraConfigurationManager.getCountry(context));
		} catch (Exception e) {
			
		}
		
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, WebAPI.composeParametersForPostRequest(parameters), ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 5000);
		
		return huc.getResponseCode();
		
	};
	
	/**
	 * The five purchase values are sent as form fields, and type is the last path segment. Any
	 * exception leaves 500 and null if it happens before the status read. It leaves the real
	 * status with a null body if it happens after.
	 */
	public static WebApiResult androidRecharge(Context context, String type, String packageName, String productId, String token, String orderId, String developerPayload) {
		int retCode = 500;
		String result = null;
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_RECHARGE + "/" + ZenteraConfigurationManager.getPhoneNumber(context) + "/" + type;
		
		Map<String, String> parameters = new HashMap<String, String>();
		try {
			parameters.put("packageName", packageName);
			parameters.put("productId", productId);
			parameters.put("token", token);
			parameters.put("orderId", orderId);
			parameters.put("developerPayload", developerPayload);
			
			
			HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, WebAPI.composeParametersForPostRequest(parameters), ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 30000);
			
			retCode = huc.getResponseCode();
			
			result = NetworkUtils.parseInputStreamToString(huc.getInputStream());		
		} catch (Exception e) {
		}
		
		return new WebApiResult(retCode, result);
	}
	
	/**
	 * Exceptions from the request or the status read reach the caller. Only a failure while
	 * reading the body is absorbed, which leaves result null.
	 */
	public static WebApiResult getCredito(Context context) throws Exception {
		
		int retCode = 500;
		String result = null;
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_GET_CREDITO + "/" + ZenteraConfigurationManager.getPhoneNumber(context);
		
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 10000);
		
		retCode = huc.getResponseCode();
		
		try {
			result = NetworkUtils.parseInputStreamToString(huc.getInputStream());
		} catch (Exception e) {
			
		}
		
		return new WebApiResult(retCode, result);
	}
	
	
	/**
	 * Locale.toString gives a value such as "en_US", which is UTF-8 URL-encoded and appended after
	 * the voucher code. If encoding throws, the path ends at the voucher. The voucher itself is
	 * not encoded.
	 */
	public static int Voucher(Context context, String voucher) throws Exception {
		
		String culture = Locale.getDefault().toString();
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_VOUCHER + "/" + ZenteraConfigurationManager.getPhoneNumber(context) + "/" + voucher;
		
		try {
			path += "/" + URLEncoder.encode(culture, "UTF-8");
		} catch (Exception e) {
		}
		
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 10000);
		
		return huc.getResponseCode();
	}
	
	/**
	 * Uses the phone number passed in, not the configured one, and sends no credentials and no
	 * body.
	 */
	public static int Register(Context context, String phoneNumber) throws Exception {
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_REGISTER + "/" + phoneNumber;
		
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, null, null, 10000);
		
		return huc.getResponseCode();
	}
	
	/**
	 * The pin is a path segment. deviceId is the only form field. If its getter throws, an empty
	 * parameter list is sent. No credentials are passed. A failed body read leaves result null
	 * while keeping the status.
	 */
	public static WebApiResult Activate(Context context, String phoneNumber, String pin) throws Exception {
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_ACTIVATE + "/" + phoneNumber + "/" + pin;
		
		Map<String, String> parameters = new HashMap<String, String>();
		try { parameters.put("deviceId", ZenteraConfigurationManager.getDeviceId(context)); } catch (Exception e) {}
		
		
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, WebAPI.composeParametersForPostRequest(parameters), null, null, 10000);
		
		int ret = huc.getResponseCode();
		String result = null;
		try {
			result = NetworkUtils.parseInputStreamToString(huc.getInputStream());
		} catch (Exception e) {
		}
		return new WebApiResult(ret, result);
	}
	
	
	/**
	 * Like Activate but with no form fields. Request errors propagate, and only the body read is
	 * absorbed.
	 */
	public static WebApiResult Get(Context context, String phoneNumber) throws Exception {
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_GET + "/" + phoneNumber;
		
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, null, null, 20000);
		
		int ret = huc.getResponseCode();
		String result = null; 
		try {
			result = NetworkUtils.parseInputStreamToString(huc.getInputStream());
		} catch (Exception e) {
		}
		
		return new WebApiResult(ret, result);
	}
	
	/**
	 * Runs on a new thread and returns at once. Any exception leaves 500 and null, or the real
	 * status with null if the failure came while reading the body. The listener, when non-null, is
	 * called on that thread.
	 */
	public static void PincodeCallRequest(final Context context, final String phoneNumber, final AsyncWrbAPIListener mAsyncWrbAPIListener) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int ret = 500;
				String result = null;
				
				String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_PINCODE_CALL_REQUEST + "/" + phoneNumber;
				
				try {
					HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 30000);
					
					ret = huc.getResponseCode();
					
					result = NetworkUtils.parseInputStreamToString(huc.getInputStream());
				} catch (Exception e) {
				}

				if(mAsyncWrbAPIListener!=null) {
					mAsyncWrbAPIListener.onResponse(ret, result);
				}
				
					
			}
		}).start();
		
		
	}

	/**
	 * The path carries the phone number, the current configuration version and the domain.
	 */
	public static WebApiResult Check4(Context context) throws Exception {
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_CHECK3 + "/" + ZenteraConfigurationManager.getPhoneNumber(context) + "/" + ZenteraConfigurationManager.getCurrentConfigurationVersion(context) + "/" + ZenteraConfigurationManager.getDomain(context);
		
		Log.d(TAG, "Check4 path " + path );
		
		Map<String, String> parameters = new HashMap<String, String>();
		
		
		
		try {
			
			// Two form shapes. On a ship, three separate fields are sent: "contatti",
			// "zentera_version" and "os". Otherwise, a single "data" field carries a JSON object.
			// If building either shape throws, the fields put so far are sent. In the JSON branch
			// that means an empty list, because "data" is put last.
			if(ZenteraConfigurationManager.IMOnShip(context)) {
				parameters.put("contatti", ContactsManager.getJsonForWhoIsOnShip(context).toString());
				parameters.put("zentera_version", ZenteraConfigurationManager.getZenteraVersion(context));
				parameters.put("os", "Android");
			} else {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("os", "Android");
				jsonObject.put("version", Build.VERSION.RELEASE);
				jsonObject.put("device", ZenteraConfigurationManager.getDeviceName());
				jsonObject.put("alias", StringEscapeUtils.escapeJava(MyProfile.getInstance(context).getNickname()));
				jsonObject.put("deviceId", ZenteraConfigurationManager.getDeviceId(context));
				jsonObject.put("zentera_version", ZenteraConfigurationManager.getZenteraVersion(context));
				jsonObject.put("currency", ZenteraConfigurationManager.getCurrency());
				jsonObject.put("language", Locale.getDefault().getLanguage());
				jsonObject.put("codeCountry", ZenteraConfigurationManager.getCountry(context));

				parameters.put("data",  jsonObject.toString());
			}
		} catch (Exception e) {

		}
		
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, WebAPI.composeParametersForPostRequest(parameters), ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 30000);
		
		int ret = huc.getResponseCode();
		String result  = null;
		try {
			result = NetworkUtils.parseInputStreamToString(huc.getInputStream());
		} catch (Exception e) {
			
		}
		return new WebApiResult(ret, result);
	}
	
	/**
	 * Serializes the given array into the "contatti" form field and posts it on a new thread. Only
	 * IOException is caught, so another runtime exception ends the thread without calling the
	 * listener.
	 */
	public static void WhoIsOnShip(final Context context, final JSONArray jsonArrayUsers, final AsyncWrbAPIListener mAsyncWrbAPIListener) {
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_WHO_IS_ON_SHIP + "/" + ZenteraConfigurationManager.getPhoneNumber(context);

				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("contatti", jsonArrayUsers.toString());

				int retCode = 500;
				String result = null;
				try {
					HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, WebAPI.composeParametersForPostRequest(parameters), ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 30000);
					retCode = huc.getResponseCode();
					result = NetworkUtils.parseInputStreamToString(huc.getInputStream());
				} catch (IOException e) {

				}

				if(mAsyncWrbAPIListener!=null) {
					mAsyncWrbAPIListener.onResponse(retCode, result);
				}
			}
		});
		
		thread.start();
		

	}
	
	/**
	 * The char '/' concatenates to the same text as "/". The preset 0 is always overwritten or
	 * bypassed by a thrown exception.
	 */
	public static int removeSipContac(Context context) throws Exception {
		
		int ret = 0;
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_DELETE_SIP_CONTACT + '/'  + ZenteraConfigurationManager.getPhoneNumber(context) + '/' + ZenteraConfigurationManager.getJabberId(context); 
				
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 5000);
		ret = huc.getResponseCode();
		return ret;
	}
	
	/**
	 * Only alias is URL-encoded, with the single-argument URLEncoder.encode. sipUri and md5 enter
	 * the path as given.
	 */
	public static WebApiResult saveSipContac(Context context, String sipUri, String alias, String md5) throws Exception {

		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_SAVE_SIP_CONTACT + '/'  + ZenteraConfigurationManager.getPhoneNumber(context) + '/' + sipUri + "/" + URLEncoder.encode(alias) + "/" + md5; 
				
				
		HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 5000);
		int ret = huc.getResponseCode();
		String result = null;
		try {
			result = NetworkUtils.parseInputStreamToString(huc.getInputStream());
		} catch (Exception e) {
			
		} 
		
		return new WebApiResult(ret, result);
	}
	
	/**
	 * Reports a sync loop at most once while the "loop_mail_sent" preference stays at or below 0.
	 * Example: the first call reads 0, posts, gets 200 and stores 1, so later calls see 1 and
	 * skip. A non-200 status leaves 0, so the next call tries again. All exceptions are absorbed
	 * on the worker thread.
	 */
	public static void communicateSyncLoopDetected(final Context context) {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// Locking on the shared constant makes concurrent calls run the read, post and
					// write one at a time. Without it, two threads could both read 0 and both
					// send.
					synchronized (PATH_COMMUNICATE_SYNC_LOOP_DETECTED) {

						long mailSent = ZenteraConfigurationManager.getPreferenceLongValue(context, "loop_mail_sent", 0);

						Log.d(TAG, "communicateSyncLoopDetected mailSent " + mailSent);

						if (mailSent <= 0) {

							String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_COMMUNICATE_SYNC_LOOP_DETECTED + '/' + ZenteraConfigurationManager.getPhoneNumber(context) + '/' + ZenteraConfigurationManager.getDeviceId(context);					

							Log.d(TAG, "communicateSyncLoopDetected path " + path);

							HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, ZenteraConfigurationManager.getWebAAPIUsername(context), ZenteraConfigurationManager.getWebAAPIPassword(context), 30000);

							if(huc.getResponseCode()==200) {
								ZenteraConfigurationManager.setPreferenceLongValue(context, "loop_mail_sent", mailSent + 1);
							}
						}
					}

				} catch (Exception e) {
				}



			}
		});
		
		thread.start();
		
		
	}
	
	/**
	 * The body is read only for status 200; any other status gives a null body. IOException yields
	 * the no-argument WebApiResult. Other exceptions reach the caller.
	 */
	public static WebApiResult SeamoreStatusSession(Context context) throws Exception{
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_SEAMORE_STATUS_SESSION + '/' + ZenteraConfigurationManager.getPhoneNumber(context);
		
		WebApiResult result = null;
		try {
			HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, 
					ZenteraConfigurationManager.getWebAAPIUsername(context), 
					ZenteraConfigurationManager.getWebAAPIPassword(context), 
					30000);
			
			int retCode = huc.getResponseCode();
			
			String json = null;
			if(retCode==200) {
				json = NetworkUtils.parseInputStreamToString(huc.getInputStream());
			}
			result = new WebApiResult(retCode, json);
					
		} catch (IOException e) {
			result = new WebApiResult();
		}
		
		return result;
	}
	
	/**
	 * action is appended as a decimal path segment. Form fields are sent only when action is 1,
	 * and username and password are added only when both are non-null. So action 1 with either
	 * value null sends an empty list. Only the status is kept.
	 */
	public static WebApiResult SeamoreSetCredentials(Context context, String username, String password, int action) throws Exception {
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_SEAMORE_SET_CREDENTIALS + '/' + ZenteraConfigurationManager.getPhoneNumber(context) + '/' + action;
		
		
		Map<String, String> parameters = new HashMap<String, String>();
		if(username!=null && password!=null) {
			parameters.put("username", username);
			parameters.put("password", password);
		}
		
		WebApiResult result = null;
		
		try {
			HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, 
					action == 1 ? WebAPI.composeParametersForPostRequest(parameters) : null,  
					ZenteraConfigurationManager.getWebAAPIUsername(context), 
					ZenteraConfigurationManager.getWebAAPIPassword(context), 
					30000);
			
			int retCode = huc.getResponseCode();
			result = new WebApiResult(retCode);
		} catch (IOException e) {
			result = new WebApiResult();
		}
		
		return result;
	}
	
	/**
	 * Posts with no body and keeps only the status. IOException gives the no-argument
	 * WebApiResult.
	 */
	public static WebApiResult SeamoreStartSession(Context context) throws Exception{
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_SEAMORE_START_SESSION + '/' + ZenteraConfigurationManager.getPhoneNumber(context);
		
		WebApiResult result = null;
		try {
			HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, 
					ZenteraConfigurationManager.getWebAAPIUsername(context), 
					ZenteraConfigurationManager.getWebAAPIPassword(context), 
					30000);
			
			int retCode = huc.getResponseCode();			
			result = new WebApiResult(retCode);		
		} catch (IOException e) {
			result = new WebApiResult();
		}
		
		return result;
	}
	
/**
 * Same shape as SeamoreStartSession, using the stop endpoint.
 */
public static WebApiResult SeamoreStopSession(Context context) throws Exception{
		
		String path = ZenteraConfigurationManager.getHTTPBaseURL(context) + PATH_SEAMORE_STOP_SESSION + '/' + ZenteraConfigurationManager.getPhoneNumber(context);
		
		WebApiResult result = null;
		try {
			HttpsURLConnection huc = NetworkManager.doHttpsPostRequest(path, null, 
					ZenteraConfigurationManager.getWebAAPIUsername(context), 
					ZenteraConfigurationManager.getWebAAPIPassword(context), 
					30000);
			
			int retCode = huc.getResponseCode();
			
			result = new WebApiResult(retCode);
					
		} catch (IOException e) {
			result = new WebApiResult();
		}
		
		return result;
	}
}
