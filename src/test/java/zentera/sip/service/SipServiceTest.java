/*
 * Runs SipService end to end under Robolectric: each test activates this device through StandIns,
 * opens the app's own screens, and checks the calls reported through the ISipService binder
 * together with what reaches the call log, preferences, dialogs and notifications. setUp registers
 * the service's binder so that screens binding to SipService reach this same instance. Helpers
 * insert phone book rows and app users through the app's content providers, register another
 * user's account on pjsua directly, and redeem vouchers found in the StandIns log. Results often
 * show only after the main looper is idled or after StandIns.waitFor.
 */
package zentera.sip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import zentera.application.NumpadActivity;
import zentera.application.R;
import zentera.application.RecentCallDetailsActivity;
import zentera.application.RegisterSipActivity;
import zentera.application.SelectToneActivity;
import zentera.application.SingleContactActivity;
import zentera.application.StandIns;
import zentera.application.ZenteRaActivity;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.mood.MyProfile;
import zentera.application.network.WebAPI;
import zentera.application.notifications.GcmIntentService;
import zentera.application.sip.SipManager;
import zentera.application.sips.calls.contract.CallContract;
import zentera.application.sips.calls.contract.CallRecentsContract;
import zentera.application.ui.MainActivity.Calls.SmartCall;
import zentera.application.utilis.Utils;
import zentera.sip.api.ISipService;
import zentera.sip.api.SipCallSession;
import zentera.sip.api.SipConfigManager;
import zentera.sip.ui.incall.InCallActivity;
import zentera.standin.StandInServers;

/** The calls, on the pjsua stand-in; the configuration, credit and aliases come from the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

	/**
	 * A fixed 32-character hex jid for a contact that never needs an account of its own; tests
	 * where the other user must answer or call use the jid returned by StandIns.activate instead.
	 */
	private static final String BOB = "0123456789abcdef0123456789abcdeb";

	/**
	 * Public, as JUnit requires of a field marked with Rule.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	private Application app;
	private SipService service;
	private ISipService sip;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the app is already in the front: the check on return from the background is MainTabsActivityTest's
		ZenteRaActivity.wasInBackground = false;
		// Grants SIP, audio recording and network state permissions up front for the service and
		// the call screen.
		shadowOf(app).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_NETWORK_STATE);
		// setupService runs onCreate, so the service is live before it is bound.
		service = Robolectric.setupService(SipService.class);
		// Maps a bindService on a SipService intent to this instance's binder, so screens that
		// bind get the same service instead of a new one.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SipService.class),
				new ComponentName(app, SipService.class), service.onBind(null));
		// asInterface on a binder from the same process returns the stub itself, so calls through
		// sip reach the service without parceling.
		sip = ISipService.Stub.asInterface(service.onBind(null));
	}

	/** The one call going on, once the stack has it. */
	private SipCallSession awaitCall() throws Exception {
		// Polls until the stack reports a call, then idles the main looper so the service's posted
		// updates reach the screens; the count check fails the test if more than one call is up.
		StandIns.waitFor(() -> sip.getCalls().length > 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, sip.getCalls().length);
		return sip.getCalls()[0];
	}

	private InCallActivity openedCallScreen() {
		Intent intent;
		// getNextStartedActivity consumes one started intent per call, so this skips the others
		// until the InCallActivity one; if none was started the loop reaches a null intent and the
		// test fails.
		do {
			intent = shadowOf(app).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(InCallActivity.class.getName()));
		// The screen is built from the exact intent the service started, so it gets the same
		// extras the service put in.
		InCallActivity screen = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** The last state of a call that the service told the screens. */
	private SipCallSession lastToldCall() {
		List<Intent> told = shadowOf(app).getBroadcastIntents();
		// Walks the recorded broadcasts newest first, so the first ACTION_SIP_CALL_CHANGED found
		// is the latest state, even for a call already gone from getCalls.
		for (int i = told.size() - 1; i >= 0; i--)
			if (SipService.ACTION_SIP_CALL_CHANGED.equals(told.get(i).getAction()))
				return told.get(i).getParcelableExtra(SipService.EXTRA_CALL_INFO);
		return null;
	}

	/** Credit for this device's user from a voucher the web stand-in issued, through the app's voucher call. */
	private void creditFromVoucher() throws Exception {
		// Tries each issued voucher code in the log in order; a code whose redemption does not
		// return 200 is skipped, the first that does ends the search, and fail is reached only
		// when none does.
		Matcher m = Pattern.compile("Voucher issued: (\\S+)").matcher(StandIns.log());
		while (m.find())
			if (WebAPI.Voucher(app, m.group(1)) == 200)
				return;
		fail("no voucher left");
	}

	/** A contact of the phone book whose number belongs to the app user {@code jid}, with a SIP address if given. */
	private Contact contact(String jid, String phone, String sipAddress) {
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("alias", "Bob");
		// The new contact's id links the info rows inserted next.
		long contactId = ContentUris.parseId(cr.insert(ContactContract.CONTENT_URI, v));
		// The same ContentValues is reused, so alias stays in it while the phone row adds value,
		// type, contactId and jabberid.
		v.put("value", phone);
		v.put("type", Phone.CONTENT_ITEM_TYPE);
		v.put("contactId", contactId);
		v.put("jabberid", jid);
		cr.insert(InfoContract.CONTENT_URI, v);
		// A SIP address becomes a second info row of the same contact, with jabberid removed so
		// that only the phone row carries the app user's jid.
		if (sipAddress != null) {
			v.put("value", sipAddress);
			v.put("type", "vnd.android.cursor.item/sip_v2");
			v.remove("jabberid");
			cr.insert(InfoContract.CONTENT_URI, v);
		}
		appUser(jid, phone);
		// Reads the contact back through the active-contacts view so the Contact has its info rows
		// as the app loads them; [0] is the single contact with that id.
		return Contact.createContactsWithInfosArray(cr.query(ContactWithInfosActiveContract.CONTENT_URI, null,
				"Contact_ID = ?", new String[] { String.valueOf(contactId) }, null))[0];
	}

	/** The app user {@code jid}, at the location the contact sync gives. */
	private ZenteraUser appUser(String jid, String phone) {
		ContentValues v = new ContentValues();
		v.put("jid", jid);
		v.put("domain", StandInServers.LOCATION);
		v.put("value", phone);
		app.getContentResolver().insert(ZenteraUserContract.CONTENT_URI, v);
		// The returned ZenteraUser has the same jid, domain and phone as the inserted row, for
		// screens opened with it as an extra.
		return new ZenteraUser(jid, StandInServers.LOCATION, null, "none", null, 3, "Bob", phone, 0);
	}

	private SingleContactActivity card(Contact contact) {
		return Robolectric.buildActivity(SingleContactActivity.class,
				new Intent(app, SingleContactActivity.class).putExtra("extra-contact", contact)).setup().get();
	}

	/** The row of a list whose text holds {@code text}, spaces and signs aside. */
	private static View row(Activity screen, int list, String text) {
		ListView rows = (ListView) screen.findViewById(list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// getView with no recycled view builds each row fresh, so rows off the screen are
			// checked too.
			View row = rows.getAdapter().getView(i, null, rows);
			TextView value = (TextView) row.findViewById(R.id.info_value);
			// Strips spaces, plus signs, brackets and dashes before matching, so 447400000706 is
			// found in a display such as +44 7400 000706; a SIP address has none of these and
			// matches as shown.
			if (value != null && value.getText().toString().replaceAll("[ +()-]", "").contains(text))
				return row;
		}
		throw new AssertionError("no row " + text);
	}

	/** Another user's device registering its incoming account on the stack, as SipManager builds it from that user's configuration. */
	private int otherDevice(String phone, String[] user, String[] stored) throws Exception {
		// Decrypts stored[1] with an MCrypt built from stored[0] and reads its srv tag, the host
		// the other user's account is addressed at.
		String srv = StandIns.tag(new String(new MCrypt(stored[0]).decryptHEX(stored[1]), "UTF-8"), "srv");
		int[] account = new int[1];
		// The account URI follows the app's own form, phone number then sip:user@srv, the form the
		// first test checks for this device.
		assertEquals(pjsua.PJ_SUCCESS, pjsua.acc_add(phone + "<sip:" + user[0] + "@" + srv + ">", account));
		// Turns registration on for the new account; the id returned is what call_make_call is
		// given for calls from this user.
		pjsua.acc_set_registration(account[0], 1);
		return account[0];
	}

	/** The SIP address of the account the app keeps under {@code pref}. */
	private String account(String pref) {
		// The preference holds a pjsua account id, -1 when unset; acc_id is that account's SIP URI
		// as the app built it.
		return SipManager.getInstance().getAccount(app, ZenteraConfigurationManager.getPreferenceLongValue(app, pref, -1L)).acc_id;
	}

	private static String lastDialogMessage() {
		// Casts the newest dialog to AlertDialog, so the call fails if the latest dialog is of
		// another kind.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void accountsAreBuiltFromTheConfigurationAndRebuiltOnANewNumber() throws Exception {
		// The first element of the returned array is the user part of the incoming account, which
		// differs from the phone number the outgoing account uses.
		String[] first = StandIns.activateDevice("447400000791");
		Robolectric.buildActivity(NumpadActivity.class).setup();
		// Incoming uses the per-device user and outgoing the phone number, both on
		// StandInServers.SRV.
		assertEquals("447400000791<sip:" + first[0] + "@" + StandInServers.SRV + ">", account("sip-incoming-account"));
		assertEquals("447400000791<sip:447400000791@" + StandInServers.SRV + ">", account("sip-out-account"));

		StandIns.newDevice(); // the app starts again after the registration of a new number
		String[] second = StandIns.activateDevice("447400000792");
		Robolectric.buildActivity(NumpadActivity.class).setup();
		assertEquals("447400000792<sip:" + second[0] + "@" + StandInServers.SRV + ">", account("sip-incoming-account"));
		// After the new number, the free-call account has the same address as the incoming
		// account.
		assertEquals("447400000792<sip:" + second[0] + "@" + StandInServers.SRV + ">", account("sip-free-account"));
		assertEquals("447400000792<sip:447400000792@" + StandInServers.SRV + ">", account("sip-out-account"));
	}

	@Test
	public void outCallTypedOnTheNumpadIsShownThenLogged() throws Exception {
		StandIns.activateDevice("447400000701");
		creditFromVoucher();
		NumpadActivity numpad = Robolectric.buildActivity(NumpadActivity.class).setup().get();
		// Each digit's button is looked up by the name numpad_number_ followed by the digit.
		for (char digit : "07400123456".toCharArray()) {
			numpad.findViewById(app.getResources().getIdentifier("numpad_number_" + digit, "id", app.getPackageName())).performClick();
		}
		numpad.findViewById(R.id.numpad_button_call).performClick();

		SipCallSession call = awaitCall();
		// The typed national number leaves in E.164 without a plus, behind a # prefix, on the SRV
		// host and through sip-out-account.
		assertEquals("sip:#447400123456@" + StandInServers.SRV + ":5060", call.getRemoteContact());
		assertEquals(ZenteraConfigurationManager.getPreferenceLongValue(app, "sip-out-account", -1L), call.getAccId());

		InCallActivity screen = openedCallScreen();
		// Advances the clock by pjsua.ANSWER_DELAY so the far side answers; the screen meanwhile
		// shows the number in display form.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pjsua.ANSWER_DELAY));
		assertEquals("+44 7400 123456", ((TextView) screen.findViewById(R.id.incall_contact_name_)).getText().toString());
		assertEquals(SipCallSession.InvState.CONFIRMED, sip.getCalls()[0].getCallState());

		screen.findViewById(R.id.endButton_).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, sip.getCalls().length);
		// The ended call appears once in the recents, with the called number stored without a plus
		// and marked outgoing.
		Cursor c = app.getContentResolver().query(CallRecentsContract.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("447400123456", c.getString(c.getColumnIndex("called")));
		assertTrue(new SmartCall(c).isOutgoing());
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void freeCallFromAContactCardRingsTheOtherUsersIncomingAccount() throws Exception {
		// stored receives the other user's encrypted configuration for otherDevice, and bob holds
		// that user's ids.
		String[] stored = new String[2], bob = StandIns.activate("447400000703", stored);
		String[] me = StandIns.activateDevice("447400000704");
		SingleContactActivity card = card(contact(bob[0], "447400000703", null));
		// Registers the other user's account on this same stack, so the free call both leaves and
		// arrives here and two sessions appear.
		otherDevice("447400000703", bob, stored);
		card.findViewById(R.id.call_button).performClick();

		StandIns.waitFor(() -> sip.getCalls().length == 2);
		shadowOf(Looper.getMainLooper()).idle();
		SipCallSession[] calls = sip.getCalls();
		assertEquals(2, calls.length);
		// The test takes the outgoing session as the first in getCalls and the incoming one as the
		// second.
		SipCallSession out = calls[0], in = calls[1];
		assertEquals("sip:" + bob[0] + "@" + StandInServers.LOCATION + ":5060", out.getRemoteContact());
		assertEquals(ZenteraConfigurationManager.getPreferenceLongValue(app, "sip-free-account", -1L), out.getAccId());
		assertTrue(in.isIncoming());
		assertEquals(SipCallSession.InvState.INCOMING, in.getCallState());
		// The incoming side sees this device's own incoming user as the caller.
		assertTrue(in.getRemoteContact(), in.getRemoteContact().contains("<sip:" + me[0] + "@"));
	}

	@Test
	public void outCallFromAContactCardConnectsOnlyWithCredit() throws Exception {
		StandIns.activateDevice("447400000705");
		SingleContactActivity card = card(contact(BOB, "447400000706", null));
		// With no credit yet, the call to the # address is dropped after the answer delay with
		// status 402, which only the last broadcast still shows since getCalls is empty.
		row(card, R.id.info_list_view, "447400000706").performClick();
		assertEquals("sip:#447400000706@" + StandInServers.SRV + ":5060", awaitCall().getRemoteContact());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pjsua.ANSWER_DELAY));
		assertEquals(0, sip.getCalls().length);
		assertEquals(402, lastToldCall().getLastStatusCode());

		// Once a voucher adds credit, the same row connects.
		creditFromVoucher();
		row(card, R.id.info_list_view, "447400000706").performClick();
		awaitCall();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pjsua.ANSWER_DELAY));
		assertEquals(SipCallSession.InvState.CONFIRMED, sip.getCalls()[0].getCallState());
	}

	@Test
	public void callToAContactsSipAddressGoesThroughTheHostingAccount() throws Exception {
		StandIns.activateDevice("447400000707");
		SingleContactActivity card = card(contact(BOB, "447400000708", "alice@sip.example.org"));
		// A SIP address row dials that address as it is, on sip-hosting-account rather than the
		// out or free account.
		row(card, R.id.info_list_view, "alice@sip.example.org").performClick();

		SipCallSession call = awaitCall();
		assertEquals("sip:alice@sip.example.org", call.getRemoteContact());
		assertEquals(ZenteraConfigurationManager.getPreferenceLongValue(app, "sip-hosting-account", -1L), call.getAccId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pjsua.ANSWER_DELAY));
		assertEquals(SipCallSession.InvState.CONFIRMED, sip.getCalls()[0].getCallState());
	}

	@Test
	public void incomingCallAfterAPushIsAnsweredAndASecondOneIsMissedAndNotified() throws Exception {
		String[] stored = new String[2], bob = StandIns.activate("447400000709", stored);
		String[] me = StandIns.activateDevice("447400000710");
		appUser(bob[0], "447400000709");
		// The numpad is opened and then paused and stopped, so the push arrives with no screen in
		// front.
		Robolectric.buildActivity(NumpadActivity.class).setup().pause().stop();
		Intent push = new Intent().putExtra("tipo", "incomingCall");
		// handleIntent runs the push handler for the incomingCall extra on the test thread.
		Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		int bobAccount = otherDevice("447400000709", bob, stored);

		int[] bobCall = new int[1];
		pjsua.call_make_call(bobAccount, new pj_str_t("sip:" + me[0] + "@" + StandInServers.LOCATION + ":5060"), bobCall);
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (IllegalArgumentException e) {
			// Robolectric keeps one list of receivers for all contexts: the push's stopper unregisters itself through the
			// service's context, which a device refuses, and then through the registering one, which Robolectric refuses
			assertTrue(e.getMessage(), e.getMessage().contains("SipStopperReceiver"));
		}
		SipCallSession in = awaitCall();
		assertTrue(in.isIncoming());
		InCallActivity screen = openedCallScreen();
		((ViewGroup) screen.findViewById(R.id.inCallAnswerControlsCard)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SipCallSession.InvState.CONFIRMED, sip.getCalls()[0].getCallState());
		// The caller hangs up from its own side, ending the answered call.
		pjsua.call_hangup(bobCall[0], 0);
		shadowOf(Looper.getMainLooper()).idle();

		pjsua.call_make_call(bobAccount, new pj_str_t("sip:" + me[0] + "@" + StandInServers.LOCATION + ":5060"), bobCall);
		awaitCall();
		pjsua.call_hangup(bobCall[0], 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The first call was answered and the second was not, so exactly one call row passes the
		// status bit test, and a notification is left behind.
		Cursor missed = app.getContentResolver().query(CallContract.CONTENT_URI, null, "(status & 4) <> 0", null, null);
		assertEquals(1, missed.getCount());
		missed.close();
		assertFalse(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void inCallControlsMuteSpeakerHoldAndEndAndAnIncomingCallIsRejected() throws Exception {
		String[] stored = new String[2], bob = StandIns.activate("447400000711", stored);
		String[] me = StandIns.activateDevice("447400000712");
		SingleContactActivity card = card(contact(BOB, "447400000713", null));
		card.findViewById(R.id.call_button).performClick();
		awaitCall();
		InCallActivity screen = openedCallScreen();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pjsua.ANSWER_DELAY));

		// Each control is clicked on its wrapper view, and the resulting state is read back from
		// the service after the looper runs.
		screen.findViewById(R.id.call_mute_wrapper).performClick();
		screen.findViewById(R.id.call_speaker_wrapper).performClick();
		screen.findViewById(R.id.call_hold_wrapper).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sip.getCurrentMediaState().isMicrophoneMute);
		assertTrue(sip.getCurrentMediaState().isSpeakerphoneOn);
		assertTrue(sip.getCalls()[0].isLocalHeld());
		screen.findViewById(R.id.endButton_).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, sip.getCalls().length);

		// With no call up, the other user calls in and the call is ended from the call screen
		// before answering, which the service reports as BUSY_HERE.
		int[] bobCall = new int[1];
		pjsua.call_make_call(otherDevice("447400000711", bob, stored),
				new pj_str_t("sip:" + me[0] + "@" + StandInServers.LOCATION + ":5060"), bobCall);
		awaitCall();
		openedCallScreen().findViewById(R.id.endButton_).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, sip.getCalls().length);
		assertEquals(SipCallSession.StatusCode.BUSY_HERE, lastToldCall().getLastStatusCode());
	}

	@Test
	public void callScreenOpensOnADeviceWithoutBluetooth() throws Exception {
		// Turns off Bluetooth support on the emulated device, so the call screen has to open
		// without it and hide its Bluetooth control.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		StandIns.activateDevice("447400000720");
		card(contact(BOB, "447400000721", null)).findViewById(R.id.call_button).performClick();
		awaitCall();
		InCallActivity screen = openedCallScreen();
		assertEquals(View.GONE, screen.findViewById(R.id.call_bluethoot_).getVisibility());
		screen.findViewById(R.id.endButton_).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, sip.getCalls().length);
	}

	@Test
	public void callDetailsCallBackAddToBookAndDelete() throws Exception {
		StandIns.activateDevice("447400000714");
		ZenteraUser bob = appUser(BOB, "447400000715");
		ContentValues v = new ContentValues();
		v.put(CallContract.FIELD_CALLED, BOB);
		v.put(CallContract.FIELD_TIMESTAMP, System.currentTimeMillis());
		v.put(CallContract.FIELD_DURATION, 65000L);
		// A past outgoing free call to BOB, already read, with duration 65000, for the details
		// screen to list.
		v.put(CallContract.FIELD_STATUS, CallContract.STATUS_ZENTERA_FREE | CallContract.STATUS_OUTGOING | CallContract.STATUS_READED);
		app.getContentResolver().insert(CallContract.CONTENT_URI, v);
		RecentCallDetailsActivity details = Robolectric.buildActivity(RecentCallDetailsActivity.class,
				new Intent(app, RecentCallDetailsActivity.class).putExtra("extra-chattable", bob)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact));
		Intent book = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, book.getAction());
		// The add-contact intent carries the number in the same display form that E164ToPhone
		// gives.
		assertEquals(Utils.E164ToPhone(app, "447400000715"), book.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// Calling back dials BOB's address at StandInServers.LOCATION.
		details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_call));
		SipCallSession call = awaitCall();
		assertEquals("sip:" + BOB + "@" + StandInServers.LOCATION + ":5060", call.getRemoteContact());
		sip.hangup(call.callId, 0);
		shadowOf(Looper.getMainLooper()).idle();

		ListView calls = (ListView) details.findViewById(R.id.recente_call_list);
		StandIns.waitFor(() -> calls.getAdapter().getCount() == 1);
		// The row is built with getView and long-pressed directly; the dialog's positive button
		// confirms the delete, after which one call row remains.
		calls.getAdapter().getView(0, null, calls).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor left = app.getContentResolver().query(CallContract.CONTENT_URI, null, null, null, null);
		assertEquals(1, left.getCount());
		left.close();
	}

	@Test
	public void sipAliasRefusedWhenEmptyOrShortTakenGetsTheSuggestionAndIsRemoved() throws Exception {
		StandIns.activateDevice("447400000716");
		// Registers takenalias for another user first, with the MD5 of SIPtakenalias, so the alias
		// is already taken when this device asks for it.
		assertEquals(200, WebAPI.saveSipContac(app, "takenalias", "Ann", Utils.generateMD5("SIPtakenalias")).code);
		StandIns.newDevice(); // the app starts again after the registration of a new number
		StandIns.activateDevice("447400000717");
		RegisterSipActivity screen = Robolectric.buildActivity(RegisterSipActivity.class).setup().get();
		EditText alias = (EditText) screen.findViewById(R.id.sip_username_);

		// An empty field gives alias_incorrect, and a two-letter alias gives the too-short message
		// with the minimum length from resources.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		assertEquals(screen.getString(R.string.alias_incorrect), lastDialogMessage());
		alias.setText("ab");
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		assertEquals(screen.getString(R.string.sip_username_too_short, app.getResources().getInteger(R.integer.sip_username_min_length)),
				lastDialogMessage());

		alias.setText("takenalias");
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		// The availability check answers asynchronously, so the test waits for its dialog; the
		// positive button puts a suggestion into the field that starts with the taken alias and is
		// longer.
		StandIns.waitFor(() -> lastDialogMessage().startsWith(screen.getString(R.string.sip_username_not_available)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String suggestion = alias.getText().toString();
		assertTrue(suggestion, suggestion.startsWith("takenalias") && suggestion.length() > "takenalias".length());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		StandIns.waitFor(() -> lastDialogMessage().equals(screen.getString(R.string.sip_registration_success)));
		// On success the profile's SIP hosting is the new alias, and removing the account sets it
		// back to the phone number.
		assertEquals(suggestion, MyProfile.getInstance(app).getSipHosting());

		RegisterSipActivity again = Robolectric.buildActivity(RegisterSipActivity.class).setup().get();
		again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_remove_account));
		StandIns.waitFor(() -> lastDialogMessage().equals(again.getString(R.string.remove_account_success)));
		assertEquals("447400000717", MyProfile.getInstance(app).getSipHosting());
	}

	/** The device's sounds: one tone in the internal media store. */
	public static class Sounds extends StandIns.DeviceProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each requested column gets 1 for _id, a quoted literal with its quotes stripped, or
			// Bell otherwise; only queries on the internal audio URI get that row, so every other
			// query comes back empty.
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals("_id") ? (Object) 1 : projection[i].startsWith("\"") ? projection[i].replace("\"", "") : "Bell";
			if (uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()))
				c.addRow(row);
			return c;
		}
	}

	/** Picks the tone of row {@code position} on the tone screen of {@code type}. */
	private void pickTone(int type, int position) throws Exception {
		SelectToneActivity screen = Robolectric.buildActivity(SelectToneActivity.class,
				new Intent(app, SelectToneActivity.class).putExtra("extra-notification-type", type)).setup().get();
		ListView rows = (ListView) screen.findViewById(R.id.ringtones_listview);
		// Waits until the list has the requested row; checking its radio button is the action
		// whose saved result the caller then reads.
		StandIns.waitFor(() -> rows.getAdapter().getCount() > position);
		((RadioButton) rows.getAdapter().getView(position, null, rows).findViewById(R.id.ringtone_radio_button)).setChecked(true);
	}

	@Test
	public void ringtoneAndNotificationToneAreSaved() throws Exception {
		Robolectric.setupContentProvider(Sounds.class, MediaStore.AUTHORITY);
		// Every source gets a duration of 1000 and no preparation delay, so a picked tone can
		// play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The expected value is the internal audio URI with id 1, the one row Sounds returns.
		String bell = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 1).toString();
		// The bell is row 1 on the ringtone screen and row 2 on the notification screen, so rows
		// ahead of it do not come from the media store.
		pickTone(1, 1);
		assertEquals(bell, SipConfigManager.getPreferenceStringValue(app, "ringtone"));
		pickTone(2, 2);
		assertEquals(bell, ZenteraConfigurationManager.getPreferenceStringValue(app, "notification-ringtone-uri", null));
	}

	@Test
	public void sipStopsWhenItMayAndKeepsGoingDuringACall() throws Exception {
		StandIns.activateDevice("447400000718");
		card(contact(BOB, "447400000719", null)).findViewById(R.id.call_button).performClick();
		awaitCall();
		// ACTION_SIP_CAN_BE_STOPPED during a call leaves the service running with the call up;
		// after the hangup the same broadcast makes it stop itself.
		app.sendBroadcast(new Intent(SipService.ACTION_SIP_CAN_BE_STOPPED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertEquals(1, sip.getCalls().length);

		sip.hangup(sip.getCalls()[0].callId, 0);
		shadowOf(Looper.getMainLooper()).idle();
		app.sendBroadcast(new Intent(SipService.ACTION_SIP_CAN_BE_STOPPED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
