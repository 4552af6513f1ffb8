// Stand-in for the app's servers: starts the web API (HTTPS, 443) and the XMPP server (5222) on 127.0.0.1, sharing one in-memory user base.
package zentera.standin;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zentera.application.chat.extensions.AckExtension;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.configuration.ZenteraConfigurationManager;

public class StandInServers {

	/** The names the app's code and configuration use; the hosts file maps each to 127.0.0.1. */
	public static final String WEB_HOST = ZenteraConfigurationManager.WEB_API_DEFAULT_HOST;
	public static final String SRV = ZenteraConfigurationManager.DEFAULT_ZENTERA_DOMAIN;
	public static final String DOMAIN = ChatMessageContract.DEFAULT_UID_DOMAIN;
	public static final String LOCATION = DOMAIN.substring(DOMAIN.indexOf('.') + 1);
	public static final String CONFERENCE = "conference." + DOMAIN;
	public static final String PUBSUB = "pubsub." + DOMAIN;
	public static final String[] HOST_NAMES = { WEB_HOST, DOMAIN, SRV };
	/** Base of the app's own XML namespaces (".../uid", ".../group"...), as its extensions write it. */
	static final String NS = AckExtension.NAME_SPACE.substring(0, AckExtension.NAME_SPACE.lastIndexOf('/') + 1);
	static final String STORE_PASSWORD = "standin";
	static final String CONFIG_VERSION = "1";
	/** The ship setting: the system property naming the ship whose configuration the web API serves; unset, it serves the shore's. */
	public static final String SHIP = "standin.ship";

	private static StandInServers sInstance;

	static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Users and vouchers are kept only in memory, so all registrations, credit and phone books are
	 * gone once stop() drops the instance and start() builds a new one.
	 */
	final Map<String, User> mUsers = new HashMap<String, User>();
	final Map<String, Long> mVouchers = new HashMap<String, Long>();
	final File mDir;
	private WebApiStandIn mWeb;
	private XmppStandIn mXmpp;

	static class User {
		String phone, pin, nkey, jid, webPass, xmppPass, deviceId, nickname = "", status = "", mood = "none", gcmToken, sipUser;
		long credit, lastSeen;
		byte[] image; // gzip JPEG as pushed
		String imageMd5;
		boolean chatEnabled = true, dialEnabled = true;
		final Set<String> chatRefused = new HashSet<String>(), dialRefused = new HashSet<String>();
		final Set<String> book = new HashSet<String>(); // phone-book numbers, E.164 digits
		final Map<String, String> reported = new HashMap<String, String>(); // number -> jid already sent
		final Map<String, String> pubsub = new LinkedHashMap<String, String>(); // item id -> payload xml
		final Map<Long, Long> promotions = new LinkedHashMap<Long, Long>(); // cdr id -> promotion id
		long seamoreStart;
		String seamoreUser;
	}

	StandInServers(File dir) {
		mDir = dir;
	}

	public static synchronized StandInServers start() throws Exception {
		if (sInstance == null) {
			File dir = new File(System.getProperty("standin.dir", new File(System.getProperty("java.io.tmpdir"), "standin-" + ProcessHandle.current().pid()).getPath()));
			StandInServers s = new StandInServers(dir);
			s.makeKeys();
			if (System.getProperty("javax.net.ssl.trustStore") == null) {
				System.setProperty("javax.net.ssl.trustStore", s.trustStore().getPath());
				System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
			}
			// Each start issues three fresh 500-credit vouchers whose codes appear only in the
			// log, so a run must read them from the console to redeem one.
			for (int i = 0; i < 3; i++) {
				String code = hex(6).toUpperCase();
				s.mVouchers.put(code, 500L);
				log("Voucher issued: " + code + " worth 500");
			}
			s.mXmpp = new XmppStandIn(s);
			s.mXmpp.start();
			s.mWeb = new WebApiStandIn(s);
			s.mWeb.start();
			sInstance = s;
			log("Web API on https://127.0.0.1:443 (" + WEB_HOST + "), XMPP on 127.0.0.1:5222 (" + DOMAIN + ")");
		}
		return sInstance;
	}

	public static synchronized void stop() {
		if (sInstance != null) {
			sInstance.mWeb.stop();
			sInstance.mXmpp.stop();
			sInstance = null;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				StandInServers.stop();
			}
		});
		Thread.currentThread().join();
	}

	File keyStore() {
		return new File(mDir, "server.p12");
	}

	public File trustStore() {
		return new File(mDir, "trust.p12");
	}

	/** A key pair and a self-signed certificate for the names served, and a trust store holding it. */
	private void makeKeys() throws Exception {
		mDir.mkdirs();
		keyStore().delete();
		trustStore().delete();
		File cert = new File(mDir, "server.cer");
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
		for (String name : new String[] { WEB_HOST, DOMAIN, SRV, CONFERENCE, PUBSUB })
			san.append(",dns:").append(name);
		keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + WEB_HOST, "-ext", san.toString(), "-storetype", "PKCS12",
				"-keystore", keyStore().getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
		keytool("-exportcert", "-alias", "standin", "-keystore", keyStore().getPath(), "-storepass", STORE_PASSWORD, "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "PKCS12",
				"-keystore", trustStore().getPath(), "-storepass", STORE_PASSWORD);
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		for (String a : args)
			cmd.add(a);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed: " + new String(out));
	}

	static String number(String phone) {
		return phone == null ? null : phone.replaceAll("[^0-9]", "");
	}

	synchronized User userByPhone(String phone) {
		return mUsers.get(number(phone));
	}

	synchronized User userByJid(String jid) {
		if (jid == null)
			return null;
		int at = jid.indexOf('@');
		String local = at < 0 ? jid : jid.substring(0, at);
		for (User u : mUsers.values())
			if (local.equalsIgnoreCase(u.jid))
				return u;
		return null;
	}

	/** The registered users whose number is in the phone book of {@code u}. */
	synchronized List<User> contactsOf(User u) {
		List<User> out = new ArrayList<User>();
		for (String n : u.book) {
			User c = mUsers.get(n);
			if (c != null && c.jid != null && c != u)
				out.add(c);
		}
		return out;
	}

	/** The registered users that have {@code u}'s number in their phone book. */
	synchronized List<User> watchersOf(User u) {
		List<User> out = new ArrayList<User>();
		for (User c : mUsers.values())
			if (c != u && c.jid != null && c.book.contains(u.phone))
				out.add(c);
		return out;
	}

	XmppStandIn xmpp() {
		return mXmpp;
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return toHex(b);
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static String md5(byte[] data) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	static void log(String msg) {
		System.out.println("[stand-in] " + msg);
	}
}
