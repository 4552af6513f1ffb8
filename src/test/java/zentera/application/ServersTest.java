/*
 * Robolectric tests run registration, contact import, one-to-one chat and group creation against
 * the servers the StandIns rule starts. Other users are activated on the server with
 * StandIns.activate. When a test needs to see the other side, otherUser connects that user over a
 * Smack XMPPTCPConnection and collects what they receive into a list. Tests poll with
 * StandIns.waitFor for the results that arrive asynchronously. They then check preferences, the
 * contacts content provider or the stored message status bits.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Rule;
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
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.standin.StandInServers;

/** What needs the servers, against the stand-ins of stubs/server (a hosts file maps their names to 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Test
	public void registrationAndActivationWithTheLoggedPinLandOnMainTabs() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Every permission the manifest requests is granted, so the flow is not stopped by
		// permission prompts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		final RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((EditText) registration.findViewById(R.id.provisioning_phone_number_edit_text)).setText("+447400000101");
		registration.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		// Idling shows the confirmation dialog, whose positive button sends the number.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found.
		StandIns.waitFor(() -> (next[0] = shadowOf(registration).getNextStartedActivity()) != null);
		assertEquals(ActivationActivity.class.getName(), next[0].getComponent().getClassName());

		final ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class, next[0]).setup().get();
		((EditText) activation.findViewById(R.id.provisioning_insert_pin_edit_text)).setText(StandIns.loggedPin("447400000101"));
		activation.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		// Cleared, so the intent checked below can only come from the activation screen.
		next[0] = null;
		StandIns.waitFor(() -> (next[0] = shadowOf(activation).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		assertEquals(MainTabsActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("447400000101", ZenteraConfigurationManager.getPhoneNumber(c));
		// The jabber id must be 32 lowercase hexadecimal characters.
		assertTrue(ZenteraConfigurationManager.getJabberId(c).matches("[0-9a-f]{32}"));
		assertEquals(StandInServers.DOMAIN, ZenteraConfigurationManager.getOpenfireDomain(c));
	}

	@Test
	public void firstContactImportFindsTheOneRegisteredUser() throws Exception {
		final Context c = RuntimeEnvironment.getApplication();
		// Element 0 of the returned array is compared with the jid column below, so it holds the
		// user's jid.
		String[] friend = StandIns.activate("447400000201", new String[2]);
		StandIns.activateDevice("447400000202");
		// Only the first of the two phone book numbers was activated, so the diff must list
		// exactly one user.
		StandIns.phoneBook("+447400000201", "+447400000203");
		String answer = StandIns.firstContactImport();
		assertTrue(answer, answer.startsWith("200 "));
		// The answer is "200 " followed by JSON; substring(4) drops the status and the space.
		JSONObject diff = new JSONObject(answer.substring(4));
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
		final String[] bob = StandIns.activate("447400000301", new String[2]);
		String[] me = StandIns.activateDevice("447400000302");
		XMPPTCPConnection bobConnection = standIns.otherUser(bob, bobGot);
		// The other user is saved as a contact, so the chat screen has someone to open.
		ZenteraUser bobUser = new ZenteraUser(bob[0], StandInServers.LOCATION, null, "none", null, 3, "Bob", "447400000301", 0);
		bobUser.saveInDatabase(c);
		ServiceMessages.IMessageService service = standIns.connectedService();

		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, new Intent(c, ChatActivity.class)
				.putExtra(ActivitiesContract.EXTRA_CHATTABLE, bobUser)).setup().get();
		((TextView) activity.findViewById(R.id.emoji_result_view)).setText("hello Bob");
		activity.findViewById(R.id.chat_send_button).performClick();
		// The wait needs both delivery to the other side and the STATUS_ACKED bit on the locally
		// stored message.
		StandIns.waitFor(() -> !bobGot.isEmpty() && (StandIns.status(bob[0], "hello Bob") & ChatMessageContract.STATUS_ACKED) != 0);
		assertEquals("hello Bob", bobGot.get(0).getBody());
		assertTrue((StandIns.status(bob[0], "hello Bob") & ChatMessageContract.STATUS_ACKED) != 0);

		// Addressed to the local user's jid at the server's domain, as sent from the other user's
		// connection.
		Message answer = new Message(me[0] + "@" + StandInServers.DOMAIN, "hi there");
		answer.setType(Message.Type.chat);
		answer.setStanzaId(String.valueOf(System.currentTimeMillis()));
		answer.setSubject("447400000301:" + System.currentTimeMillis());
		service.sendOnlinePresence();
		bobConnection.sendStanza(answer);
		// status returns -1 until a message with that text is stored.
		StandIns.waitFor(() -> StandIns.status(bob[0], "hi there") != -1);
		// A clear STATUS_OUTBOUND bit means the answer was stored as incoming.
		assertEquals(0, StandIns.status(bob[0], "hi there") & ChatMessageContract.STATUS_OUTBOUND);
	}

	@Test
	public void groupIsCreatedWithAMember() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		List<Message> annGot = new ArrayList<Message>();
		String[] ann = StandIns.activate("447400000401", new String[2]);
		StandIns.activateDevice("447400000402");
		standIns.otherUser(ann, annGot);
		ServiceMessages.IMessageService service = standIns.connectedService();

		ZenteraUser member = new ZenteraUser(ann[0], StandInServers.LOCATION, null, "none", null, 3, "Ann", "447400000401", 0);
		String group = GroupChatService.CreateChatGroup(c, service, "Trip", new ZenteraUser[] { member }, System.currentTimeMillis());
		assertNotNull(group);
		// The returned group address must end with "@" plus the conference service's name.
		assertTrue(group, group.endsWith("@" + StandInServers.CONFERENCE));
		StandIns.waitFor(() -> !annGot.isEmpty());
		Stanza notification = annGot.get(0);
		// The member's first stanza must come from the group's address and carry a "notification"
		// extension in GroupPacketExension's namespace.
		assertEquals(group, notification.getFrom());
		assertNotNull(notification.getExtension("notification", new GroupPacketExension().getNamespace()));
	}
}
