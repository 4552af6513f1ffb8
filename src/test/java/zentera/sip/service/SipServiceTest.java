package zentera.sip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.NumpadActivity;
import zentera.application.R;
import zentera.application.SingleContactActivity;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.sips.calls.contract.CallRecentsContract;
import zentera.application.ui.MainActivity.Calls.SmartCall;
import zentera.sip.api.ISipService;
import zentera.sip.api.SipCallSession;
import zentera.sip.ui.incall.InCallActivity;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

	private static final String ME = "0123456789abcdef0123456789abcdea";
	private static final String BOB = "0123456789abcdef0123456789abcdeb";

	private Application app;
	private ISipService sip;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ZenteraConfigurationManager.setNkey(app, "00112233445566778899aabbccddeeff");
		String xml = "<?xml version='1.0' encoding='UTF-8'?><config><auth><user>447400000001</user><pass>pw</pass><jabberID>" + ME
				+ "</jabberID><srv>messenger.example</srv></auth></config>";
		assertTrue(ZenteraConfigurationManager.saveConfigurationFile(app,
				new MCrypt(ZenteraConfigurationManager.GetNkey(app)).encryptString(xml).getBytes()));
		shadowOf(app).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_NETWORK_STATE);
		SipService service = Robolectric.setupService(SipService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SipService.class),
				new ComponentName(app, SipService.class), service.onBind(null));
		sip = ISipService.Stub.asInterface(service.onBind(null));
	}

	private SipCallSession awaitCall() throws Exception {
		for (int i = 0; i < 250 && sip.getCalls().length == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, sip.getCalls().length);
		return sip.getCalls()[0];
	}

	private InCallActivity openedCallScreen() {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(InCallActivity.class.getName()));
		return Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
	}

	@Test
	public void outCallTypedOnTheNumpadIsShownThenLogged() throws Exception {
		NumpadActivity numpad = Robolectric.buildActivity(NumpadActivity.class).setup().get();
		for (char digit : "07400123456".toCharArray()) {
			numpad.findViewById(app.getResources().getIdentifier("numpad_number_" + digit, "id", app.getPackageName())).performClick();
		}
		numpad.findViewById(R.id.numpad_button_call).performClick();

		SipCallSession call = awaitCall();
		assertEquals("sip:#447400123456@messenger.example:5060", call.getRemoteContact());
		assertEquals(ZenteraConfigurationManager.getPreferenceLongValue(app, "sip-out-account", -1L), call.getAccId());

		InCallActivity screen = openedCallScreen();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pjsua.ANSWER_DELAY));
		assertEquals("+44 7400 123456", ((TextView) screen.findViewById(R.id.incall_contact_name_)).getText().toString());
		assertEquals(SipCallSession.InvState.CONFIRMED, sip.getCalls()[0].getCallState());

		screen.findViewById(R.id.endButton_).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, sip.getCalls().length);
		Cursor c = app.getContentResolver().query(CallRecentsContract.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("447400123456", c.getString(c.getColumnIndex("called")));
		assertTrue(new SmartCall(c).isOutgoing());
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void freeCallToAnAppUserFromItsContactCard() throws Exception {
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("alias", "Bob");
		long contactId = ContentUris.parseId(cr.insert(ContactContract.CONTENT_URI, v));
		v.put("value", "447400000002");
		v.put("type", Phone.CONTENT_ITEM_TYPE);
		v.put("contactId", contactId);
		v.put("jabberid", BOB);
		cr.insert(InfoContract.CONTENT_URI, v);
		v = new ContentValues();
		v.put("jid", BOB);
		v.put("domain", "messenger.example");
		v.put("value", "447400000002");
		cr.insert(ZenteraUserContract.CONTENT_URI, v);
		Contact bob = Contact.createContactsWithInfosArray(cr.query(ContactWithInfosActiveContract.CONTENT_URI, null,
				"Contact_ID = ?", new String[] { String.valueOf(contactId) }, null))[0];

		SingleContactActivity card = Robolectric.buildActivity(SingleContactActivity.class,
				new Intent(app, SingleContactActivity.class).putExtra("extra-contact", bob)).setup().get();
		card.findViewById(R.id.call_button).performClick();

		SipCallSession call = awaitCall();
		assertEquals("sip:" + BOB + "@messenger.example:5060", call.getRemoteContact());
		assertEquals(ZenteraConfigurationManager.getPreferenceLongValue(app, "sip-free-account", -1L), call.getAccId());
		assertEquals("Bob", ((TextView) openedCallScreen().findViewById(R.id.incall_contact_name_)).getText().toString());
	}
}
