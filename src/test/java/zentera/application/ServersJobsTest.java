package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.widget.EditText;
import android.widget.TextView;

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
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import zentera.application.chat.extensions.GroupPacketExension;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.service.GroupChatService;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.network.AsyncWrbAPIListener;
import zentera.application.network.WebAPI;
import zentera.application.network.WebApiResult;
import zentera.standin.StandInServers;

/** The jobs that need the servers, against the stand-ins of stubs/server (a hosts file maps their names to 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class ServersJobsTest {

	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

	@BeforeClass
	public static void startServers() throws Exception {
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
		StandInServers.start();
	}

	private final List<Runnable> mCleanUp = new ArrayList<Runnable>();

	@Before
	public void forgetTheLastDevicesKey() throws Exception {
		// the app keeps the key it read first for the life of the process; each test is a new device
		Field instance = ZenteraConfigurationManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void disconnect() {
		for (Runnable r : mCleanUp)
			r.run();
	}

	/** The device's phone book: one phone row per number. */
	public static class PhoneBook extends ContentProvider {
		static final List<String> NUMBERS = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "account_type_and_data_set", Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA1, Data.MIMETYPE });
			for (int i = 0; uri.equals(Data.CONTENT_URI) && i < NUMBERS.size(); i++)
				c.addRow(new Object[] { "com.google", 100 + i, 10 + i, "Friend " + i, NUMBERS.get(i), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "1");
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

	private static void phoneBook(String... numbers) {
		PhoneBook.NUMBERS.clear();
		for (String n : numbers)
			PhoneBook.NUMBERS.add(n);
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** The PIN as the stand-in's SMS log shows it: the only way to learn it. */
	private static String loggedPin(String phone) throws Exception {
		for (int i = 0; i < 100; i++) {
			synchronized (LOG) {
				Matcher m = Pattern.compile("SMS to \\+" + phone + ": PIN (\\d{6})").matcher(LOG.toString());
				String pin = null;
				while (m.find())
					pin = m.group(1);
				if (pin != null)
					return pin;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no SMS logged for " + phone);
	}

	/** Registers and activates a number through the app's web calls; returns {jid, XMPP password}, keeps {nkey, configuration} in {@code stored}. */
	private static String[] activate(String phone, String[] stored) throws Exception {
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
	private static String[] activateDevice(String phone) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String[] stored = new String[2], user = activate(phone, stored);
		ZenteraConfigurationManager.setNkey(c, stored[0]);
		ZenteraConfigurationManager.setPreferenceStringValues(c, "phone_number_key", phone);
		assertTrue(ZenteraConfigurationManager.saveConfigurationFile(c, stored[1].getBytes()));
		return user;
	}

	private static String tag(String xml, String tag) {
		return xml.substring(xml.indexOf("<" + tag + ">") + tag.length() + 2, xml.indexOf("</" + tag + ">"));
	}

	/** Another registered user, connected and available with a plain client. */
	private XMPPTCPConnection otherUser(String[] user, final List<Message> received) throws Exception {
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
		mCleanUp.add(connection::disconnect);
		return connection;
	}

	private ServiceMessages.IMessageService connectedService() throws Exception {
		ServiceMessages service = Robolectric.buildService(ServiceMessages.class).create().get();
		mCleanUp.add(service::onDestroy);
		ServiceMessages.IMessageService binder = (ServiceMessages.IMessageService) service.onBind(null);
		assertTrue(binder.connect());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ServiceMessages.class), binder);
		return binder;
	}

	private interface Condition {
		boolean done() throws Exception;
	}

	private static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 600 && !condition.done(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static int status(String interlocutor, String text) {
		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(ChatMessageContract.CONTENT_URI, null,
				"interlocutor_jid = ? AND text = ?", new String[] { interlocutor, text }, null);
		int status = row.moveToFirst() ? row.getInt(row.getColumnIndex("status")) : -1;
		row.close();
		return status;
	}

	@Test
	public void registrationAndActivationWithTheLoggedPinLandOnMainTabs() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		final RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((EditText) registration.findViewById(R.id.provisioning_phone_number_edit_text)).setText("+447400000101");
		registration.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(registration).getNextStartedActivity()) != null);
		assertEquals(ActivationActivity.class.getName(), next[0].getComponent().getClassName());

		final ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class, next[0]).setup().get();
		((EditText) activation.findViewById(R.id.provisioning_insert_pin_edit_text)).setText(loggedPin("447400000101"));
		activation.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		next[0] = null;
		waitFor(() -> (next[0] = shadowOf(activation).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		assertEquals(MainTabsActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("447400000101", ZenteraConfigurationManager.getPhoneNumber(c));
		assertTrue(ZenteraConfigurationManager.getJabberId(c).matches("[0-9a-f]{32}"));
		assertEquals(StandInServers.DOMAIN, ZenteraConfigurationManager.getOpenfireDomain(c));
	}

	@Test
	public void firstContactImportFindsTheOneRegisteredUser() throws Exception {
		final Context c = RuntimeEnvironment.getApplication();
		String[] friend = activate("447400000201", new String[2]);
		activateDevice("447400000202");
		phoneBook("+447400000201", "+447400000203");
		final String[] answer = new String[1];
		ContactsManager.firstRubricaLoad(c, new AsyncWrbAPIListener() {
			@Override
			public void onResponse(int statusCode, String result) {
				answer[0] = statusCode + " " + result;
			}
		}, null);
		waitFor(() -> answer[0] != null);
		assertTrue(answer[0], answer[0].startsWith("200 "));
		JSONObject diff = new JSONObject(answer[0].substring(4));
		assertEquals(1, diff.getJSONArray("zentera_user").length());
		ContactsManager.manageUserDiff(c, diff);
		Cursor users = c.getContentResolver().query(ZenteraUserContract.CONTENT_URI, null, null, null, null);
		List<String> jids = new ArrayList<String>();
		while (users.moveToNext())
			jids.add(users.getString(users.getColumnIndex("jid")));
		users.close();
		assertTrue(jids.toString(), jids.contains(friend[0]));
	}

	@Test
	public void textFromChatActivityReachesTheOtherUserAndTheAnswerIsStoredAsIncoming() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		List<Message> bobGot = new ArrayList<Message>();
		final String[] bob = activate("447400000301", new String[2]);
		String[] me = activateDevice("447400000302");
		XMPPTCPConnection bobConnection = otherUser(bob, bobGot);
		ZenteraUser bobUser = new ZenteraUser(bob[0], StandInServers.LOCATION, null, "none", null, 3, "Bob", "447400000301", 0);
		bobUser.saveInDatabase(c);
		ServiceMessages.IMessageService service = connectedService();

		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, new Intent(c, ChatActivity.class)
				.putExtra(ActivitiesContract.EXTRA_CHATTABLE, bobUser)).setup().get();
		((TextView) activity.findViewById(R.id.emoji_result_view)).setText("hello Bob");
		activity.findViewById(R.id.chat_send_button).performClick();
		waitFor(() -> !bobGot.isEmpty() && (status(bob[0], "hello Bob") & ChatMessageContract.STATUS_ACKED) != 0);
		assertEquals("hello Bob", bobGot.get(0).getBody());
		assertTrue((status(bob[0], "hello Bob") & ChatMessageContract.STATUS_ACKED) != 0);

		Message answer = new Message(me[0] + "@" + StandInServers.DOMAIN, "hi there");
		answer.setType(Message.Type.chat);
		answer.setStanzaId(String.valueOf(System.currentTimeMillis()));
		answer.setSubject("447400000301:" + System.currentTimeMillis());
		service.sendOnlinePresence();
		bobConnection.sendStanza(answer);
		waitFor(() -> status(bob[0], "hi there") != -1);
		assertEquals(0, status(bob[0], "hi there") & ChatMessageContract.STATUS_OUTBOUND);
	}

	@Test
	public void groupIsCreatedWithAMember() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		List<Message> annGot = new ArrayList<Message>();
		String[] ann = activate("447400000401", new String[2]);
		activateDevice("447400000402");
		otherUser(ann, annGot);
		ServiceMessages.IMessageService service = connectedService();

		ZenteraUser member = new ZenteraUser(ann[0], StandInServers.LOCATION, null, "none", null, 3, "Ann", "447400000401", 0);
		String group = GroupChatService.CreateChatGroup(c, service, "Trip", new ZenteraUser[] { member }, System.currentTimeMillis());
		assertNotNull(group);
		assertTrue(group, group.endsWith("@" + StandInServers.CONFERENCE));
		waitFor(() -> !annGot.isEmpty());
		Stanza notification = annGot.get(0);
		assertEquals(group, notification.getFrom());
		assertNotNull(notification.getExtension("notification", new GroupPacketExension().getNamespace()));
	}
}
