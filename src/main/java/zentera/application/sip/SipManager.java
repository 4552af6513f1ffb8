/*
 * Prepares the SIP stack's stored settings and keeps five SIP accounts in the account content
 * provider. setupSipConfigurations writes transport, NAT-traversal and codec preferences;
 * setupAllAccounts then builds five accounts from ZenteraConfigurationManager values and stores
 * each account's row id under its own preference key. needSipAccountsRefresh reads those same
 * keys, plus the incoming account's stored credentials, to decide whether the accounts must be
 * rebuilt. The two-argument setCodecPriority and setDefaultPriorities act on the running pjsua
 * codec list rather than on stored preferences.
 */
package zentera.application.sip;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsua;

import zentera.application.R;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.mood.MyProfile;
import zentera.application.utilis.Log;
import zentera.sip.api.SipConfigManager;
import zentera.sip.api.SipProfile;
import zentera.sip.api.SipUri;
import zentera.sip.pjsip.PjSipService;
import zentera.sip.utils.PreferencesWrapper;

/**
 * Lazily created singleton; the static helpers all go through getInstance, so there is one shared
 * object and it holds no per-call state.
 */
public class SipManager {

	/**
	 * SRTP and ZRTP modes passed into setAccount as SipProfile.use_srtp and use_zrtp, where -1
	 * leaves the profile's default.
	 */
	public static final Integer DEFAULT_SRTP = -1;
	public static final Integer NO_SRTP = 0;
	public static final Integer OPTIONAL_SRTP = 1;
	public static final Integer FORCE_SRTP = 2;
	public static final Integer DEFAULT_ZRTP = -1;
	public static final Integer NO_ZRTP = 0;
	public static final Integer FORCE_ZRTP = 1;


	/**
	 * Priorities written by setCodec and setDefaultPriorities; PCMA, OPUS and CODEC2 use 0, the
	 * same value setCodec first gives to every codec.
	 */
	public static final short G7231_PRIORITY = 15;
	public static final short GSM_PRIORITY = 1;
	public static final short PCMA_PRIORITY = 0;
	public static final short AMR_PRIORITY = 3;
	public static final short G729_PRIORITY = 2;
	public static final short OPUS_PRIORITY = 0;
	public static final short CODEC2_PRIORITY = 0;
	public static final short CALL_PRIORITY = 15;

	/**
	 * Codec ids in pjsua's name/clock-rate/channels form, matched case-insensitively in
	 * stringToPjStr, so "g723/8000/1" still matches "G723/8000/1".
	 */
	public static final String G7231_CODEC = "g723/8000/1";
	public static final String PCMU_CODEC = "PCMU/8000/1";
	public static final String PCMA_CODEC = "PCMA/8000/1";
	public static final String GSM_CODEC = "GSM/8000/1";
	public static final String AMR_CODEC = "AMR/8000/1";
	public static final String G729_CODEC = "G729/8000/1";
	public static final String OPUS_CODEC = "opus/16000/1";
	public static final String CODEC2_CODEC = "CODEC2/8000/1";

	/**
	 * Band keys for PreferencesWrapper.setCodecPriority; setCodec writes only the wb and nb bands.
	 */
	public static final String CODEC_TYPE_WB = "wb";
	public static final String CODEC_TYPE_NB = "nb";
	public static final String CODEC_TYPE_FPP = "fpp";

	private static final String TAG = "SipManager";

	private static SipManager instance;

	private SipManager() {};

	/**
	 * synchronized so that two threads calling this at the same time cannot create two instances.
	 */
	public static synchronized SipManager getInstance() {
		if (instance == null) {
			instance = new SipManager();
		}
		return instance;
	}

	/**
	 * Writes preferences only; the stack reads them later, so this must run before the stack
	 * starts if the values are to take effect.
	 */
	public void setOptions(Context context,
			boolean use3G, boolean useGPRS, boolean useEDGE, boolean useWIFI, boolean useOther, boolean useAnyway,
			boolean icooninstatusbar,
			boolean enableTLS, boolean enableICE, boolean enableSTUN,
			String stunPath) {
		// Unlocker version
		SipConfigManager.setPreferenceIntegerValue(context, "unlocker_type", 3);
		// Use network
		SipConfigManager.setPreferenceBooleanValue(context, "use_3g_in", use3G);
		// Each network flag is written to both its incoming and its outgoing key, so a network
		// cannot be allowed in one direction only.
		SipConfigManager.setPreferenceBooleanValue(context, "use_3g_out", use3G);
		SipConfigManager.setPreferenceBooleanValue(context, "use_gprs_in", useGPRS);
		SipConfigManager.setPreferenceBooleanValue(context, "use_gprs_out", useGPRS);
		SipConfigManager.setPreferenceBooleanValue(context, "use_edge_in", useEDGE);
		SipConfigManager.setPreferenceBooleanValue(context, "use_edge_out", useEDGE);
		SipConfigManager.setPreferenceBooleanValue(context, "use_wifi_in", useWIFI);
		SipConfigManager.setPreferenceBooleanValue(context, "use_wifi_out", useWIFI);
		SipConfigManager.setPreferenceBooleanValue(context, "use_other_in", useOther);
		SipConfigManager.setPreferenceBooleanValue(context, "use_other_out", useOther);
		SipConfigManager.setPreferenceBooleanValue(context, "use_anyway_in", useAnyway);
		SipConfigManager.setPreferenceBooleanValue(context, "use_anyway_out", useAnyway);
		// User Agents
		SipConfigManager.setPreferenceStringValue(context, "user_agent", context.getString(R.string.app_name));
		// Icon in status bar
		SipConfigManager.setPreferenceBooleanValue(context, "icon_in_status_bar", icooninstatusbar);
		// The same status-bar flag is also written to a second key.
		SipConfigManager.setPreferenceBooleanValue(context, "icon_in_status_bar_nbr", icooninstatusbar);
		// TLS
		SipConfigManager.setPreferenceBooleanValue(context, "enable_tls", enableTLS);
		// These fixed values are written on every call and override whatever the user set before.
		SipConfigManager.setPreferenceBooleanValue(context, "tls_verify_server", true);
		SipConfigManager.setPreferenceBooleanValue(context, "tls_verify_client", false);
		SipConfigManager.setPreferenceBooleanValue(context, "force_no_update", false);
		SipConfigManager.setPreferenceBooleanValue(context, "use_soft_volume", false);
		// ICE
		SipConfigManager.setPreferenceBooleanValue(context, "enable_ice", enableICE);
		SipConfigManager.setPreferenceBooleanValue(context, "ice_aggressive", false);
		// STUN
		SipConfigManager.setPreferenceBooleanValue(context, "enable_stun", enableSTUN);
		SipConfigManager.setPreferenceBooleanValue(context, "enable_stun2", false);
		SipConfigManager.setPreferenceStringValue(context, "stun_server", stunPath);
		// TLS / TCP Keep Alive
		SipConfigManager.setPreferenceIntegerValue(context, "tls_keep_alive_interval_wifi", 0);
		// All four TLS and TCP keep-alive intervals are forced to 0.
		SipConfigManager.setPreferenceIntegerValue(context, "tls_keep_alive_interval_mobile", 0);
		SipConfigManager.setPreferenceIntegerValue(context, "tcp_keep_alive_interval_wifi", 0);
		SipConfigManager.setPreferenceIntegerValue(context, "tcp_keep_alive_interval_mobile", 0);
		// compact form
		SipConfigManager.setPreferenceBooleanValue(context, "use_compact_form", true);
	}

	/**
	 * Enables every network type, the status-bar icon and TLS, takes the ICE and STUN settings
	 * from the app configuration, and then resets codec priorities through setCodec.
	 */
	public static void setupSipConfigurations(Context context) {
		SipManager.getInstance().setOptions(context, true, true, true, true, true, true, true, true,
				ZenteraConfigurationManager.getIceEnable(context),
				ZenteraConfigurationManager.getStunEnable(context),
				ZenteraConfigurationManager.getStunServer(context));
		SipManager.getInstance().setCodec(context);
	}

	public static void cleanAccounts(Context context) {
		SipManager.getInstance().removeAllAccounts(context);
	}

	/**
	 * The boolean &= does not short-circuit, so all five account setters run even when an earlier
	 * one fails; the result is true only if every one of them stored a row id.
	 */
	public static boolean setupAllAccounts(Context context) {
		boolean result = SipManager.getInstance().setIncominAccount(context);
		result &= SipManager.getInstance().setZenteRaAccount(context);
		result &= SipManager.getInstance().setZenteRaForShipAccount(context);
		result &= SipManager.getInstance().setNumberAccount(context);
		result &= SipManager.getInstance().setSipHostingAccount(context);
		return result;
	}

	/**
	 * Returns true when any of the five stored account ids is still -1. Only when all five are
	 * present does it also check the incoming account's credentials.
	 */
	public static boolean needSipAccountsRefresh(Context context) {
		boolean result = false;
		// Each later test is guarded by !result, so the lookups stop at the first missing id.
		if (ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-incoming-account", -1L) == -1L) result = true;
		if (!result && ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-free-account", -1L) == -1L) result = true;
		if (!result && ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-free-ship-account", -1L) == -1L) result = true;
		if (!result && ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-out-account", -1L) == -1L) result = true;
		if (!result && ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-hosting-account", -1L) == -1L) result = true;
		// Only the incoming account is checked for corruption; the other four are assumed valid
		// once their ids exist.
		if (!result) {
			result = result || isSipAccountsCorrupted(context);
		}
		return result;
	}

	private static boolean isSipAccountsCorrupted(Context context) {
		// Starts as true, so any mismatch or exception reports the account as corrupted; it
		// becomes false only when the username, domain and password all match the configuration.
		boolean result = true;
		try {
			SipProfile accountToRefresh = SipManager.getInstance().getAccount(context, ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-incoming-account", -1L));
			// A missing row, a -1 id or a null acc_id gives true straight away, without parsing
			// anything.
			if (accountToRefresh == null || (accountToRefresh.id == -1L) || accountToRefresh.acc_id == null) return true;
			SipUri.ParsedSipContactInfos contactInfos;
			contactInfos = SipUri.parseSipContact(accountToRefresh.acc_id);
			// The user part of acc_id must equal the jabber id, because setIncominAccount builds
			// the URI as <sip:jabberId@domain>.
			if (contactInfos.userName == null || !contactInfos.userName.equals(ZenteraConfigurationManager.getJabberId(context))) {
				Log.e(TAG, "isSipAccountsCorrupted wrong username " + contactInfos.userName);
			} else {
				if (contactInfos.domain == null || !contactInfos.domain.equals(ZenteraConfigurationManager.getDomain(context))) {
					Log.e(TAG, "isSipAccountsCorrupted wrong domain " + contactInfos.domain);
				} else {
					if (accountToRefresh.getPassword() == null || !accountToRefresh.getPassword().equals(ZenteraConfigurationManager.getWebAAPIPassword(context))) {
						Log.e(TAG, "isSipAccountsCorrupted wrong password");
					} else {
						result = false;
					}
				}
			}
		} catch (Exception e) {
			// The exception is swallowed, so result stays true and the caller rebuilds the
			// accounts.
			Log.e(TAG, "isSipAccountsCorrupted Exception " + e.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Builds the only account that is created active. It uses optional SRTP and takes its
	 * registration timeout from the configured SIP registration timeout.
	 */
	private boolean setIncominAccount(Context context) {
		// Register Incoming account
		String acc = ZenteraConfigurationManager.getJabberId(context) + "@" + ZenteraConfigurationManager.getDomain(context);
		String passwd = ZenteraConfigurationManager.getWebAAPIPassword(context);
		String user = ZenteraConfigurationManager.getPhoneNumber(context);
		String display = user;
		String port = ZenteraConfigurationManager.getSipPort(context);
		int transport = ZenteraConfigurationManager.getSipTransport(context);
		// Optional SRTP here, while the free account forces SRTP or disables it depending on
		// useSRTP.
		Integer useSrtp = OPTIONAL_SRTP; 
		int sipKeepAliveInterval = ZenteraConfigurationManager.getSipRegistrationTimeout(context);
		// Passes the stored id so that an existing row is updated rather than duplicated; on
		// success the returned id is stored back under the same key.
		long accountId = SipManager.getInstance().setAccount(context, ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-incoming-account", -1L), acc, passwd , "<sip:" + acc + ">", display, port, DEFAULT_ZRTP, useSrtp, true, transport, ZenteraConfigurationManager.getSipProxy(context), sipKeepAliveInterval);
		if (accountId == -1L) {
			return false;
		} else {
			ZenteraConfigurationManager.setPreferenceLongValue(context, "sip-incoming-account", accountId);
			return true;
		}
	}

	/**
	 * Inactive account with a registration timeout of 0. SRTP is forced when useSRTP is true and
	 * turned off otherwise.
	 */
	private boolean setZenteRaAccount(Context context) {
		// Register free account
		String acc = ZenteraConfigurationManager.getJabberId(context) + "@" + ZenteraConfigurationManager.getDomain(context);
		String passwd = ZenteraConfigurationManager.getWebAAPIPassword(context);
		String user = ZenteraConfigurationManager.getPhoneNumber(context);
		String display = user;
		String port = ZenteraConfigurationManager.getSipPort(context);
		int transport = ZenteraConfigurationManager.getSipTransport(context);
		Integer useSrtp;
		if (ZenteraConfigurationManager.useSRTP(context)) {
			useSrtp = FORCE_SRTP;
		} else {
			useSrtp = NO_SRTP; 
		}
		// Uses the same jabberId@domain identity as the incoming account, but stores its id under
		// its own key, so it gets its own row.
		long accountId = SipManager.getInstance().setAccount(context, ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-free-account", -1L), acc, passwd , "<sip:" + acc + ">", display, port, DEFAULT_ZRTP, useSrtp, false, transport, ZenteraConfigurationManager.getSipProxy(context), 0);
		if (accountId == -1L) {
			return false;
		} else {
			ZenteraConfigurationManager.setPreferenceLongValue(context, "sip-free-account", accountId);
			return true;
		}
	}

	/**
	 * The contact URI uses the phone number as its user part, while authentication still uses the
	 * jabber id taken from acc. ZRTP is explicitly off.
	 */
	private boolean setNumberAccount(Context context) {
		// Register phone number account
		String acc = ZenteraConfigurationManager.getJabberId(context) + "@" + ZenteraConfigurationManager.getDomain(context);
		String passwd =  ZenteraConfigurationManager.getWebAAPIPassword(context);
		String user = ZenteraConfigurationManager.getPhoneNumber(context);
		// For example, phone "+3312" and domain "dom" give accId "+3312@dom" and URL
		// "<sip:+3312@dom>".
		String accId = user + "@" + ZenteraConfigurationManager.getDomain(context);
		String display = user;
		Integer useSrtp = NO_SRTP; 
		String port = ZenteraConfigurationManager.getSipPort(context);
		int transport = ZenteraConfigurationManager.getSipTransport(context);
		long accountId = SipManager.getInstance().setAccount(context, ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-out-account", -1L), acc, passwd, "<sip:" + accId + ">", display, port, NO_ZRTP, useSrtp, false, transport, ZenteraConfigurationManager.getSipProxy(context), 0);
		if (accountId == -1L) {
			return false;
		} else {
			ZenteraConfigurationManager.setPreferenceLongValue(context, "sip-out-account", accountId);
			return true;
		}
	}

	/**
	 * Same as the number account, except that the URI's user part comes from MyProfile's SIP
	 * hosting value.
	 */
	private boolean setSipHostingAccount(Context context) {
		// Register Hosting account
		String port = ZenteraConfigurationManager.getSipPort(context);
		int transport = ZenteraConfigurationManager.getSipTransport(context);
		String acc = ZenteraConfigurationManager.getJabberId(context) + "@" + ZenteraConfigurationManager.getDomain(context);
		String passwd =  ZenteraConfigurationManager.getWebAAPIPassword(context);
		Integer useSrtp = NO_SRTP; 
		String user = MyProfile.getInstance(context).getSipHosting();
		String display = user;
		String accId = user + "@" + ZenteraConfigurationManager.getDomain(context);
		long accountId = SipManager.getInstance().setAccount(context, ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-hosting-account", -1L), acc, passwd, "<sip:" + accId + ">", display, port, DEFAULT_ZRTP, useSrtp, false, transport, ZenteraConfigurationManager.getSipProxy(context), 0);
		if (accountId == -1L) {
			return false;
		} else {
			ZenteraConfigurationManager.setPreferenceLongValue(context, "sip-hosting-account", accountId);
			return true;
		}
	}

	/**
	 * Inactive, with no SRTP. Its identity matches the free account, but it is stored under the
	 * sip-free-ship-account key.
	 */
	private boolean setZenteRaForShipAccount(Context context) {
		// Register free account for shipped numbers
		String acc = ZenteraConfigurationManager.getJabberId(context) + "@" + ZenteraConfigurationManager.getDomain(context);
		String passwd =  ZenteraConfigurationManager.getWebAAPIPassword(context);
		String user = ZenteraConfigurationManager.getPhoneNumber(context);
		String display = user;
		String port = ZenteraConfigurationManager.getSipPort(context);
		int transport = ZenteraConfigurationManager.getSipTransport(context);
		Integer useSrtp = NO_SRTP;
		long accountId = SipManager.getInstance().setAccount(context, ZenteraConfigurationManager.getPreferenceLongValue(context, "sip-free-ship-account", -1L), acc, passwd, "<sip:" + acc + ">", display, port, DEFAULT_ZRTP, useSrtp, false, transport,  ZenteraConfigurationManager.getSipProxy(context), 0);
		if (accountId == -1L) {
			return false;
		} else {
			ZenteraConfigurationManager.setPreferenceLongValue(context, "sip-free-ship-account", accountId);
			return true;
		}
	}

	/**
	 * useIce is filled from ZenteraConfigurationManager.getIceEnable.
	 */
	public long setAccount(Context c, long accId, String acc, String passwd, String url, String display, String port,
			Integer use_zrtp, Integer use_srtp, boolean active, int transport, String proxy, int keepAlive) {
		// Delegates to the full overload, so the ICE setting is read from configuration on each
		// call.
		return setAccount(c, accId, acc, passwd, url, display, port, use_zrtp, use_srtp, active, transport,
				ZenteraConfigurationManager.getIceEnable(c), proxy, keepAlive);
	}

	/**
	 * Builds a SipProfile and then inserts it, or updates it when accId already points to an
	 * existing row. Returns the row id, or -1 when acc is null or the new id cannot be read back.
	 */
	public long setAccount(Context c, long accId, String acc, String passwd, String url, String display, String port,
			Integer use_zrtp, Integer use_srtp, boolean active, int transport, boolean useIce, String proxy, int keepAlive) {
		long result = -1L;
		if (acc != null) {
			// acc must contain "@": element 0 becomes the auth username and element 1 the
			// registrar host.
			String[] splitAcc = acc.split("@");
			//build the sipProfile
			SipProfile sipPro = new SipProfile();

			sipPro.display_name = display;
			// display is put in front of the URL, so display "+3312" and url "<sip:u@dom>" give
			// acc_id "+3312<sip:u@dom>".
			sipPro.acc_id = display + url;

			// With acc "u@dom" and port "5060", reg_uri becomes "sip:dom:5060".
			sipPro.reg_uri = "sip:" + splitAcc[1];
			if (port != null)
				sipPro.reg_uri += ":" + port;
			// A realm of "*" lets the password answer a challenge from any realm.
			sipPro.realm ="*";
			sipPro.username = splitAcc[0];
			sipPro.data = passwd;
			sipPro.reg_timeout = keepAlive;
			
			// The same port is appended to the proxy, so proxy "sip:px" becomes "sip:px:5060".
			if (port != null) {
				proxy += ":" + port;
			}
			sipPro.proxies = new String[] {proxy};
			sipPro.transport = transport;
			sipPro.mwi_enabled = false;
			sipPro.allow_contact_rewrite = false;
			// ICE off stores enable 0 and use -1.
			sipPro.ice_cfg_enable = useIce? 1:0;
			sipPro.ice_cfg_use = useIce? 1:-1;
			sipPro.try_clean_registers = 0;

			
			long id = -1;
			// Looks the stored id up again instead of trusting it, so a deleted row gives id -1
			// and leads to an insert.
			SipProfile oldSipp = getAccount(c, accId);
			if(oldSipp != null)
				id = oldSipp.id;
			sipPro.id = id;
			sipPro.use_zrtp = use_zrtp;
			sipPro.use_srtp = use_srtp;

			sipPro.active = active;


			ContentValues cv = sipPro.getDbContentValues();
			Uri url_test;
			if (id == -1) {
				// The insert returns a row URI, and the numeric id is then read back from it by a
				// query.
				url_test = c.getContentResolver().insert(SipProfile.ACCOUNT_URI, cv);
				result = getIdRowFromUri(c, url_test);
			}
			else {
				// The update targets the row by id through ACCOUNT_ID_URI_BASE, and the existing
				// id is returned unchanged.
				c.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id), cv, null, null);
				result = id;
			}
			Log.d(TAG, "setAccount " + sipPro.acc_id);
		}
		return result;
	}

	/**
	 * Returns the row whose id equals accId, or null when accId is -1, the query returns no
	 * cursor, there is no row or reading fails. Only the id, acc_id, reg_uri and data columns are
	 * fetched.
	 */
	public SipProfile getAccount(Context c, long accId) {
		SipProfile account = null;
		if (accId != -1) {
			// The id is concatenated into the selection string; it is a long, so only digits and a
			// sign can appear.
			Cursor c_test = c.getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {"id", "acc_id", "reg_uri", "data"}, "id=" + accId, null, "priority ASC");

			if (c_test != null) {
				try {
					// Takes the first row only; the cursor is closed in finally on every path.
					if(c_test.moveToNext()){
						account =  new SipProfile(c_test);
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					c_test.close();
				}
			}
		}
		return account;
	}

	/**
	 * Resolves the URI returned by insert to its numeric id, or -1 if no row can be read.
	 */
	private long getIdRowFromUri(Context c, Uri url_test) {
		long result = -1;
		Cursor c_test = c.getContentResolver().query(url_test, new String[] {"id", "acc_id", "reg_uri"}, null, null, "priority ASC");
		if (c_test != null) {
			try {
				if(c_test.moveToNext()){
					result =  c_test.getLong(c_test.getColumnIndex("id"));
					c_test.getString(c_test.getColumnIndex("acc_id"));
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				c_test.close();
			}
		}
		return result;
	}

	/**
	 * Deletes the rows whose id equals accId; the preference key that stored the id is left
	 * unchanged.
	 */
	public void removeAccount(Context c, long accId) {
		c.getContentResolver().delete(SipProfile.ACCOUNT_URI, "id=" + accId, null);

	}
	/**
	 * First sets every known codec to 0 in both the wb and nb bands, then raises the chosen ones.
	 * Codecs not named below therefore stay at 0.
	 */
	public void setCodec(Context c){
		PreferencesWrapper prefWrapper = new PreferencesWrapper(c);

		for (String codec : prefWrapper.getCodecList()) {
			prefWrapper.setCodecPriority(codec, CODEC_TYPE_WB, String.valueOf(0));
			prefWrapper.setCodecPriority(codec, CODEC_TYPE_NB, String.valueOf(0));
		}
		// The result in both bands is G723 15, AMR 3, G729 2, GSM 1, and 0 for PCMA, OPUS and
		// CODEC2.
		prefWrapper.setCodecPriority(GSM_CODEC, CODEC_TYPE_WB, String.valueOf(GSM_PRIORITY));
		prefWrapper.setCodecPriority(GSM_CODEC, CODEC_TYPE_NB, String.valueOf(GSM_PRIORITY));
		prefWrapper.setCodecPriority(PCMA_CODEC, CODEC_TYPE_WB, String.valueOf(PCMA_PRIORITY));
		prefWrapper.setCodecPriority(PCMA_CODEC, CODEC_TYPE_NB, String.valueOf(PCMA_PRIORITY));
		prefWrapper.setCodecPriority(AMR_CODEC, CODEC_TYPE_WB, String.valueOf(AMR_PRIORITY));
		prefWrapper.setCodecPriority(AMR_CODEC, CODEC_TYPE_NB, String.valueOf(AMR_PRIORITY));
		prefWrapper.setCodecPriority(OPUS_CODEC, CODEC_TYPE_WB, String.valueOf(OPUS_PRIORITY));
		prefWrapper.setCodecPriority(OPUS_CODEC, CODEC_TYPE_NB, String.valueOf(OPUS_PRIORITY));
		prefWrapper.setCodecPriority(G7231_CODEC, CODEC_TYPE_WB, String.valueOf(G7231_PRIORITY));
		prefWrapper.setCodecPriority(G7231_CODEC, CODEC_TYPE_NB, String.valueOf(G7231_PRIORITY));
		prefWrapper.setCodecPriority(G729_CODEC, CODEC_TYPE_WB, String.valueOf(G729_PRIORITY));
		prefWrapper.setCodecPriority(G729_CODEC, CODEC_TYPE_NB, String.valueOf(G729_PRIORITY));
		prefWrapper.setCodecPriority(CODEC2_CODEC, CODEC_TYPE_WB, String.valueOf(CODEC2_PRIORITY));
		prefWrapper.setCodecPriority(CODEC2_CODEC, CODEC_TYPE_NB, String.valueOf(CODEC2_PRIORITY));
	}

	/**
	 * A null selection deletes every account row, and the stored id keys still hold the old ids.
	 */
	public void removeAllAccounts(Context c) {
		c.getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
	}

	/**
	 * Works on the live pjsua codec list. If the name matches no loaded codec, nothing happens.
	 */
	public void setCodecPriority(String codecName, short priority){
		pj_str_t temp = stringToPjStr(codecName);
		if(temp != null){
			pjsua.codec_set_priority(temp, priority);
		}
	}

	/**
	 * Scans pjsua's codecs in order and returns the id of the first whose name equals codecName
	 * ignoring case, or null when none matches.
	 */
	private pj_str_t stringToPjStr(String codecName){
		pj_str_t temp = null;
		int nbrCodec = pjsua.codecs_get_nbr();
		for(int i=0; i < nbrCodec;i++){
			String codecNa = PjSipService.pjStrToString(pjsua.codecs_get_id(i));
			if(codecNa != null && codecNa.equalsIgnoreCase(codecName)){
				temp = pjsua.codecs_get_id(i);
				break;
			}
		}
		return temp;
	}

	/**
	 * Sets only four codecs on the running stack; the others keep their current pjsua priority.
	 */
	public void setDefaultPriorities(){    
		// CALL_PRIORITY and G7231_PRIORITY are both 15, so G723 gets the same value that setCodec
		// gives it.
		setCodecPriority(G7231_CODEC, CALL_PRIORITY);
		setCodecPriority(G729_CODEC, G729_PRIORITY);
		setCodecPriority(GSM_CODEC, GSM_PRIORITY);
		setCodecPriority(AMR_CODEC, AMR_PRIORITY);
	}
}
