/*
 * Robolectric tests of the app's settings: SettingsActivity switches for blocking chats, automatic
 * archive, mute, hiding notification text and read receipts, a contact's stored hide-text
 * property, and the links on AppInfoActivity. Most tests call configured(), which sets up the
 * device from an inline XML config. They write users and inbound messages straight into the
 * content provider, flip a switch, then inspect preferences, provider rows, the conversations list
 * or the notification the app posts. The blocking test instead activates accounts through StandIns
 * and checks the server's reply to another client. Dialogs raised by a switch are answered through
 * answer.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import zentera.application.chat.messages.ChatMessageImage;
import zentera.application.chat.messages.ChatMessageText;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContextProperty;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.notifications.ZenteraNotificationManager;
import zentera.application.ui.MainActivity.ConversationsAdapter;
import zentera.standin.StandInServers;

/** The settings: blocking everyone, archive, mute, hidden text, read receipts, and the app's info. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String ME = "0123456789abcdef0123456789abcdea";
	private static final String BOB = "0123456789abcdef0123456789ab0b01";
	/**
	 * Saved like any other user, yet the read-receipts test expects no hide-display row for this
	 * JID.
	 */
	private static final String STAFF = "ffffffffffffffffffffffffffffffff";

	@Rule
	public final StandIns standIns = new StandIns();

	/**
	 * The device is set up from an XML config that gives the user number, ME as jabberID and
	 * "messenger.example" as server.
	 */
	private static Context configured() throws Exception {
		return StandIns.configuredDevice("<?xml version='1.0' encoding='UTF-8'?><config><auth><user>447400000001</user><jabberID>" + ME
				+ "</jabberID><srv>messenger.example</srv></auth></config>");
	}

	private static ZenteraUser saveUser(Context c, String jid, String name) throws Exception {
		// The phone number is a fixed prefix plus the JID from index 30 on. For the 32-character
		// BOB that is its last two characters "01", giving "447400000101"; a JID shorter than 30
		// characters would throw.
		ZenteraUser user = new ZenteraUser(jid, "messenger.example", null, "none", null, 3, name, "4474000001" + jid.substring(30), 0);
		user.saveInDatabase(c);
		return user;
	}

	private static void inbound(Context c, ZenteraUser from, String text, long at) throws Exception {
		// Status 0 without the outbound bit makes the row an inbound message with no timer.
		new ChatMessageText(0, null, null, from, text, at, at, 0, "messenger.example", 0, null).saveInDatabase(c);
	}

	private static SettingsActivity settings() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static void answer(int button) {
		// The looper is idled before the click so that a dialog posted by the switch listener
		// exists. It is idled again after the click so that work posted by the button handler
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Notification messagesNotification(Context c) {
		List<Notification> all = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Returns null when nothing is posted, which the mute test asserts after answering no.
		return all.isEmpty() ? null : all.get(0);
	}

	/** The text of the messages' notification that the app shows now. */
	private static String shownText(Context c) {
		// Makes the app post its notification now, without the service.
		ZenteraNotificationManager.showNotifications(c);
		Notification shown = messagesNotification(c);
		// Asserting here makes a missing notification fail clearly instead of as a null
		// dereference.
		assertNotNull(shown);
		// String.valueOf turns a missing text into "null", so the contains checks still run.
		return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static int acl(Context c, String jid) {
		Cursor row = c.getContentResolver().query(ZenteraUserContract.CONTENT_URI, new String[] { "acl" }, "jid = ?", new String[] { jid }, null);
		// Returns -1 when the JID has no user row.
		int acl = row.moveToFirst() ? row.getInt(0) : -1;
		row.close();
		return acl;
	}

	@Test
	public void blockingAllChatsReachesTheServerWhichRefusesTheOtherUsersMessages() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		final String[] bob = StandIns.activate("447400000912", new String[2]);
		String[] me = StandIns.activateDevice("447400000911");
		saveUser(c, BOB, "Bob");
		final List<Message> bobGot = new ArrayList<Message>();
		XMPPTCPConnection bobConnection = standIns.otherUser(bob, bobGot);

		((Switch) settings().findViewById(R.id.block_chat_switch)).setChecked(true);
		// The switch is handled asynchronously; the "default-enabled-chat" preference turning
		// false marks the point where it has been handled.
		StandIns.waitFor(() -> !ZenteraConfigurationManager.getPreferenceBooleanValue(c, "default-enabled-chat", true));
		assertFalse(ZenteraConfigurationManager.getPreferenceBooleanValue(c, "default-enabled-chat", true));
		// The saved user Bob gets acl 1 in the provider.
		assertEquals(1, acl(c, BOB));

		Message hello = new Message(me[0] + "@" + StandInServers.DOMAIN, "hello");
		hello.setType(Message.Type.chat);
		bobConnection.sendStanza(hello);
		// The server answers Bob's client with a message whose XML contains a delivery-failed
		// element.
		StandIns.waitFor(() -> refused(bobGot));
		assertTrue(refused(bobGot));
	}

	private static boolean refused(List<Message> got) {
		// The list is read while holding its own lock, and each received message's XML is
		// searched.
		synchronized (got) {
			for (Message m : got)
				if (m.toXML().toString().contains("<delivery-failed"))
					return true;
		}
		return false;
	}

	@Test
	public void automaticArchiveLeavesOutConversationsIdlePastTheThreshold() throws Exception {
		Context c = configured();
		long now = System.currentTimeMillis();
		// Ten minutes idle against a message from now; with archive on, only the fresh one stays
		// listed, so the threshold is shorter than ten minutes.
		inbound(c, saveUser(c, BOB, "Bob"), "old news", now - 10 * 60 * 1000);
		inbound(c, saveUser(c, "0123456789abcdef0123456789ab0b02", "Carol"), "fresh news", now);

		((Switch) settings().findViewById(R.id.archive_conversation_switch)).setChecked(true);
		MainTabsActivity tabs = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Locates the conversations list by the class of its adapter.
		ListView conversations = MainTabsActivityTest.findList(tabs.getWindow().getDecorView(), ConversationsAdapter.class);
		assertEquals(1, conversations.getAdapter().getCount());
		View row = conversations.getAdapter().getView(0, null, conversations);
		assertEquals("fresh news", ((TextView) row.findViewById(R.id.conversation_text)).getText().toString());
	}

	@Test
	public void muteKeepsTheNotificationSilentAndAnsweringNoHidesIt() throws Exception {
		Context c = configured();
		ZenteraUser bob = saveUser(c, BOB, "Bob");
		Switch mute = (Switch) settings().findViewById(R.id.mute_chat_switch);
		mute.setChecked(true);
		// Answering yes keeps the notification but posts it with no sound.
		answer(DialogInterface.BUTTON_POSITIVE);
		inbound(c, bob, "first", System.currentTimeMillis());
		ZenteraNotificationManager.showNotifications(c);
		Notification shown = messagesNotification(c);
		assertNotNull(shown);
		assertNull(shown.sound);

		mute.setChecked(false);
		// Toggling off and back on raises the mute dialog again.
		mute.setChecked(true);
		answer(DialogInterface.BUTTON_NEGATIVE);
		inbound(c, bob, "second", System.currentTimeMillis());
		ZenteraNotificationManager.showNotifications(c);
		// After answering no, the app posts nothing at all.
		assertNull(messagesNotification(c));
	}

	@Test
	public void hiddenTextKeepsTheMessageOutOfTheNotification() throws Exception {
		Context c = configured();
		((Switch) settings().findViewById(R.id.show_notification_switch)).setChecked(true);
		inbound(c, saveUser(c, BOB, "Bob"), "the secret plan", System.currentTimeMillis());
		assertFalse(shownText(c).contains("the secret plan"));
	}

	@Test
	public void textHiddenForAContactKeepsAPhotosCaptionOutOfTheNotification() throws Exception {
		Context c = configured();
		long now = System.currentTimeMillis();
		// as the contact card stores its "hide the text" switch
		new ContextProperty(BOB, ContextPropriertiesContract.KEY_HIDE_NOTIFICATION_TEXT, "1", now).saveInDatabase(c);
		// A photo message whose caption is the text that must stay hidden.
		new ChatMessageImage(0, null, null, saveUser(c, BOB, "Bob"), "the secret place", now, now, 0, "messenger.example", "md5",
				Uri.parse("file:///photo.jpg"), 10, (short) 1, 40, 30, new byte[] { 1 }, 0, null).saveInDatabase(c);
		assertFalse(shownText(c).contains("the secret place"));
	}

	@Test
	public void readReceiptsOffMarksEveryContactButStaffAndOnClearsThem() throws Exception {
		Context c = configured();
		saveUser(c, BOB, "Bob");
		saveUser(c, STAFF, "Staff");
		Switch receipts = (Switch) settings().findViewById(R.id.send_display_switch);
		receipts.setChecked(false);
		// Turning receipts off asks for confirmation, and answering yes applies the change.
		answer(DialogInterface.BUTTON_POSITIVE);
		StandIns.waitFor(() -> hidden(c, BOB));
		assertTrue(hidden(c, BOB));
		// STAFF gets no hide-display row, unlike Bob.
		assertFalse(hidden(c, STAFF));
		assertFalse(ZenteraConfigurationManager.getPreferenceBooleanValue(c, "default-displayed-enabled", true));

		// Turning receipts back on raises no dialog here; the rows are removed asynchronously.
		receipts.setChecked(true);
		StandIns.waitFor(() -> !hidden(c, BOB));
		assertFalse(hidden(c, BOB));
	}

	private static boolean hidden(Context c, String jid) {
		Cursor row = c.getContentResolver().query(ContextPropriertiesContract.CONTENT_URI, null, "jid = ? AND key = ?",
				new String[] { jid, "key_hide_display" }, null);
		// Any row with key "key_hide_display" for the JID counts.
		boolean hidden = row.getCount() > 0;
		row.close();
		return hidden;
	}

	@Test
	public void appInfoShowsTheAccountAndOpensSupportLegalNotesAndFaq() throws Exception {
		configured();
		AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
		// The JID and location come from the config written by configured().
		assertEquals(ME, ((TextView) info.findViewById(R.id.app_info_jid)).getText().toString());
		assertEquals("messenger.example", ((TextView) info.findViewById(R.id.app_info_location)).getText().toString());

		info.findViewById(R.id.app_info_support).performClick();
		// The started intent wraps the mail intent under EXTRA_INTENT.
		Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The first recipient is the address held in the support_address string resource.
		assertEquals(info.getString(R.string.support_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		info.findViewById(R.id.app_info_legal_notes).performClick();
		assertEquals(LegalNotesActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		info.findViewById(R.id.app_info_faq).performClick();
		// The FAQ dialog is posted, so the looper is idled before checking it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
