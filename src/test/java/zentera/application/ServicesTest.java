/*
 * Robolectric tests that drive ServiceMessages, the push intent service, message notifications and
 * the in-app billing binding against the servers of the StandIns rule. Results are checked through
 * preferences, content provider rows, local broadcasts, shadowed notifications and the StandIns
 * log. Most chat tests start with bobAndMe, which activates two accounts and connects a second
 * plain XMPP client. send then pushes a chat stanza from that client and blocks until the client
 * receives a reply, so consecutive sends are handled one after another. Nearly every assertion is
 * preceded by StandIns.waitFor, because the service does its work on other threads.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreStandInService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import zentera.application.chat.extensions.ChatStateExtension;
import zentera.application.chat.messages.ChatMessageText;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.network.WebAPI;
import zentera.application.notifications.GcmIntentService;
import zentera.standin.StandInServers;

/** The background services: the chat service, push, notifications, timers, billing, events. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Each created service's onDestroy is handed to this rule through onEnd, so the rule can run
	 * it when the test ends.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	/**
	 * The Robolectric application, passed to every preference, database and broadcast call in
	 * these tests.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void background() {
		// The field is static and connectivityLostIsAnnouncedAndItsReturnReconnects sets it to
		// true, so it is reset after each test to keep that value out of later tests.
		ZenteRaActivity.foreground = false;
	}

	/**
	 * Inbox of Bob's client, filled by the listener given to otherUser; send reads its size before
	 * and after sending to see that a reply came back.
	 */
	private final List<Message> mBobGot = new ArrayList<Message>();
	/**
	 * Account arrays returned by activation; element 0 is used as the account's JID local part,
	 * both when addressing stanzas and in StandIns.status lookups.
	 */
	private String[] mBob, mMe;
	/**
	 * Written into the subject of every message send builds, ahead of a timestamp.
	 */
	private String mBobPhone;
	private XMPPTCPConnection mBobConnection;

	/** Bob registered and connected with a plain client, and this device activated as another user. */
	private void bobAndMe(String bobPhone, String myPhone) throws Exception {
		mBobPhone = bobPhone;
		mBob = StandIns.activate(bobPhone, new String[2]);
		mMe = StandIns.activateDevice(myPhone);
		// Bob's client connects only after both accounts are activated, and collects everything it
		// receives into mBobGot.
		mBobConnection = standIns.otherUser(mBob, mBobGot);
	}

	/** Bob's client sends {@code text} to this device's user as the app would, and waits for the server's answer. */
	private void send(String text) throws Exception {
		// The size is taken before sending, so the wait below ends only on a reply to this stanza
		// and not on one left over from an earlier send.
		int got = mBobGot.size();
		// Addressed to this device's user, as mMe[0] + "@" + DOMAIN.
		Message m = new Message(mMe[0] + "@" + StandInServers.DOMAIN, text);
		m.setType(Message.Type.chat);
		// A nanoTime id keeps two sends within one millisecond apart.
		m.setStanzaId(String.valueOf(System.nanoTime()));
		// The subject takes the form "<Bob's phone>:<millis>".
		m.setSubject(mBobPhone + ":" + System.currentTimeMillis());
		mBobConnection.sendStanza(m);
		// Blocking until Bob's client holds one more message keeps consecutive sends in order, so
		// the test only moves on after the server has answered.
		StandIns.waitFor(() -> mBobGot.size() > got);
	}

	/** Whether the text from Bob is stored as incoming. */
	private boolean stored(String text) {
		int status = StandIns.status(mBob[0], text);
		// StandIns.status returns -1 when no row matches. A text counts as incoming only if it was
		// found and its STATUS_OUTBOUND bit is clear: 0 gives true, -1 gives false, and any status
		// with the outbound bit set gives false.
		return status != -1 && (status & ChatMessageContract.STATUS_OUTBOUND) == 0;
	}

	private List<Intent> localEvents(String... actions) {
		// The list is filled by the receiver while the test runs, so callers read it only after
		// waiting or idling the main looper.
		final List<Intent> got = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String a : actions)
			filter.addAction(a);
		// The receiver is registered with LocalBroadcastManager, so only the app's in-process
		// local events reach it, not system broadcasts.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
		return got;
	}

	@Test
	public void loginResendsAPendingTextAndTwoIncomingTextsAreStored() throws Exception {
		bobAndMe("447400001101", "447400001102");
		// Bob is saved as a local user so that the pending message below has a stored
		// interlocutor.
		ZenteraUser bobUser = new ZenteraUser(mBob[0], StandInServers.LOCATION, null, "none", null, 3, "Bob", "447400001101", 0);
		bobUser.saveInDatabase(mContext);
		long now = System.currentTimeMillis();
		// Stored as outbound, with none of the acknowledgement bits set, as a text written while
		// the device was offline.
		new ChatMessageText(0, null, null, bobUser, "written offline", now, now, ChatMessageContract.STATUS_OUTBOUND, StandInServers.LOCATION, 0, null)
				.saveInDatabase(mContext);

		// Logging in the service is the step that sends the pending message.
		standIns.connectedService();
		// The wait needs both Bob's client to receive the text and the stored row to have
		// STATUS_ACKED set, so the server's acknowledgement has been applied locally.
		StandIns.waitFor(() -> !mBobGot.isEmpty() && (StandIns.status(mBob[0], "written offline") & ChatMessageContract.STATUS_ACKED) != 0);
		// The first message Bob's client receives is the resent text, before any reply to the
		// sends below.
		assertEquals("written offline", mBobGot.get(0).getBody());
		send("first");
		send("second");
		StandIns.waitFor(() -> stored("first") && stored("second"));
		assertTrue(stored("first"));
		assertTrue(stored("second"));
	}

	@Test
	public void textsSentWhileTheServiceIsStoppedArriveWhenItConnectsAgain() throws Exception {
		bobAndMe("447400001201", "447400001202");
		// This service is built by hand rather than through connectedService so that the test can
		// destroy it partway through.
		ServiceMessages first = Robolectric.buildService(ServiceMessages.class).create().get();
		ServiceMessages.IMessageService firstBinder = (ServiceMessages.IMessageService) first.onBind(null);
		assertTrue(firstBinder.connect());
		firstBinder.dispatchOfflineRequest();
		// A positive "last-sync-ts-r" shows that the first offline sync has finished; -1 is the
		// default used when the preference is absent.
		StandIns.waitFor(() -> ZenteraConfigurationManager.getPreferenceLongValue(mContext, "last-sync-ts-r", -1) > 0);
		first.onDestroy();
		// Waiting for canChat to turn false confirms that the connection is down before Bob sends.
		StandIns.waitFor(() -> !firstBinder.canChat());

		send("while away 1");
		send("while away 2");
		// A new service plus an offline request must fetch both texts the server held while this
		// device was away.
		standIns.connectedService().dispatchOfflineRequest();
		StandIns.waitFor(() -> stored("while away 1") && stored("while away 2"));
		assertTrue(stored("while away 1"));
		assertTrue(stored("while away 2"));
	}

	@Test
	public void serviceStartUploadsThePushTokenToTheWebApi() throws Exception {
		StandIns.activateDevice("447400001301");
		// Creating the service starts the token upload; its onDestroy is registered in the same
		// step.
		standIns.onEnd(Robolectric.buildService(ServiceMessages.class).create().get()::onDestroy);
		// The boolean "gcm_token" preference turns true once the upload has been handled.
		StandIns.waitFor(() -> ZenteraConfigurationManager.getPreferenceBooleanValue(mContext, "gcm_token", false));
		assertTrue(ZenteraConfigurationManager.getPreferenceBooleanValue(mContext, "gcm_token", false));
		// The token is read from the shared preferences file named after MainTabsActivity, under
		// the key "registration_id".
		String token = mContext.getSharedPreferences(MainTabsActivity.class.getSimpleName(), Context.MODE_PRIVATE).getString("registration_id", null);
		assertNotNull(token);
		// The server logs the account number with a leading '+', followed by the token and a
		// newline.
		assertTrue(StandIns.log().contains("Push token of +447400001301: " + token + "\n"));
	}

	@Test
	public void pushesNotifyFindYouAndImHereAndAChatPushConnectsTheService() throws Exception {
		StandIns.activateDevice("447400001401");
		ServiceMessages service = Robolectric.buildService(ServiceMessages.class).create().get();
		standIns.onEnd(service::onDestroy);
		ServiceMessages.IMessageService binder = (ServiceMessages.IMessageService) service.onBind(null);
		// Any bind to the ServiceMessages component now returns this binder, so the chat push
		// below acts on the service built here.
		shadowOf((Application) mContext).setComponentNameAndServiceForBindService(new ComponentName(mContext, ServiceMessages.class), binder);

		Robolectric.buildIntentService(GcmIntentService.class, new Intent().putExtra("tipo", "findYou").putExtra("numero", "+447400001402")
				.putExtra("nome", "Ren\\u00e9").putExtra("message", "Where are you?")).handleIntent();
		// The escaped quote in "I\\'m here" must likewise appear as a plain apostrophe in the
		// notification.
		Robolectric.buildIntentService(GcmIntentService.class, new Intent().putExtra("tipo", "imHere").putExtra("numero", "+447400001403")
				.putExtra("nome", "Ann").putExtra("message", "I\\'m here")).handleIntent();
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// One notification per push, kept in arrival order.
		assertEquals(2, shown.size());
		assertEquals("René", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Where are you?", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("I'm here", shown.get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		assertFalse(binder.canChat());
		// A push of type "chat" with no other extras is enough to make the service connect.
		Robolectric.buildIntentService(GcmIntentService.class, new Intent().putExtra("tipo", "chat")).handleIntent();
		StandIns.waitFor(binder::canChat);
		assertTrue(binder.canChat());
	}

	@Test
	public void oneMessageIsNotifiedThenTwoAndTheForegroundClearsThem() throws Exception {
		bobAndMe("447400001501", "447400001502");
		// Announcing online presence lets the server deliver Bob's texts live instead of holding
		// them.
		standIns.connectedService().sendOnlinePresence();
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		send("are you there?");
		// The messages' notification uses id 1.
		StandIns.waitFor(() -> shadowOf(nm).getNotification(1) != null);
		assertEquals("are you there?", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		send("call me");
		// For a second message the same id switches to a style with EXTRA_TEXT_LINES, one line per
		// message, so two lines here.
		StandIns.waitFor(() -> shadowOf(nm).getNotification(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null);
		assertEquals(2, shadowOf(nm).getNotification(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

		// Setting up an activity of the app cancels notification 1, as the assertion shows.
		Robolectric.buildActivity(LegalNotesActivity.class).setup();
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void connectivityLostIsAnnouncedAndItsReturnReconnects() throws Exception {
		StandIns.activateDevice("447400001601");
		ServiceMessages.IMessageService service = standIns.connectedService();
		// Registered before the network change so that the broadcast is captured.
		List<Intent> events = localEvents(LocalNotificator.EVENT_NETWORK_CHANGE);
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The connectivity receiver runs on the main looper, so the looper is idled before
		// counting events.
		shadowOf(Looper.getMainLooper()).idle();
		// A single lost network produces exactly one EVENT_NETWORK_CHANGE.
		assertEquals(1, events.size());

		// back online while a screen of the app is in the foreground: a new login, then the offline sync
		ZenteRaActivity.foreground = true;
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The sync timestamp turning positive is taken as proof that the reconnection and sync
		// took place.
		StandIns.waitFor(() -> ZenteraConfigurationManager.getPreferenceLongValue(mContext, "last-sync-ts-r", -1) > 0);
		assertTrue(ZenteraConfigurationManager.getPreferenceLongValue(mContext, "last-sync-ts-r", -1) > 0);
		assertTrue(service.canChat());
	}

	@Test
	public void aQuietConnectionIsPingedAgainAfterEachSuccessfulPing() throws Exception {
		StandIns.activateDevice("447400001651", "<ping_timeout>40000<", "<ping_timeout>300<");

		standIns.connectedService();
		// Two successes are needed: the first shows a ping ran, the second that another ping
		// followed that success.
		StandIns.waitFor(() -> pings() >= 2);
		assertTrue(pings() >= 2);
	}

	private static long pings() {
		// Counts the exact message "Ping server success" logged under the "ServiceMessages" tag,
		// so every repeat adds one.
		return ShadowLog.getLogsForTag("ServiceMessages").stream().filter(log -> "Ping server success".equals(log.msg)).count();
	}

	@Test
	public void secretMessageWhoseTimeIsUpIsDeletedWhenTheServiceStarts() throws Exception {
		StandIns.activateDevice("447400001701");
		// A fixed JID rather than an activated account, since only local rows take part in this
		// test.
		ZenteraUser bob = new ZenteraUser("0123456789abcdef0123456789ab1701", StandInServers.LOCATION, null, "none", null, 3, "Bob", "447400001702", 0);
		bob.saveInDatabase(mContext);
		long now = System.currentTimeMillis();
		// 60000 ms since reading is past a 30000 ms timer, while 0 ms is not, so only the first
		// message has run out.
		for (long readAt : new long[] { now - 60000, now }) // a 30 s timer, started when each was read
			new ChatMessageText(0, null, null, bob, "secret", readAt, readAt, ChatMessageContract.STATUS_READED, StandInServers.LOCATION, 30000, readAt)
					.saveInDatabase(mContext);
		// The deletion happens as the service starts, so the listener has to exist before the
		// service is created.
		List<Intent> events = localEvents(LocalNotificator.EVENT_MESSAGES_DELETED);

		standIns.onEnd(Robolectric.buildService(ServiceMessages.class).create().get()::onDestroy);
		StandIns.waitFor(() -> !events.isEmpty());
		// The event lists one message, the one that ran out.
		assertEquals(1, events.get(0).getParcelableArrayExtra(LocalNotificator.EXTRA_MESSAGES).length);
		Cursor left = mContext.getContentResolver().query(ChatMessageContract.CONTENT_URI, null, "interlocutor_jid = ?", new String[] { bob.getJidName() }, null);
		assertTrue(left.moveToFirst());
		// The row that remains has ttl_base_ts equal to now, so it is the message that was just
		// read.
		assertEquals(now, left.getLong(left.getColumnIndex("ttl_base_ts")));
		assertEquals(1, left.getCount());
		left.close();
	}

	@Test
	public void theStoreHoldsNoUnconsumedPurchaseSoNothingIsRecharged() throws Exception {
		StandIns.activateDevice("447400001801");
		// The StoreStandInService binder, reached through an IInAppBillingService proxy; the
		// wrapper below forwards every call to it.
		final IInAppBillingService store = IInAppBillingService.Stub.asInterface(Robolectric.setupService(StoreStandInService.class).onBind(null));
		// The service calls the store from other threads, so calls are recorded in a thread-safe
		// list: purchase types queried and tokens consumed.
		final List<String> asked = new CopyOnWriteArrayList<String>();
		// Binding to the store component returns the recording wrapper, not the bare store binder.
		shadowOf((Application) mContext).setComponentNameAndServiceForBindService(new ComponentName(mContext, StoreStandInService.class),
				new IInAppBillingService.Stub() {
					public int isBillingSupported(int apiVersion, String packageName, String type) throws android.os.RemoteException {
						return store.isBillingSupported(apiVersion, packageName, type);
					}

					public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws android.os.RemoteException {
						return store.getSkuDetails(apiVersion, packageName, type, skus);
					}

					public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws android.os.RemoteException {
						return store.getBuyIntent(apiVersion, packageName, sku, type, payload);
					}

					public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws android.os.RemoteException {
						asked.add(type);
						return store.getPurchases(apiVersion, packageName, type, token);
					}

					public int consumePurchase(int apiVersion, String packageName, String token) throws android.os.RemoteException {
						asked.add("consume " + token);
						return store.consumePurchase(apiVersion, packageName, token);
					}
				});

		standIns.onEnd(Robolectric.buildService(ServiceMessages.class).create().get()::onDestroy);
		StandIns.waitFor(() -> !asked.isEmpty());
		// A single query, for "inapp", and no "consume" entries, because the store reports no
		// unconsumed purchase.
		assertEquals("[inapp]", asked.toString());
		assertFalse(StandIns.log().contains("Recharge refused for +447400001801"));
		// The account's credit, read through the web API, is still "0".
		assertEquals("0", WebAPI.getCredito(mContext).body);
	}

	@Test
	public void aSyncLoopIsReportedOnce() throws Exception {
		StandIns.activateDevice("447400001901");
		for (int i = 0; i < 2; i++) // two contact syncs that each get a third diff in a row
			new ContactsManager.SendCompressedSyncListener(mContext, null, 2).onResponse(200, "{}");
		// "loop_mail_sent" ending at 1 shows that two loops produced a single report.
		StandIns.waitFor(() -> ZenteraConfigurationManager.getPreferenceLongValue(mContext, "loop_mail_sent", 0) == 1);
		assertEquals(1, ZenteraConfigurationManager.getPreferenceLongValue(mContext, "loop_mail_sent", 0));
		// With limit -1, split keeps trailing empty pieces, so pieces minus one equals the number
		// of occurrences: "a X b" splits on X into 2 pieces, which gives 1.
		assertEquals(1, StandIns.log().split("Sync loop reported by \\+447400001901 ", -1).length - 1);
	}

	@Test
	public void anIncomingChatStateAndTextFireLocalEvents() throws Exception {
		bobAndMe("447400002001", "447400002002");
		standIns.connectedService().sendOnlinePresence();
		List<Intent> events = localEvents(LocalNotificator.EVENT_CHATSTATE, LocalNotificator.EVENT_MESSAGE_RECEIVED);

		// Has no body; it carries only the composing chat-state extension.
		Message composing = new Message(mMe[0] + "@" + StandInServers.DOMAIN, Message.Type.chat);
		composing.addExtension(new ChatStateExtension(ChatStateExtension.ChatState.composing));
		mBobConnection.sendStanza(composing);
		// The composing stanza went out first on the same connection, so its event is expected
		// before the text's event.
		send("typed");
		StandIns.waitFor(() -> events.size() >= 2);
		assertEquals(LocalNotificator.EVENT_CHATSTATE, events.get(0).getAction());
		assertEquals(LocalNotificator.EVENT_MESSAGE_RECEIVED, events.get(1).getAction());
		// The text event carries its messages as a Parcelable array under EXTRA_MESSAGES; the
		// first element is the received ChatMessageText.
		assertEquals("typed", ((ChatMessageText) events.get(1).getParcelableArrayExtra(LocalNotificator.EXTRA_MESSAGES)[0]).getText());
	}
}
