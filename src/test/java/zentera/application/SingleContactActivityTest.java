/*
 * Robolectric tests of the contact card SingleContactActivity and the screens around it: a status
 * refresh, contact discovery from the phone book, an SMS invite, SIP addresses, per-contact
 * blocking and notification settings, the two contact pickers, the media row and the numpad. A
 * card is built from a Contact passed under "extra-contact". row() finds one of the card's rows by
 * scanning the info list's adapter. Dialogs are read after idling the main looper. Results are
 * checked through content provider rows, started intents, or the server's reply to a second XMPP
 * client.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import zentera.application.chat.messages.ChatMessageImage;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class SingleContactActivityTest {

	/**
	 * A fixed JID, used where no server account is needed.
	 */
	private static final String BOB = "0123456789abcdef0123456789abcd0b";

	@Rule
	public final StandIns standIns = new StandIns();

	private static SingleContactActivity card(Contact contact) {
		// Builds a fully set-up card activity for the given contact.
		return Robolectric.buildActivity(SingleContactActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SingleContactActivity.class).putExtra("extra-contact", contact)).setup().get();
	}

	/** The card's row whose view holds {@code id}, or whose text is {@code text}. */
	private static View row(SingleContactActivity card, int id, String text) {
		ListView list = (ListView) card.findViewById(R.id.info_list_view);
		// Each row is built afresh from the adapter with no view to recycle. A row matches when it
		// contains a view with the given id and, if text is not null, when its info_value text
		// equals text. Returns null when no row matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView value = (TextView) v.findViewById(R.id.info_value);
			if (v.findViewById(id) != null && (text == null || value != null && text.equals(value.getText().toString())))
				return v;
		}
		return null;
	}

	private static AlertDialog latestDialog() {
		// A dialog raised by a click is posted, so the looper is idled before the latest dialog is
		// taken.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a button of the dialog on top. */
	private static void answer(int button) {
		latestDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> properties(String jid) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContextPropriertiesContract.CONTENT_URI, null, "jid = ?",
				new String[] { jid }, null);
		List<String> keys = new ArrayList<String>();
		// Collects the "key" of every context-property row for the JID, in the order the provider
		// returns them; a caller compares the exact list.
		while (c.moveToNext())
			keys.add(c.getString(c.getColumnIndex("key")));
		c.close();
		return keys;
	}

	private static boolean isUser(String jid) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ZenteraUserContract.CONTENT_URI, null, "jid = ?",
				new String[] { jid }, null);
		// True when at least one user row has this JID.
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	@Test
	public void openCardShowsTheNewStatusAfterAPubsubUpdateOfItsUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("alias", "Bob");
		long contactId = ContentUris.parseId(cr.insert(ContactContract.CONTENT_URI, v));
		// The same ContentValues is reused, so the info row also carries alias "Bob" along with
		// value, type, contactId and jabberid.
		v.put("value", "447400000002");
		v.put("type", Phone.CONTENT_ITEM_TYPE);
		v.put("contactId", contactId);
		v.put("jabberid", BOB);
		cr.insert(InfoContract.CONTENT_URI, v);
		ZenteraUser bob = new ZenteraUser(BOB, "messenger.example", "at work", "none", null, 3, "Bob", "447400000002", 0);
		bob.saveInDatabase(app);
		// The Contact is read back from the joined view, filtered by the new contact id.
		Contact contact = Contact.createContactsWithInfosArray(cr.query(ContactWithInfosActiveContract.CONTENT_URI, null,
				"Contact_ID = ?", new String[] { String.valueOf(contactId) }, null))[0];

		SingleContactActivity card = Robolectric.buildActivity(SingleContactActivity.class,
				new Intent(app, SingleContactActivity.class).putExtra("extra-contact", contact)).setup().get();
		TextView status = (TextView) card.findViewById(R.id.contact_status);
		assertEquals("at work", status.getText().toString());

		bob.setStatus("on holiday");
		bob.saveInDatabase(app);
		// The changed status is saved first; then the update for this user is broadcast.
		new LocalNotificator(app).sendNotificationForUser(new ZenteraUser[] { bob }, false);
		// Polls for up to 150 rounds of 20 ms, about 3 s, idling the main looper each time so that
		// the card can apply the update.
		for (int i = 0; i < 150 && !"on holiday".equals(status.getText().toString()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("on holiday", status.getText().toString());
	}

	@Test
	public void aContactWhoJoinsLaterIsFoundAndAPhoneBookChangeSyncsAgain() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// This account exists on the server but is not in the phone book yet.
		String[] known = StandIns.activate("447400002103", new String[2]);
		StandIns.activateDevice("447400002101");
		// The phone book holds only a number that has no account yet.
		StandIns.phoneBook("+447400002102");
		// A one-element array, so that the anonymous receiver can increment it.
		final int[] syncs = new int[1];
		LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				syncs[0]++;
			}
		}, new IntentFilter(LocalNotificator.EVENT_CONTACTS_CHANGED));
		standIns.connectedService().sendOnlinePresence();
		// Waits for the first contact sync before the number joins.
		StandIns.waitFor(() -> syncs[0] > 0);

		String[] joined = StandIns.activate("447400002102", new String[2]);
		// The number joining later must appear as a local user with no change to the phone book,
		// while the known account stays absent because its number is not listed.
		StandIns.waitFor(() -> isUser(joined[0]));
		assertTrue(isUser(joined[0]));
		assertFalse(isUser(known[0]));

		StandIns.PhoneBook.NUMBERS.add("+447400002103");
		// Adding the number and notifying the contacts URI starts another sync, which finds the
		// known account.
		c.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		StandIns.waitFor(() -> isUser(known[0]));
		assertTrue(isUser(known[0]));
	}

	@Test
	public void inviteOnACardOfANonUserOpensAnSmsToItsNumber() throws Exception {
		// A contact with no JID shows the invite row.
		SingleContactActivity card = card(StandIns.contact("Carol", "447400002301", null));
		View invite = card.findViewById(R.id.invite_wrapper);
		assertEquals(View.VISIBLE, invite.getVisibility());
		invite.performClick();

		Intent sms = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// An SMS view intent, with the number under "address" and the invite_message text as the
		// body.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("447400002301", sms.getStringExtra("address"));
		assertEquals(card.getString(R.string.invite_message), sms.getStringExtra("sms_body"));
	}

	@Test
	public void sipAddressIsAddedAndDeletedAndAnInvalidOneRefused() throws Exception {
		Contact carol = StandIns.contact("Carol", "447400002401", null);
		SingleContactActivity card = card(carol);
		card.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_new_info));
		((EditText) shadowOf(latestDialog()).getView()).setText("carol at home");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(card.getString(R.string.sip_invalid), shadowOf(latestDialog()).getMessage().toString());
		assertNull(row(card, R.id.info_value, "carol at home"));

		card.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_new_info));
		((EditText) shadowOf(latestDialog()).getView()).setText("carol@sip.example.org");
		answer(DialogInterface.BUTTON_POSITIVE);
		View sip = row(card, R.id.info_value, "carol@sip.example.org");
		assertNotNull(sip);
		Cursor stored = card.getContentResolver().query(InfoContract.CONTENT_URI, null, "value = ? AND type = ?",
				new String[] { "carol@sip.example.org", "vnd.android.cursor.item/sip_v2" }, null);
		assertEquals(1, stored.getCount());
		stored.close();

		sip.performLongClick();
		// Long-pressing the row opens a menu whose first item deletes it.
		shadowOf(latestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(row(card, R.id.info_value, "carol@sip.example.org"));
		// Afterwards no row with this value has bit 1 of status set; a row may remain with that
		// bit cleared.
		stored = card.getContentResolver().query(InfoContract.CONTENT_URI, null, "value = ? AND (status & 1) <> 0",
				new String[] { "carol@sip.example.org" }, null);
		assertEquals(0, stored.getCount());
		stored.close();
	}

	@Test
	public void blockingChatsAndCallsOfOneContactReachesTheServer() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String[] bob = StandIns.activate("447400002502", new String[2]);
		String[] me = StandIns.activateDevice("447400002501");
		List<Message> bobGot = new ArrayList<Message>();
		XMPPTCPConnection bobConnection = standIns.otherUser(bob, bobGot);
		SingleContactActivity card = card(StandIns.contact("Bob", "447400002502", bob[0]));
		// The row that holds the per-contact settings switches.
		View settings = row(card, R.id.block_chat_switch, null);

		((Switch) settings.findViewById(R.id.block_chat_switch)).setChecked(true);
		// Blocking is applied asynchronously; each wait re-reads the contact from the provider
		// until it reports the ACL as disabled.
		StandIns.waitFor(() -> !Contact.createContactsWithInfosArray(c.getContentResolver().query(ContactWithInfosActiveContract.CONTENT_URI,
				null, "Info_JABBERID = ?", new String[] { bob[0] }, null))[0].isChatAclEnabled(c));
		((Switch) settings.findViewById(R.id.block_call_switch)).setChecked(true);
		StandIns.waitFor(() -> !Contact.createContactsWithInfosArray(c.getContentResolver().query(ContactWithInfosActiveContract.CONTENT_URI,
				null, "Info_JABBERID = ?", new String[] { bob[0] }, null))[0].isCallAclEnabled(c));
		Contact stored = Contact.createContactsWithInfosArray(c.getContentResolver().query(ContactWithInfosActiveContract.CONTENT_URI,
				null, "Info_JABBERID = ?", new String[] { bob[0] }, null))[0];
		assertFalse(stored.isChatAclEnabled(c));
		assertFalse(stored.isCallAclEnabled(c));

		Message hello = new Message(me[0] + "@" + StandInServers.DOMAIN, "hello");
		hello.setType(Message.Type.chat);
		// A time-based stanza id keeps this stanza apart from others the client sends.
		hello.setStanzaId("b" + System.currentTimeMillis());
		bobConnection.sendStanza(hello);
		StandIns.waitFor(() -> bobGot.toString().contains("delivery-failed"));
		// Bob's inbox is printed with a failure, to show what came back instead.
		assertTrue(bobGot.toString(), bobGot.toString().contains("delivery-failed"));
	}

	@Test
	public void muteHiddenTextAndReceiptsOffAreKeptForTheContact() throws Exception {
		SingleContactActivity card = card(StandIns.contact("Bob", "447400002602", BOB));
		View settings = row(card, R.id.mute_chat_switch, null);

		((Switch) settings.findViewById(R.id.mute_chat_switch)).setChecked(true);
		answer(DialogInterface.BUTTON_NEGATIVE); // no notifications shown
		((Switch) settings.findViewById(R.id.show_notification_switch)).setChecked(true);
		((Switch) settings.findViewById(R.id.send_display_switch)).setChecked(false);
		// Answers the confirmation raised by turning receipts off.
		answer(DialogInterface.BUTTON_POSITIVE);
		// Each switch leaves its own key; answering no to mute also stores
		// "key_hide_notification".
		assertTrue(properties(BOB).containsAll(Arrays.asList("mute", "key_hide_notification", "hide_notification_text", "key_hide_display")));

		((Switch) settings.findViewById(R.id.mute_chat_switch)).setChecked(false);
		((Switch) settings.findViewById(R.id.send_display_switch)).setChecked(true);
		// Turning mute and receipts back on removes their keys, and the mute "no" key with them,
		// leaving only the hide-text key.
		assertEquals(Arrays.asList("hide_notification_text"), properties(BOB));
	}

	@Test
	public void pickerLeavesOutTheExcludedAndReturnsTheTickedUser() throws Exception {
		StandIns.contact("Ann", "447400002801", "0123456789abcdef0123456789abc8a1");
		StandIns.contact("Bob", "447400002802", BOB);
		// Ann is excluded by JID. Permission 2 is passed in and is expected back in the result.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), PickContactsActivity.class)
				.putStringArrayListExtra("extra-exclude-jids", new ArrayList<String>(Arrays.asList("0123456789abcdef0123456789abc8a1")))
				.putExtra("extra-permission", (short) 2);
		PickContactsActivity picker = Robolectric.buildActivity(PickContactsActivity.class, start).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contacts_list);
		// Contacts load asynchronously, so the test waits for the first row.
		StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		View bobRow = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) bobRow.findViewById(R.id.contact_alias)).getText().toString());

		bobRow.performClick();
		// Tapping the row ticks Bob; confirming returns RESULT_OK with one selected user and the
		// same permission.
		picker.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(1, result.getParcelableArrayExtra("extra-selected-users").length);
		assertEquals(BOB, ((ZenteraUser) result.getParcelableArrayExtra("extra-selected-users")[0]).getJidName());
		assertEquals(2, result.getShortExtra("extra-permission", (short) 0));
	}

	@Test
	public void pickingAContactOpensAChatWithIt() throws Exception {
		StandIns.contact("Bob", "447400002902", BOB);
		SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
		ListView list = (ListView) select.findViewById(R.id.contacts_list);
		View bobRow = null;
		for (int i = 0; bobRow == null && i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView alias = (TextView) v.findViewById(R.id.contact_alias);
			// Rows without an alias view are skipped.
			if (alias != null && "Bob".equals(alias.getText().toString()))
				bobRow = v;
		}
		assertNotNull(bobRow);
		bobRow.performClick();

		Intent chat = shadowOf(select).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(BOB, ((ZenteraUser) chat.getParcelableExtra("extra-chattable")).getJidName());
		// The picker finishes itself after starting the chat.
		assertTrue(select.isFinishing());
	}

	@Test
	public void mediaRowOpensTheContactsSharedMedia() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Contact bob = StandIns.contact("Bob", "447400003002", BOB);
		ZenteraUser user = bob.getFirZenteraUser();
		long now = System.currentTimeMillis();
		// A photo message with no caption, so the card's media count becomes 1.
		new ChatMessageImage(0, null, null, user, null, now, now, 1, StandInServers.LOCATION, "md5", Uri.parse("file:///photo.jpg"), 10,
				(short) 1, 40, 30, null, 0, null).saveInDatabase(app);
		SingleContactActivity card = card(bob);
		View media = row(card, R.id.info_value, card.getString(R.string.media));
		assertNotNull(media);
		// The media row shows its count in the view with id ringht_label.
		assertEquals("1", ((TextView) media.findViewById(R.id.ringht_label)).getText().toString());

		media.performClick();
		Intent opened = shadowOf(card).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), opened.getComponent().getClassName());
		ArrayList<ZenteraUser> users = opened.getParcelableArrayListExtra("extra-chattable-array-list");
		assertEquals(BOB, users.get(0).getJidName());
		MediaActivity gallery = Robolectric.buildActivity(MediaActivity.class, opened).setup().get();
		// A message from now lands in the last-week grid, which fills asynchronously.
		ListAdapter cells = ((android.widget.GridView) gallery.findViewById(R.id.last_week_grid_view)).getAdapter();
		StandIns.waitFor(() -> cells.getCount() > 0);
		assertEquals(1, cells.getCount());
	}

	@Test
	public void numpadAddsANumberToThePhoneBookAndRefusesAShortOne() throws Exception {
		NumpadActivity numpad = Robolectric.buildActivity(NumpadActivity.class).setup().get();
		EditText number = (EditText) numpad.findViewById(R.id.composed_number);
		number.setText("12");
		numpad.findViewById(R.id.numpad_add_contact).performClick();
		// "12" is refused with an error dialog, and no activity starts.
		assertEquals(numpad.getString(R.string.error_incorret_phone_number), shadowOf(latestDialog()).getMessage().toString());
		assertNull(shadowOf(numpad).getNextStartedActivity());

		number.setText("+447400003101");
		numpad.findViewById(R.id.numpad_add_contact).performClick();
		// A full number opens the system's insert-contact screen with the number as the phone
		// extra.
		Intent insert = shadowOf(numpad).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
		assertEquals("+447400003101", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}
}
