package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.tasks.MediaSenderTask;
import zentera.application.chat.messages.tasks.MessageSenderTask;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.database.ContentProviderCustom;
import zentera.application.database.DatabaseHelper;
import zentera.application.network.WebAPI;
import zentera.application.network.WebApiResult;
import zentera.standin.StandInServers;

/**
 * What the tests share: a new device for each test, the stand-in servers of stubs/server up (their log kept, for
 * the PIN), registered users, a second user's plain client and the app's connected chat service.
 * Use as {@code @Rule public final StandIns standIns = new StandIns();}.
 */
public class StandIns extends ExternalResource {

	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	private static boolean sLogging;

	private final List<Runnable> mCleanUp = new ArrayList<Runnable>();

	@Override
	protected void before() throws Throwable {
		newDevice();
		startServers();
	}

	@Override
	protected void after() {
		// the app's send queues start their next send from the main looper, which goes with the test: let them empty first
		try {
			waitFor(() -> !MessageSenderTask.hasMediaInQueue() && !MediaSenderTask.hasMediaInQueue());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (int i = mCleanUp.size() - 1; i >= 0; i--)
			mCleanUp.get(i).run();
		mCleanUp.clear();
		// the support library's broadcast manager outlives the test's application: the next test starts without this one's screens
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs {@code r} when the test ends, last added first. */
	public void onEnd(Runnable r) {
		mCleanUp.add(r);
	}

	/** The app keeps its database helper and key in static singletons: forget the previous test's device. */
	public static void newDevice() throws Exception {
		for (Class<?> c : new Class<?>[] { ZenteraConfigurationManager.class, DatabaseHelper.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Robolectric.setupContentProvider(ContentProviderCustom.class, "zentera.application.provider");
	}

	public static synchronized StandInServers startServers() throws Exception {
		if (!sLogging) {
			final PrintStream out = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				@Override
				public void write(int b) {
					synchronized (LOG) {
						LOG.write(b);
					}
					out.write(b);
				}
			}, true));
			sLogging = true;
		}
		return StandInServers.start();
	}

	/** What the stand-ins printed so far. */
	public static String log() {
		synchronized (LOG) {
			return LOG.toString();
		}
	}

	/** A content provider of the device for a test: empty wherever the test's own says nothing. */
	public abstract static class DeviceProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The device's phone book: one phone row per number. */
	public static class PhoneBook extends DeviceProvider {
		static final List<String> NUMBERS = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "account_type_and_data_set", Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA1, Data.MIMETYPE });
			for (int i = 0; uri.equals(Data.CONTENT_URI) && i < NUMBERS.size(); i++)
				c.addRow(new Object[] { "com.google", 100 + i, 10 + i, "Friend " + i, NUMBERS.get(i), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "1");
		}
	}

	public static void phoneBook(String... numbers) {
		PhoneBook.NUMBERS.clear();
		for (String n : numbers)
			PhoneBook.NUMBERS.add(n);
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** The PIN as the stand-in's SMS log shows it: the only way to learn it. */
	public static String loggedPin(String phone) throws Exception {
		for (int i = 0; i < 100; i++) {
			Matcher m = Pattern.compile("SMS to \\+" + phone + ": PIN (\\d{6})").matcher(log());
			String pin = null;
			while (m.find())
				pin = m.group(1);
			if (pin != null)
				return pin;
			Thread.sleep(50);
		}
		throw new AssertionError("no SMS logged for " + phone);
	}

	/** Registers and activates a number through the app's web calls; returns {jid, XMPP password}, keeps {nkey, configuration} in {@code stored}. */
	public static String[] activate(String phone, String[] stored) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(200, WebAPI.Register(c, "+" + phone));
		WebApiResult key = WebAPI.Activate(c, phone, loggedPin(phone));
		WebApiResult configuration = WebAPI.Get(c, phone);
		stored[0] = key.body;
		stored[1] = configuration.body;
		String xml = new String(new MCrypt(key.body).decryptHEX(configuration.body), "UTF-8");
		return new String[] { tag(xml, "jabberID"), tag(xml, "password") };
	}

	/** This device activated as {@code phone}, its configuration stored as the activation stores it. */
	public static String[] activateDevice(String phone) throws Exception {
		return activateDevice(phone, null, null);
	}

	/** As {@link #activateDevice(String)}, with {@code from} replaced by {@code to} in the stored configuration, unless {@code from} is null. */
	public static String[] activateDevice(String phone, String from, String to) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String[] stored = new String[2], user = activate(phone, stored);
		ZenteraConfigurationManager.setNkey(c, stored[0]);
		ZenteraConfigurationManager.setPreferenceStringValues(c, "phone_number_key", phone);
		String configuration = from == null ? stored[1]
				: new MCrypt(stored[0]).encryptString(new String(new MCrypt(stored[0]).decryptHEX(stored[1]), "UTF-8").replace(from, to));
		assertTrue(ZenteraConfigurationManager.saveConfigurationFile(c, configuration.getBytes()));
		return user;
	}

	/** This device configured without the servers: a fixed key, and {@code xml} stored as the configuration, encrypted under it. */
	public static Context configuredDevice(String xml) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ZenteraConfigurationManager.setNkey(c, "00112233445566778899aabbccddeeff");
		assertTrue(ZenteraConfigurationManager.saveConfigurationFile(c, new MCrypt(ZenteraConfigurationManager.GetNkey(c)).encryptString(xml).getBytes()));
		return c;
	}

	/** The app's first phone-book upload for this device, as the activation runs it: "<status> <answer>", null if none came. */
	public static String firstContactImport() throws Exception {
		final String[] answer = new String[1];
		ContactsManager.firstRubricaLoad(RuntimeEnvironment.getApplication(), (code, result) -> answer[0] = code + " " + result, null);
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	/** A phone-book contact with one mobile number, and the app user of that number when {@code jid} is given. */
	public static Contact contact(String alias, String phone, String jid) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("alias", alias);
		long contactId = ContentUris.parseId(cr.insert(ContactContract.CONTENT_URI, v));
		v.put("value", phone);
		v.put("type", Phone.CONTENT_ITEM_TYPE);
		v.put("contactId", contactId);
		v.put("status", 1);
		if (jid != null) {
			v.put("jabberid", jid);
			new ZenteraUser(jid, StandInServers.LOCATION, "here", "none", null, 3, alias, phone, 0).saveInDatabase(app);
		}
		cr.insert(InfoContract.CONTENT_URI, v);
		return Contact.createContactsWithInfosArray(cr.query(ContactWithInfosActiveContract.CONTENT_URI, null,
				"Contact_ID = ?", new String[] { String.valueOf(contactId) }, null))[0];
	}

	public static String tag(String xml, String tag) {
		return xml.substring(xml.indexOf("<" + tag + ">") + tag.length() + 2, xml.indexOf("</" + tag + ">"));
	}

	/** Another registered user, connected and available with a plain client; the messages it gets (chat states aside) go to {@code received}. */
	public XMPPTCPConnection otherUser(String[] user, final List<Message> received) throws Exception {
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(user[0] + "@" + StandInServers.DOMAIN, user[1]).setServiceName(StandInServers.DOMAIN)
				.setHost(StandInServers.DOMAIN).setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		connection.addAsyncStanzaListener(p -> {
			synchronized (received) {
				received.add((Message) p);
			}
		}, p -> p instanceof Message && p.getExtension("http://jabber.org/protocol/chatstates") == null);
		connection.setPacketReplyTimeout(30000);
		connection.connect();
		connection.login();
		connection.sendStanza(new Presence(Presence.Type.available));
		onEnd(connection::disconnect);
		return connection;
	}

	/** The app's chat service, created as the OS would, logged in, and bound for the screens that bind it. */
	public ServiceMessages.IMessageService connectedService() throws Exception {
		ServiceMessages service = Robolectric.buildService(ServiceMessages.class).create().get();
		onEnd(service::onDestroy);
		ServiceMessages.IMessageService binder = (ServiceMessages.IMessageService) service.onBind(null);
		assertTrue(binder.connect());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ServiceMessages.class), binder);
		return binder;
	}

	public interface Condition {
		boolean done() throws Exception;
	}

	/** Waits for the servers' answers up to 30 s, running the main looper meanwhile. */
	public static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 600 && !condition.done(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The stored status of the message with {@code text} in the chat with {@code interlocutor}, -1 if there is none. */
	public static int status(String interlocutor, String text) {
		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(ChatMessageContract.CONTENT_URI, null,
				"interlocutor_jid = ? AND text = ?", new String[] { interlocutor, text }, null);
		int status = row.moveToFirst() ? row.getInt(row.getColumnIndex("status")) : -1;
		row.close();
		return status;
	}
}
