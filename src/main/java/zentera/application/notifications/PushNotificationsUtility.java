package zentera.application.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.jivesoftware.smack.util.StringUtils;

import javax.net.ssl.HttpsURLConnection;

import zentera.application.MainTabsActivity;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.WebAPI;
import zentera.application.utilis.Log;

/**
 * Singleton for GCM registration. The "gcm_token" preference is set to true only when the server
 * answered HTTP 200 to the token upload.
 */
public class PushNotificationsUtility 
{

	/**
	 * Substitute you own sender ID here. This is the project number you got
	 * from the API Console.
	 */
	private static final String SENDER_ID = "YOUR_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	private static final String TAG = "PushNotificationsUtility";

	private static final String EXTRA_MESSAGE = "message";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String REGISTERED_TOKEN = "registeredToken";

	private GoogleCloudMessaging gcm;
	private String regid;

	private static final Integer PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	
	private final static Boolean actionOnDB = true;
	
	private static PushNotificationsUtility instance = null;
	
	private PushNotificationsUtility(){}
	
	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized PushNotificationsUtility getInstance(){
		
		if(instance==null)
			instance = new PushNotificationsUtility();
		
		return instance;
	}  
	
	/**
	 * Returns true only for SUCCESS. User-recoverable errors and exceptions also return false;
	 * they are just not logged as unsupported.
	 */
	public boolean checkPlayServices(Activity activity)
	{
		boolean res = false;

		try
		{
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			Log.d(TAG, "checkPlayServices resultCode " + resultCode);
			if (resultCode != ConnectionResult.SUCCESS) 
			{
				if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
				{
					Log.e(TAG, "This device is not supported.");
				}
			}
			else
			{
				res = true;
			}
		}	catch (Exception ex)
		{
			Log.e(TAG, "checkPlayServices Exception " + ex.getLocalizedMessage());
		}

		return res;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context ctx) 
	{
		final SharedPreferences prefs = getGCMPreferences(ctx);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId == null || registrationId.isEmpty()) 
		{
			// Clearing the sent flag whenever the stored ID is missing or stale keeps it from
			// claiming that an outdated token was uploaded.
			ZenteraConfigurationManager.removePreference(ctx, "gcm_token");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(ctx);
		if (registeredVersion != currentVersion) 
		{
			ZenteraConfigurationManager.removePreference(ctx, "gcm_token");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion(Context ctx) 
	{
		try 
		{
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) 
		{
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context ctx) 
	{
		// The preferences file is named after MainTabsActivity. Renaming that class changes the
		// file and loses the stored registration ID.
		return ctx.getSharedPreferences(MainTabsActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Registers the application with GCM servers if no valid registration ID
	 * is stored; otherwise sends the stored token to the server if it has not
	 * been sent successfully yet.
	 */
	public void registerDevice(Context ctx)
	{
		try
		{
			gcm = GoogleCloudMessaging.getInstance(ctx);
			regid = getRegistrationId(ctx);
			Log.d(TAG, "registerDevice regid " + regid);

			// GoogleCloudMessaging.register blocks on the network, so this method must run off the
			// main thread.
			if (StringUtils.isNullOrEmpty(regid)) 
			{
				register(ctx);
			} 
			else 
			{
				boolean tokenStored = ZenteraConfigurationManager.getPreferenceBooleanValue(ctx, "gcm_token", false);
				if (!tokenStored)
				{
					// Retries the upload when no earlier attempt got HTTP 200.
					sendToken(ctx, regid);
				}
			}
		}	catch (Exception ex)
		{
			Log.e(TAG, "registerDevice Exception " + ex.getLocalizedMessage());
		}
		
		return;
	}

	private void register(Context ctx) 
	{
		try
		{
			if (gcm == null)
			{
				gcm = GoogleCloudMessaging.getInstance(ctx);
			}
			// On failure nothing is stored, so the next registerDevice registers again.
			regid = gcm.register(SENDER_ID);
			String msg = "Device registered, registration ID=" + regid;
			Log.d(TAG, "GCM " + msg);

			// Persist the regID - no need to register again.
			storeRegistrationId(ctx, regid);
			sendToken(ctx, regid);
		}	catch (Exception ex)
		{
			Log.e(TAG, "Register Exception " + ex.getLocalizedMessage());
		}
		
	}

	private void storeRegistrationId(Context ctx, String regId) 
	{
		final SharedPreferences prefs = getGCMPreferences(ctx);
		int appVersion = getAppVersion(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private void sendToken(Context ctx, String token) 
	{
		try
		{
			// Any non-200 response stores false, so the next registerDevice resends. If the call
			// throws, the flag is left unchanged.
			ZenteraConfigurationManager.setPreferenceBooleanValue(ctx, "gcm_token", WebAPI.registerAndroidToken(ctx, token) == HttpsURLConnection.HTTP_OK);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
