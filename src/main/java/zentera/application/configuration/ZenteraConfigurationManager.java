/*
 * Central static settings access for the app. The typed get/set wrappers turn values into strings
 * and keep them as rows through the content resolver. Account, chat and SIP values are read from
 * the decrypted configuration file, whose text is cached in a lazily created singleton. The file
 * is written by saveConfigurationFile, decrypted with the key stored under NKEY_KEY, and searched
 * by plain substring matching of open and close tags. Several derived values mix both stores:
 * IMOnShip reads auth/srv from the file, while the base, FAQ and rates URLs use the server host
 * stored as a preference.
 */
package zentera.application.configuration;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.network.NetworkManager;
import zentera.application.network.NetworkUtils;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Static access to two stores. Simple settings are key/value rows behind
 * ZenteraDataContract.CONTENT_URI. Account and network settings come from an encrypted file, which
 * is read by slash-separated tag paths.
 */
public class ZenteraConfigurationManager {
	private static final String TAG = "ZenteraConfigurationManager";

	private static final String CONFIGURATION_FILE_NAME = "BGConfiguration";
	public static final String MY_PHONE_NUMBER = "my_phone_number";
	public static final String PHONE_NUMBER_KEY = "phone_number_key";
	public static final String DEVICE_ID_KEY = "device_id_key";
	public static final String NKEY_KEY = "nkey_key";
	public static final String XMPP_SECURITY_MODE = "xmpp_security_mode";
	public static final String NICKNAME = "nickname";
	public static final String COUNTRY_ISO = "country_iso";
	public static final String SELF_DESTRUCTOR_INSTRUCTIONS_SHOWED = "self-destructor-instructions-showed";
	public static final String CONTACTS_LAST_UPDATE = "contact_last_update";
	public static final String PENDING_DELETE_ALL_CONTEXTS = "pending-delete-all-contexts";
	public static final String LOOP_MAIL_SENT = "loop_mail_sent";
	public static final String LAST_SYNC_TIME = "last_sync_time";
	private static final String API_VERSION = "v2";
    public static final String LAST_WEB_API_SERVER = "last_web_server";
    public static final String WEB_API_DEFAULT_HOST = "rf.app-vendor.example";
    private static final String WEB_API_PROTOCOL = "https";
    public static final String SIP_SHIP_FREE_ACCOUNT = "sip-free-ship-account";
    public static final String SIP_FREE_ACCOUNT = "sip-free-account";
    public static final String SIP_OUT_ACCOUNT = "sip-out-account";
    public static final String CONFIGURATION_FOR_SIP_FOUND = "configuration-Found-For-Sip";
    public static final String SIP_INCOMING_SIP_ACCOUNT = "sip-incoming-account";
    public static final String SIP_HOSTING_ACCOUNT = "sip-hosting-account";
    public static final String DEFAULT_ZENTERA_DOMAIN = "app-vendor.example";
    public static final String DEFAULT_CHAT_DOMAIN = "chat.app-vendor.example";
    public static final String NOTIFICATION_RINGTONE_URI = "notification-ringtone-uri";
    public static final String RECEIVED_CALL = "received-call";
    public static final String DEFAULT_NOTIFICATION_TEXT_ENABLED = "default-notification-text-enabled";
    public static final String DEFAULT_DISPLAYED_ENABLED = "default-displayed-enabled";
    public static final String GCM_TOKEN = "gcm_token";
    public static final String DEFAULT_ENABLED_CHAT = "default-enabled-chat";
    public static final String DEFAULT_ENABLED_CALL = "default-enabled-calls";
    public static final String DEFAULT_RINGING_ENABLED = "default-ringing-enabled";
    public static final String DEFAULT_SHOW_NOTIFICATION = "default-show-notification";
    public static final String WAIT_TONE_FILE_NAME = "wait_tone_file_name.wav";
    public static final String GROUP_DOMAIN_PREFIX = "conference.";
    public static final String AUTOMATIC_ARCHIVE_CONVERSATION = "automatic-archive-conversation";
    /**
     * Evaluates to 60000.
     */
    public static final long DEFAULT_ARCHIVE_THRESHOLD = 1 * 60 * 1000;
    public static final String ARCHIVE_THRESHOLD = "archive-thgreshold";
    public static final String BATTERY_MANAGER_CHECK_MESSAGE = "battery-manager-check-message";
    public static final String PREVIOUS_LAST_SYNC_TS_R = "previous-last-sync-ts-r";
    public static final String PREVIOUS_LAST_SYNC_TS_S = "previous-last-sync-ts-s";
    public static final String LAST_SYNC_TS_R = "last-sync-ts-r";
    public static final String LAST_SYNC_TS_S = "last-sync-ts-s";
    public static final String CREDIT = "credit";
    public static final String LAST_IP = "last-ip";
    public static final String SEAMORE_USERNAME = "seamore-username";
    public static final String SEAMORE_PASSWORD = "seamore-password";
    private static final String SYS_TYPE_SEAMORE = "SeamoreOS";
    private static final String SYS_TYPE_TOCTOCOS = "zenteraOS";

    /**
     * Created on first use by getInstance; it holds the two caches below.
     */
    private static ZenteraConfigurationManager instance;
	
	/**
	 * Cached plaintext of the configuration file. It is filled lazily by readTagsFromFile and
	 * refreshed by saveConfigurationFile and reloadConfigurationFile.
	 */
	private String decryptedFile;
	/**
	 * Cached decryption key. Once a non-null key has been read it stays for the life of the
	 * singleton.
	 */
	private String nkey;

	public static void setPreferenceLongValue(Context context,String Key,long value) {
		setPreference(context, Key, Long.valueOf(value));
	}
	
	/**
	 * A missing row makes Long.valueOf(null) throw, and a non-numeric row throws too; both are
	 * caught, so the caller's default comes back unchanged.
	 */
	public static long getPreferenceLongValue(Context context,String Key,long defValue){
		try {
			String value=ZenteraConfigurationManager.getPreference(context,  Key);
			defValue=Long.valueOf(value);
		} catch (Exception e) {
		}
		return defValue;
	}
	
	public static void setPreferenceBooleanValue(Context context,String Key,boolean value) {
		 setPreference(context, Key, Boolean.valueOf(value));
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so any other stored text
	 * reads as false rather than as the default.
	 */
	public static boolean getPreferenceBooleanValue(Context context,String Key,boolean def) {
		boolean result=def;
		try {
			String stringResult=getPreference(context, Key);
			if(stringResult!=null)
				result=Boolean.valueOf(stringResult);
		} catch (Exception e) {
		}
		return result;
	}
	
	public static float getPreferenceFloatValue(Context context,String Key,float defValue) {
        try {
            String value=ZenteraConfigurationManager.getPreference(context,  Key);
            defValue=Float.valueOf(value);
        } catch (Exception e) {
        }
        return defValue;
	}
	
	public static void setPreferenceFloatValues(Context context,String Key,float value) {
		 setPreference(context, Key, Float.valueOf(value));
	}
	
	/**
	 * The default applies only when no row exists; an empty stored string is returned as it is.
	 */
	public static String getPreferenceStringValue(Context context,String Key,String defValue) {
		String value=getPreference(context, Key);
		if(value==null){
			value=defValue;
		}
		return value;
	}
	
	public static void setPreferenceStringValues(Context context,String Key,String value) {
	    setPreference(context, Key, value);
	}
	
	/**
	 * Does a check-then-write: it updates when a row for the key already exists and inserts
	 * otherwise, so each key keeps one row. value must not be null, because toString is called on
	 * it. The method is synchronized on the class, the same lock getPreference takes, so the
	 * lookup and the write are not interleaved with other calls of these methods.
	 */
	private synchronized static void setPreference(Context context,String key,Object value) {
		ContentValues cv=new ContentValues();
		cv.put("key",key);
		cv.put("value",value.toString());
		if(ZenteraConfigurationManager.getPreference(context, key)!=null){
			String where ="key = ?";
			String[] selectionArgs={ String.valueOf(key)};
			context.getContentResolver().update(ZenteraDataContract.CONTENT_URI, cv, where, selectionArgs);
		}
		else
			context.getContentResolver().insert(ZenteraDataContract.CONTENT_URI, cv);
		
	}

	/**
	 * Returns the "value" column of the first matching row, or null when there is no row or no
	 * cursor.
	 */
	public synchronized static String getPreference(Context context,String key) {
		String value=null;
		String selection ="key = ? ";
		String[] selectionArgs={key};
		Cursor c=context.getContentResolver().query(ZenteraDataContract.CONTENT_URI,null,selection, selectionArgs, null);
		if(c!=null){
			if(c.moveToNext()){
				value=c.getString(c.getColumnIndex("value"));
			}
			c.close();
		}
		return value;
	}

	public synchronized static void removePreference(Context context,String key){
		String where ="key = ? ";
		String[] selectionArgs={key};
		Log.d(TAG, "removePreference key "+key);
		context.getContentResolver().delete(ZenteraDataContract.CONTENT_URI,where, selectionArgs);
	}
	
	public static String getCountry(Context context) {
		return getPreferenceStringValue(context, COUNTRY_ISO, "GB");
	}
	
	public static void setCountry(Context context,String iso) {
		setPreferenceStringValues(context, COUNTRY_ISO, iso);
	}
	
	/**
	 * Foreground use is tied to ship mode, which is decided by the auth/srv domain in the
	 * configuration file.
	 */
	public static boolean useForeground(Context context){
		return IMOnShip(context);
	}

    public static boolean CanUseNDS()
    {
        // True on API level 20 and later.
        return android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH;
    }

	public static String getHTTPBaseURL(Context context) {
		return getHTTPBaseURL(context,true);
	}

    public static String getHTTPBaseURL(Context context,boolean withVersion) {
        return withVersion?WEB_API_PROTOCOL+"://"+getPreferenceStringValue(context, LAST_WEB_API_SERVER, WEB_API_DEFAULT_HOST)+"/"+API_VERSION+"/":
                WEB_API_PROTOCOL+"://"+getPreferenceStringValue(context, LAST_WEB_API_SERVER, WEB_API_DEFAULT_HOST)+"/";
    }
    /**
     * The last-IP bookkeeping in NetworkManager runs before the new server is stored, and the
     * preference is written afterwards in both cases.
     */
    public static void setHTTPBaseURL(Context context,String url){
        if(NetworkUtils.isIpAddress(url)){
            NetworkManager.updateLastIp(context);
        }
        else{
            NetworkManager.clearLastIp(context);
        }
        ZenteraConfigurationManager.setPreferenceStringValues(context, LAST_WEB_API_SERVER, url);
    }
    /**
     * Built only from constants, so it matches getHTTPBaseURL(context) exactly when no server is
     * stored or the stored server equals the default host.
     */
    public static String getHTTPBaseURLDefault() {
		return WEB_API_PROTOCOL+"://"+WEB_API_DEFAULT_HOST+"/"+API_VERSION+"/";
	}
	
	public static String getDisplayPhoneNumber(Context context) {
		return Utils.E164ToPhone(context, getPhoneNumber(context));
	}
	
	public static String getPhoneNumber(Context context) {
		 	return getInstance().readTagsFromFile(context, "auth/user");
	}

	public static String getWebAAPIUsername(Context context) {
		return getInstance().readTagsFromFile(context, "auth/user")+"@"+getDomain(context);
	}
	public static String getWebAAPIPassword(Context context) {
		 String pass=null;
		 pass=getInstance().readTagsFromFile(context, "auth/pass");
		 return pass;
	}
	/**
	 * Throws IllegalStateException when the tag is missing, because a missing tag reads as an
	 * empty string.
	 */
	public static String getShipName(Context context) {
		String shipName= getInstance().readTagsFromFile(context, "auth/shipname");
		if(StringUtils.isNullOrEmpty(shipName)){
			throw new IllegalStateException("Shipname not found in configuration file");
		}
		return shipName;
	}
    /**
     * Same lookup as getShipName, but any failure, including a missing ship name, gives null
     * instead of an exception.
     */
    public static String getSecureShipName(Context context) {
        String shipName=null;
        try{
            shipName= getShipName(context);
        }
        catch (Exception ex){}
        return shipName;
    }
    public static String getCurrentConfigurationVersion(Context context){
        return getInstance().readTagsFromFile(context,"version/ver");
    }

	public static String getJabberId(Context context) {
		return getInstance().readTagsFromFile(context, "auth/jabberID");
	}

	public static String getDomain(Context context) {
		return getInstance().readTagsFromFile(context, "auth/srv");
	}
	
	
	public static String getOpenfireDomain(Context context) {
		return getInstance().readTagsFromFile(context, "openfire/domain");
	}
	
	public static String getOpenfireUser(Context context) {
		// Takes the local part from auth/jabberID and the domain from openfire/domain.
		return getJabberId(context)+"@"+getOpenfireDomain(context);
	}
	
	public static String getOpenfirePassword(Context context) {
		return getInstance().readTagsFromFile(context, "openfire/password");
	}
	
	/**
	 * Starts at 5000 and keeps it when the tag is missing (it reads as "") or not an integer,
	 * since Integer.valueOf then throws and the exception is swallowed.
	 */
	public static int getOpenfireTimeout(Context context) {
		int defTimeout=5000;
		try {
			String timout= getInstance().readTagsFromFile(context, "openfire/timeout");
			defTimeout=Integer.valueOf(timout);
		} catch (Exception e) {}
		return defTimeout;
	}
	
	public static String getOpenfireResource(Context context) {
		// The resource string is stable per install because getDeviceId stores the generated ID as
		// a preference.
		return getDeviceId(context)+"-Android-5";
	}

	
	public static int getOpenfirePingTimeout(Context context) {
		// Same fallback rule as getOpenfireTimeout, with 40000 as the default.
		int defTimeout=40000;
		try {
			String timout= getInstance().readTagsFromFile(context, "openfire/ping_timeout");
			defTimeout=Integer.valueOf(timout);
		} catch (Exception e) {}
		return defTimeout;
	}

	public static int getOpefirePort() {
		return 5222;
	}
	/**
	 * TLS is checked first, so if both net/enable_tls and net/enable_tcp are "true" the TLS port
	 * 5162 wins; with neither set the result is 5060.
	 */
	public static String getSipPort(Context context) {
		 if(useTlsSip(context))
			return "5162";
		 if(useTcpSip(context))
			 return "5061";
		 else 
			return "5060";
	}
	private static boolean useTlsSip(Context context) {
		String result= getInstance().readTagsFromFile(context, "net/enable_tls");
		// Only the exact lowercase text "true" enables the flag; a missing tag reads as "" and
		// gives false.
		return result!=null && result.equals("true");
		
	}
	private static boolean useTcpSip(Context context) {
		String result=getInstance().readTagsFromFile(context, "net/enable_tcp");
		return result!=null && result.equals("true");
		
	}
	/**
	 * Uses the same TLS-then-TCP precedence as getSipPort, so port and transport always agree.
	 */
	public static int getSipTransport(Context context) {
		 if(useTlsSip(context)){
			 return 3;
		 }
		 else if(useTcpSip(context)){
			 return 2;
		 }
		 else{
			 return 1;
		 }
		 
	}
	
	public static boolean getIceEnable(Context context){
		String result= getInstance().readTagsFromFile(context, "net/enable_ice");
		return result!=null && result.equals("true");
	}
	public static boolean getStunEnable(Context context){
		String result=getInstance().readTagsFromFile(context, "net/enable_stun");
		return result!=null && result.equals("true");
	}
	public static String getStunServer(Context context){
		return getInstance().readTagsFromFile(context, "net/stun_server");
	}
	public static int getSipRegistrationTimeout(Context context){
		// The default is 3600, or 660 in ship mode. A parsable net/reg_timeout replaces either
		// one; a missing tag reads as "", Integer.valueOf throws, and the mode-based default
		// stands.
		int regTimeout=3600;
		if(IMOnShip(context))
			regTimeout=11*60;
		try {
			String regTimoutStr= getInstance().readTagsFromFile(context, "net/reg_timeout");
			regTimeout=Integer.valueOf(regTimoutStr);
		} catch (Exception e) {}
		return regTimeout;	
	}

	/**
	 * When the base URL is still the built-in default, the proxy comes from auth/srv, and that
	 * case is rejected on the zenteraOS system type. Otherwise the stored server host is used.
	 */
	public static String getSipProxy(Context context){
        String proxy;
        // Both sides come from the same builder, so this holds only when the stored server is
        // absent or equal to WEB_API_DEFAULT_HOST.
        if(getHTTPBaseURL(context).equals(getHTTPBaseURLDefault())){
            if(IMOnZenteraOS(context)){
                throw new IllegalStateException("Sip proxy invalid");
            }
            proxy="sip:"+getDomain(context);
        }
        else{
            proxy="sip:"+getPreferenceStringValue(context, LAST_WEB_API_SERVER, WEB_API_DEFAULT_HOST);
        }
		return proxy;
	}
	/**
	 * The generated ID is stored under DEVICE_ID_KEY, so later calls return the stored row and
	 * TelephonyManager is only queried the first time.
	 */
	public static String getDeviceId(Context context) {
		String deviceId=getPreference(context, DEVICE_ID_KEY);
		if(deviceId==null){
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;
			// Concatenating with "" turns a null result into the text "null", so the hashCode
			// calls below never see null.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), 
			          android.provider.Settings.Secure.ANDROID_ID);
	
			// The most significant 64 bits come from the Android ID hash. The least significant 64
			// bits are the device-ID hash shifted into the upper half, OR'ed with the SIM-serial
			// hash.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			deviceId = deviceUuid.toString();
			if(deviceId!=null && !deviceId.trim().isEmpty())
				setPreference(context, DEVICE_ID_KEY, deviceId);
		}
		return deviceId;
	}

	public static String getCurrency() {
		Currency mCurrency = Currency.getInstance(Locale.getDefault());
        return mCurrency.getCurrencyCode();
	}

    /**
     * Example: manufacturer "samsung" with model "SM-G900" gives "Samsung SM-G900", while
     * manufacturer "Google" with model "Google Pixel" gives just "Google Pixel".
     */
    public static String getDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	 
	/**
	 * Null or empty input gives "". Only the first character is upper-cased; the rest is left as
	 * it is.
	 */
	private static String capitalize(String s) {
		if (StringUtils.isNullOrEmpty(s)) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Ship mode is any non-null auth/srv value other than DEFAULT_ZENTERA_DOMAIN, including the
	 * empty string that a missing tag yields; null comes back only when the file text itself is
	 * null.
	 */
	public static boolean IMOnShip(Context context) {
		String domain=getDomain(context);
		return domain!=null && !domain.equals(DEFAULT_ZENTERA_DOMAIN);
	}

    /**
     * Compares auth/system_type to "SeamoreOS" without regard to case; any exception during the
     * read gives false.
     */
    public static boolean IMOnSeamore(Context context) {
        boolean result=false;
        try {
            String sysType=getSystemType(context);
            if(sysType!=null && sysType.equalsIgnoreCase(SYS_TYPE_SEAMORE)){
                result=true;
            }
        } catch (Exception ex) {
        }
        return result;
    }

	/**
	 * Same check as IMOnSeamore against "zenteraOS". getSipProxy relies on it to reject the
	 * default-proxy case.
	 */
	public static boolean IMOnZenteraOS(Context context) {
		boolean result=false;
		try {
			String sysType=getSystemType(context);
			if(sysType!=null && sysType.equalsIgnoreCase(SYS_TYPE_TOCTOCOS)){
				result=true;
			}
		} catch (Exception ex) {
		}
		return result;
	}

    private static String getSystemType(Context context){
        return getInstance().readTagsFromFile(context, "auth/system_type");
    }
	
	public static String getNickname(Context context) {
		return getPreferenceStringValue(context, ZenteraConfigurationManager.NICKNAME, "Undefinied");
	}

    public static String getFaqURL(Context context){
       return IMOnShip(context)?"http://"+getPreferenceStringValue(context,LAST_WEB_API_SERVER,WEB_API_DEFAULT_HOST)+"/"+FAQ_SUFFIX:
                "http://www.app-vendor.example/"+FAQ_SUFFIX;
    }

    private static final String FAQ_SUFFIX="faq.html";
    private static final String RATES_SUFFIX="rates.html";
    /**
     * Follows the same ship or public choice as getFaqURL with the rates page.
     */
    public static String getRatesURL(Context context){
        return IMOnShip(context)?"http://"+getPreferenceStringValue(context,LAST_WEB_API_SERVER,WEB_API_DEFAULT_HOST)+"/"+RATES_SUFFIX:
                "http://www.app-vendor.example/"+RATES_SUFFIX;
    }

    public static String getZenteraVersion(Context context){
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nex) {
            nex.printStackTrace();
            // Falls back to "0.0.0" when the package lookup fails.
            versionName="0.0.0";
        }
        return versionName;
    }
	
	public static String GetNkey(Context context) {
    	return getInstance().getNkey(context);
    }
	
	/**
	 * Accepts only a key of exactly 32 characters and throws IllegalArgumentException otherwise.
	 * The instance key cache is not touched here, so a key already loaded into the singleton stays
	 * in use.
	 */
	public static void setNkey(Context context,String nkey) {
        if(StringUtils.isNullOrEmpty(nkey) || nkey.length()!=32){
            throw new IllegalArgumentException("Invalid nkey "+nkey);
        }
    	setPreference(context, NKEY_KEY, nkey);
	}
	
	public static boolean useSRTP(Context context) {
		return !IMOnShip(context);
	}
	

	/**
	 * Lazy singleton creation, synchronized so concurrent first calls get the same instance.
	 */
	private static synchronized ZenteraConfigurationManager getInstance() {
		if(instance==null)
			instance=new ZenteraConfigurationManager();
		return instance;
			
	}
	
	/**
	 * True only when the stored file exists, decrypts with the current key and passes
	 * isConfigurationFileValid; a missing file makes openConfigurationFile return null, and the
	 * check then gives false.
	 */
	public static boolean configurationFileExistes(Context context){
		boolean result=false;
		try {
			result= isConfigurationFileValid(context,openConfigurationFile(context));
		} catch (Exception ex) {
			result=false;
		}
		return result;
	}

    /**
     * Decrypts with the stored key and accepts the text only when it contains the declaration "xml
     * version='1.0'" and a non-empty openfire/password value. Any exception is logged and gives
     * false. The cached decryptedFile is not touched.
     */
    public static boolean isConfigurationFileValid(Context context,String encryptedFileContent){
		boolean value=false;
		boolean valid=true;
    	try {
    	    if(!StringUtils.isNullOrEmpty(encryptedFileContent)){
                String nkey=GetNkey(context);
                final MCrypt mcrypt = new MCrypt(nkey);
                final String result =new String(mcrypt.decryptHEX(encryptedFileContent));
                value= !StringUtils.isNullOrEmpty(result)?
                    result.contains("xml version='1.0'"):false;
                if(value){
                    valid= !StringUtils.isNullOrEmpty(redTagFromFileString(result, "openfire/password"))
                            ?valid:false;
                    value&=valid;
                }
    	    }
		} catch (Exception ex) {
            Log.e(TAG, "isConfigurationFileValid Exception " + ex.getLocalizedMessage());
		}
		return value;
    }
    
    /**
     * Peels off the first path segment and hands the rest to getValueByTag. For
     * "openfire/password" it takes the inner text of <openfire> and then looks up "password"
     * inside it.
     */
    private static String redTagFromFileString(String content,String tags){
    	String value=null;
    	if(tags.contains("/")) {
			String[] splittedTags=tags.split("/");
			if(splittedTags!=null && splittedTags.length>0){
	    		String actualTag=splittedTags[0];
				String nextTags=splittedTags[1];
			    for (int i = 2; i < splittedTags.length; i++) {
			    	nextTags+="/"+splittedTags[i];
			    }
			   value=getValueByTag(getContentTag(content, actualTag), nextTags);	
			}
		}
		else
			value=getContentTag(content, tags); 
		return value;
    }

	 /**
	  * Null or empty input returns false and writes nothing. MODE_PRIVATE replaces any earlier
	  * file, and the cache is then refreshed. A decryption failure is logged inside
	  * loadAndDecryptConfigurationFile, so it does not turn the result false.
	  */
	 public static boolean saveConfigurationFile(Context context,byte[] file){
		 boolean result=false;
		 if(file!=null && file.length>0){
			 try {
				FileOutputStream outputStream;
				outputStream = context.openFileOutput(CONFIGURATION_FILE_NAME, Context.MODE_PRIVATE);
		        outputStream.write(file);
		        outputStream.close();
		        getInstance().loadAndDecryptConfigurationFile(context);
		        result=true;
			 } catch (Exception e) {
				 Log.e(TAG,"Exception "+e.getLocalizedMessage());
			 }
		 }
		return result;
	 }
    public static void reloadConfigurationFile(Context context){
        getInstance().loadAndDecryptConfigurationFile(context);
    }
	private ZenteraConfigurationManager() {
		
	}
	
	/**
	 * A null result is not cached, so the preference is read again on each call until a key
	 * exists.
	 */
	private String getNkey(Context context){
		if(nkey==null){
			  nkey=getPreference(context, NKEY_KEY);
		}
		return nkey;
	}
	
	/**
	 * decryptedFile is assigned only after decryption succeeds, so on any failure the earlier
	 * cached text, or null, is returned unchanged.
	 */
	private String loadAndDecryptConfigurationFile(Context context) {
	 try {
		String encryptedFileContent=openConfigurationFile(context);
		MCrypt mcrypt = new MCrypt(getNkey(context));
		decryptedFile = new String(mcrypt.decryptHEX(encryptedFileContent));
	} catch (Exception e) {
		Log.e(TAG,"Exception "+e.getLocalizedMessage());
	}
	return decryptedFile;
	}
	
	/**
	 * Returns null when the file does not exist or cannot be read. Lines are joined without
	 * separators, so the hex text arrives as one continuous string.
	 */
	private static String openConfigurationFile(Context context) {
		 String strLine=null;
		 try {
	        File file = context.getFileStreamPath(CONFIGURATION_FILE_NAME);
	        if(file.exists()){
	        	 FileInputStream fstream= context.openFileInput(CONFIGURATION_FILE_NAME);
	        	 InputStreamReader inputStreamReader= new InputStreamReader(fstream);
	        	 BufferedReader bufferedReader= new BufferedReader(inputStreamReader);
	        	 String readString = null;
	             StringBuilder buffer = new StringBuilder();
	             while( (readString=bufferedReader.readLine())!=null){
	            	 buffer.append(readString);
	             }
	             inputStreamReader.close();
	             strLine=buffer.toString();
	        }
		} catch (FileNotFoundException e) {
		   Log.e(TAG,"FileNotFoundException "+e.getLocalizedMessage());
		} catch (IOException e) {
			Log.e(TAG,"IOException "+e.getLocalizedMessage());
		}
	   return strLine;
	}

	/**
	 * Decryption is retried on every call while the cache is null or empty, so a file saved later
	 * is picked up without an explicit reload.
	 */
	private String readTagsFromFile(Context context,String tags) {
		if(StringUtils.isNullOrEmpty(decryptedFile)){
			decryptedFile=loadAndDecryptConfigurationFile(context);
		}
		return getValueByTag(decryptedFile, tags);
	}

	// Resolves a slash-separated tag path by descending into the nested elements one level at a time.
	private static String getValueByTag(String content,String tags){
		String value=null;
		if(tags.contains("/")) {
			String[] splittedTags=tags.split("/");
			if(splittedTags!=null && splittedTags.length>0){
	    		String actualTag=splittedTags[0];
			    String nextTags=splittedTags[1];
			    for (int i = 2; i < splittedTags.length; i++) {
			    	nextTags+="/"+splittedTags[i];
			    }
			   value=getValueByTag(getContentTag(content, actualTag), nextTags);	
			}
		}
		else
			value=getContentTag(content, tags);
		return value;
	}

	/**
	 * Uses the first occurrence of each tag. When the tags are missing, startIndex is tag length
	 * minus one and endIndex is -1, so the result is "" rather than null; null is returned only
	 * for null content. Example: "<a>x</a>" with tag "a" gives startIndex 3 and endIndex 4, which
	 * yields "x".
	 */
	private static String getContentTag(String content,String tag){
		String value=null;
		if(content==null)
			return value;
		String startTag="<"+tag+">";
		String endTag="</"+tag+">";
		Integer startIndex=content.indexOf(startTag)+startTag.length();
		Integer endIndex=content.indexOf(endTag);
		value=(startIndex<=endIndex)?content.substring(startIndex, endIndex):"";
		return value;
	}
	
	/**
	 * The stored value is read with the incoming value as its default, so a missing row or an
	 * equal row is removed, and so is a negative row. A different, non-negative stored value is
	 * kept.
	 */
	private static void sanitazePreviuosLastSync(final Context context,final String name,final long value){
        final long actualValue=getPreferenceLongValue(context, name, value);
        if(value==actualValue || actualValue<0)
            removePreference(context, name);
	}
	/**
	 * Keeps the larger value. With 100 stored, an incoming 150 is saved and an incoming 80 is
	 * ignored; a missing row reads as -1, so any non-negative value is saved.
	 */
	private static void sanitazeLastSync(final Context context,final String name,final long value){
        final long actualValue=getPreferenceLongValue(context, name, -1);
		if(value>actualValue)
			setPreferenceLongValue(context, name, value);
	}
	
	/**
	 * Map entries that are absent or negative are skipped. The two PREVIOUS keys are handled
	 * before the two LAST keys.
	 */
	public static void sanitazzeTS(final Context context,final Map<String,Long> stsMap){
	    final Long tsR=stsMap.get(PREVIOUS_LAST_SYNC_TS_R);
	    final Long tsS=stsMap.get(PREVIOUS_LAST_SYNC_TS_S);
	    if(tsR!=null && tsR>=0)
	        sanitazePreviuosLastSync(context, PREVIOUS_LAST_SYNC_TS_R, tsR);
        if(tsS!=null && tsS>=0)
	        sanitazePreviuosLastSync(context, PREVIOUS_LAST_SYNC_TS_S, tsS);
        final Long tsR1=stsMap.get(LAST_SYNC_TS_R);
        final Long tsS1=stsMap.get(LAST_SYNC_TS_S);
        if(tsR1!=null && tsR1>=0)
        		sanitazeLastSync(context, LAST_SYNC_TS_R, tsR1);
        if(tsS1!=null && tsS1>=0)
        		sanitazeLastSync(context, LAST_SYNC_TS_S, tsS1);
	}

	public static boolean useSocialChat() {
		return false;
	}

    /**
     * Matches "huawei" anywhere in the lower-cased device name; any exception gives false.
     */
    public static boolean isHawei() {
        boolean result=false;
        try {
            String deviceName=getDeviceName();
            result=deviceName.toLowerCase().contains("huawei");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same substring test as isHawei, for "asus".
     */
    public static boolean isAsus() {
		boolean result=false;
		try {
			String deviceName=getDeviceName();
			result=deviceName.toLowerCase().contains("asus");
		} catch (Exception e) {
		}
		return result;
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String getUserSerial(final Context context) {
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (userManager == null)
            return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ex) {
        }
        return "";
    }



}
