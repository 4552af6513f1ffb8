// Stand-in for the app's HTTPS web API (WebAPI, NetworkManager, the media tasks): answers every /v2/ path from the state it keeps,
// and is the billing the SIP stand-in's far end asks before it connects an out-call.
package zentera.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pjsip.pjsua.pjsua;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import zentera.application.configuration.MCrypt;
import zentera.standin.StandInServers.User;

class WebApiStandIn implements HttpHandler {

	private final StandInServers mServers;
	private final Map<String, byte[]> mMedia = new HashMap<String, byte[]>(); // owner/md5 -> bytes
	private HttpsServer mServer;

	WebApiStandIn(StandInServers servers) {
		mServers = servers;
	}

	void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(mServers.keyStore());
		ks.load(in, StandInServers.STORE_PASSWORD.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, StandInServers.STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		ssl.createSSLEngine(); // sets up the JDK's TLS tables now, before a test runner puts another provider first
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/v2/", this);
		mServer.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-web");
			t.setDaemon(true);
			return t;
		}));
		mServer.start();
		pjsua.setBilling(number -> {
			synchronized (mServers) {
				User u = mServers.userByPhone(number);
				return u == null ? 0 : u.credit;
			}
		});
	}

	void stop() {
		pjsua.setBilling(null);
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String[] p = ex.getRequestURI().getRawPath().substring("/v2/".length()).split("/");
			for (int i = 0; i < p.length; i++)
				p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), "UTF-8").trim();
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (mServers) {
				answer(ex, p, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "");
		}
	}

	private void answer(HttpExchange ex, String[] p, byte[] body) throws Exception {
		String path = p[0];
		User u;
		switch (path) {
		case "register": {
			String phone = StandInServers.number(p[1]);
			if (phone.length() < 6) {
				send(ex, 400, "");
				return;
			}
			u = mServers.mUsers.get(phone);
			if (u == null) {
				u = new User();
				u.phone = phone;
				mServers.mUsers.put(phone, u);
			}
			u.pin = String.format("%06d", StandInServers.RANDOM.nextInt(1000000));
			// The PIN goes only to the log and no SMS is sent, so a run reads it from the console
			// to activate.
			StandInServers.log("SMS to +" + phone + ": PIN " + u.pin);
			send(ex, 200, "");
			return;
		}
		case "pincode_call_request":
			u = mServers.userByPhone(p[1]);
			if (u == null || u.pin == null) {
				send(ex, 404, "");
				return;
			}
			// No call is placed; the PIN is only logged again.
			StandInServers.log("Call to +" + u.phone + ": PIN " + u.pin);
			send(ex, 200, "");
			return;
		case "activate":
			u = mServers.userByPhone(p[1]);
			if (u == null || u.pin == null || p.length < 3 || !u.pin.equals(p[2])) {
				send(ex, 403, "");
				return;
			}
			u.pin = null;
			u.nkey = StandInServers.hex(16);
			u.deviceId = form(body).get("deviceId");
			boolean joined = u.jid == null;
			if (joined)
				u.jid = StandInServers.hex(16);
			u.webPass = StandInServers.hex(8);
			u.xmppPass = StandInServers.hex(8);
			mServers.xmpp().setAccount(u.jid, u.xmppPass);
			if (joined)
				mServers.xmpp().announceJoined(u);
			send(ex, 200, u.nkey);
			return;
		case "get":
			u = mServers.userByPhone(p[1]);
			if (u == null || u.nkey == null) {
				send(ex, 404, "");
				return;
			}
			send(ex, 200, new MCrypt(u.nkey).encryptString(configuration(u)));
			return;
		case "getMedia":
		case "getProfileImage":
		case "getProfileImageThumb":
		case "promotionGetImage":
			download(ex, p);
			return;
		}
		u = authenticate(ex);
		if (u == null) {
			send(ex, 401, "");
			return;
		}
		Map<String, String> form = form(body);
		switch (path) {
		case "check4":
			if (!StandInServers.CONFIG_VERSION.equals(p[2])) {
				send(ex, 205, "");
				return;
			}
			if (form.containsKey("data")) {
				JSONObject data = new JSONObject(form.get("data"));
				u.nickname = data.optString("alias", u.nickname);
				u.deviceId = data.optString("deviceId", u.deviceId);
			}
			JSONObject check = new JSONObject().put("balance", u.credit);
			JSONArray changed = changedContacts(u);
			if (changed.length() > 0)
				check.put("zentera_user", changed);
			send(ex, 200, check.toString());
			return;
		case "sendCompressedSync4": {
			if (!StandInServers.md5(body).equals(p[2])) {
				send(ex, 400, "");
				return;
			}
			JSONObject sync = new JSONObject(new String(gunzip(body), "UTF-8"));
			if ("1".equals(sync.optString("prepare_reset_rubrica"))) {
				u.book.clear();
				u.reported.clear();
			}
			JSONArray tel = sync.optJSONArray("rubrica_TEL");
			for (int i = 0; tel != null && i < tel.length(); i++) {
				String n = StandInServers.number(tel.getJSONObject(i).optString("telefono"));
				if (n.length() > 0)
					u.book.add(n);
			}
			JSONArray found = changedContacts(u);
			send(ex, 200, found.length() == 0 ? "1" : new JSONObject().put("zentera_user", found).toString());
			return;
		}
		case "whoIsOnShip": {
			JSONArray out = new JSONArray(), in = new JSONArray(form.get("contatti"));
			for (int i = 0; i < in.length(); i++)
				if (mServers.userByJid(in.getJSONObject(i).optString("jid")) != null)
					out.put(new JSONObject().put("jid", in.getJSONObject(i).optString("jid")).put("location", StandInServers.LOCATION));
			send(ex, 200, out.toString());
			return;
		}
		case "communicateSyncLoopDetected":
			StandInServers.log("Sync loop reported by +" + u.phone + " (device " + p[2] + ")");
			send(ex, 200, "");
			return;
		case "jenable": {
			boolean chat = "chat".equals(p[2]), on = "1".equals(p[3]);
			String ids = form.get("jabberids");
			if (ids == null) {
				if (chat)
					u.chatEnabled = on;
				else
					u.dialEnabled = on;
			} else {
				JSONArray jids = new JSONArray(ids);
				for (int i = 0; i < jids.length(); i++) {
					java.util.Set<String> refused = chat ? u.chatRefused : u.dialRefused;
					if (on)
						refused.remove(jids.getString(i));
					else
						refused.add(jids.getString(i));
				}
			}
			send(ex, 200, "");
			return;
		}
		case "registraAndroidToken2":
			u.gcmToken = p[2];
			u.deviceId = form.containsKey("deviceId") ? form.get("deviceId") : u.deviceId;
			StandInServers.log("Push token of +" + u.phone + ": " + u.gcmToken);
			send(ex, 200, "");
			return;
		case "androidRecharge":
			// a store purchase cannot be verified here: no credit is given
			StandInServers.log("Recharge refused for +" + u.phone + ": " + form.get("productId"));
			send(ex, 200, "0");
			return;
		case "getCredito":
			send(ex, 200, String.valueOf(u.credit));
			return;
		case "voucher": {
			Long value = mServers.mVouchers.remove(p[2]);
			if (value == null) {
				send(ex, 404, "");
				return;
			}
			u.credit += value;
			send(ex, 200, "");
			return;
		}
		case "saveSIPContact": {
			if (!StandInServers.md5(("SIP" + p[2]).getBytes("UTF-8")).equals(p[4])) {
				send(ex, 400, "");
				return;
			}
			for (User o : mServers.mUsers.values())
				if (o != u && p[2].equalsIgnoreCase(o.sipUser)) {
					send(ex, 205, p[2] + (100 + StandInServers.RANDOM.nextInt(900)));
					return;
				}
			u.sipUser = p[2];
			send(ex, 200, "");
			return;
		}
		case "deleteSIPContact":
			u.sipUser = null;
			send(ex, 200, "");
			return;
		case "seamore_set_credentials":
			u.seamoreUser = "1".equals(p[2]) ? form.get("username") : null;
			send(ex, 200, "");
			return;
		case "seamore_start_session":
			send(ex, u.seamoreUser == null ? 404 : 200, "");
			if (u.seamoreUser != null)
				u.seamoreStart = System.currentTimeMillis();
			return;
		case "seamore_stop_session":
			send(ex, u.seamoreStart == 0 ? 500 : 200, "");
			u.seamoreStart = 0;
			return;
		case "seamore_status_session":
			if (u.seamoreUser == null)
				send(ex, 404, "");
			else if (u.seamoreStart == 0)
				send(ex, 409, "");
			else
				send(ex, 200, new JSONObject().put("bytes", 0).put("duration", (System.currentTimeMillis() - u.seamoreStart) / 1000)
						.put("link_status", 1).put("rate", "0").put("balance", String.valueOf(u.credit)).toString());
			return;
		case "pushMyProfileImage":
			u.image = body;
			u.imageMd5 = p[2];
			send(ex, 200, "1");
			return;
		case "pushMedia": // group image (gzip): pushMedia/group/md5/me/domain/image; chat media: pushMedia/me/md5/to/domain/type/0
			mMedia.put(p[1] + "/" + p[2], body);
			send(ex, 200, "1");
			return;
		case "forwardMedia": {
			byte[] media = mMedia.get(p[2] + "/" + p[3]);
			if (media == null) {
				send(ex, 404, "");
				return;
			}
			mMedia.put(p[1] + "/" + p[3], media);
			send(ex, 200, "1");
			return;
		}
		case "getProfileImageThumbs": {
			JSONArray in = new JSONArray(form.get("users")), out = new JSONArray();
			for (int i = 0; i < in.length(); i++) {
				JSONObject o = in.getJSONObject(i);
				byte[] thumb = thumb(o.optString("jid"));
				if (thumb != null)
					out.put(new JSONObject().put("jid", o.optString("jid")).put("original", o.optString("original"))
							.put("thumb", Base64.getEncoder().encodeToString(thumb)));
			}
			send(ex, 200, gzip(out.toString().getBytes("UTF-8")));
			return;
		}
		default:
			send(ex, 404, "");
		}
	}

	/** GETs: chat media, profile images and thumbs, promotions' images. */
	private void download(HttpExchange ex, String[] p) throws Exception {
		User me = authenticate(ex);
		if (me == null) {
			send(ex, 401, "");
			return;
		}
		byte[] data = null;
		switch (p[0]) {
		case "getMedia":
			data = mMedia.get(p[2] + "/" + p[3]);
			if (data != null && p.length == 7 && "2".equals(p[6]))
				data = new MCrypt(me.nkey).aesEncrypt(data);
			break;
		case "getProfileImage": {
			User u = mServers.userByJid(p[1]);
			data = u == null ? null : u.image;
			break;
		}
		case "getProfileImageThumb":
			data = thumb(p[1]);
			break;
		case "promotionGetImage":
			data = mServers.xmpp().promotionImage(Long.parseLong(p[1]));
			break;
		}
		if (data == null) {
			send(ex, 404, "");
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-");
			int from = Integer.parseInt(r[0]);
			int to = r.length > 1 && r[1].length() > 0 ? Math.min(Integer.parseInt(r[1]), data.length - 1) : data.length - 1;
			byte[] part = java.util.Arrays.copyOfRange(data, Math.min(from, data.length), to + 1);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			send(ex, 206, part);
			return;
		}
		send(ex, 200, data);
	}

	/** The raw image of a user's profile or of a group, not compressed. */
	private byte[] thumb(String jid) throws IOException {
		User u = mServers.userByJid(jid);
		if (u != null)
			return u.image == null ? null : gunzip(u.image);
		String md5 = mServers.xmpp().groupImage(jid);
		byte[] image = md5 == null ? null : mMedia.get(jid.split("@")[0] + "/" + md5);
		return image == null ? null : gunzip(image);
	}

	/** The users of {@code u}'s phone book that {@code u} has not yet been told of, as the app reads them. */
	private JSONArray changedContacts(User u) throws Exception {
		JSONArray out = new JSONArray();
		for (User c : mServers.contactsOf(u)) {
			String sign = c.jid + c.status + c.mood + c.nickname + c.imageMd5 + allows(c, u, true) + allows(c, u, false);
			if (sign.equals(u.reported.get(c.phone)))
				continue;
			u.reported.put(c.phone, sign);
			JSONObject o = new JSONObject().put("jid", c.jid).put("location", StandInServers.LOCATION).put("alias", c.phone)
					.put("mood", c.mood).put("status", c.status).put("nickname", c.nickname)
					.put("acl_chat_enable", allows(c, u, true) ? 1 : 0).put("acl_call_enable", allows(c, u, false) ? 1 : 0)
					.put("infos", new JSONObject().put("tel", c.phone));
			if (c.imageMd5 != null)
				o.put("image", c.imageMd5);
			out.put(o);
		}
		return out;
	}

	/** Whether {@code owner} takes chats (or calls) from {@code from}. */
	static boolean allows(User owner, User from, boolean chat) {
		return chat ? owner.chatEnabled && !owner.chatRefused.contains(from.jid) : owner.dialEnabled && !owner.dialRefused.contains(from.jid);
	}

	/** The shore's configuration, or with the system property {@link StandInServers#SHIP} (the ship's name) a ship's: its own domain and captive portal. */
	private static String configuration(User u) {
		String ship = System.getProperty(StandInServers.SHIP);
		return "<?xml version='1.0' encoding='UTF-8'?><config><version><ver>" + StandInServers.CONFIG_VERSION + "</ver></version>"
				+ "<auth><user>" + u.phone + "</user><pass>" + u.webPass + "</pass><jabberID>" + u.jid + "</jabberID><srv>"
				+ (ship == null ? StandInServers.SRV + "</srv><shipname>Shore</shipname><system_type>none"
						: "ship." + StandInServers.SRV + "</srv><shipname>" + StandInServers.esc(ship) + "</shipname><system_type>SeamoreOS")
				+ "</system_type></auth><openfire><domain>" + StandInServers.DOMAIN + "</domain><password>" + u.xmppPass
				+ "</password><timeout>10000</timeout><ping_timeout>40000</ping_timeout></openfire>"
				+ "<net><enable_tls>false</enable_tls><enable_tcp>false</enable_tcp><enable_ice>false</enable_ice>"
				+ "<enable_stun>false</enable_stun><stun_server></stun_server><reg_timeout>" + (ship == null ? 3600 : 660) + "</reg_timeout></net></config>";
	}

	/** The user of a Basic header "phone@srv:password" (the app's header may end with a newline). */
	private User authenticate(HttpExchange ex) throws IOException {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.trim().startsWith("Basic "))
			return null;
		String up = new String(Base64.getMimeDecoder().decode(h.trim().substring(6).trim()), "UTF-8");
		int colon = up.indexOf(':'), at = up.lastIndexOf('@', colon);
		if (colon < 0 || at < 0)
			return null;
		User u = mServers.userByPhone(up.substring(0, at));
		return u != null && u.webPass != null && u.webPass.equals(up.substring(colon + 1)) ? u : null;
	}

	/** Form fields as the app writes them: k=v joined by '&', values not URL-encoded. */
	private static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> out = new HashMap<String, String>();
		if (body.length == 0)
			return out;
		for (String kv : new String(body, "UTF-8").split("&(?=[A-Za-z_]+=)")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				out.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		return out;
	}

	static byte[] gunzip(byte[] data) throws IOException {
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		byte[] out = in.readAllBytes();
		in.close();
		return out;
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(data);
		gz.close();
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
		ex.close();
	}
}
