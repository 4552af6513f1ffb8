/*
 * Feeds SmsListener one hand-built SMS PDU and checks that it finds the PIN in the text and sends
 * it over LocalBroadcastManager as a received-sms intent with a pin extra.
 */
package zentera.application.utilis.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsListenerTest {

	// A GSM SMS-DELIVER from "1234" with UCS-2 text.
	private static byte[] deliverPdu(String text) throws Exception {
		// The user data is the text as UTF-16BE, two bytes per character, and its byte count goes
		// in the single last header byte, so the text must stay within 255 bytes.
		byte[] ud = text.getBytes("UTF-16BE");
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08,
				0x62, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00, (byte) ud.length});
		pdu.write(ud);
		return pdu.toByteArray();
	}

	@Test
	public void pinInAnIncomingSmsIsBroadcastLocally() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous receiver hand the extra back to the test.
		final String[] pin = new String[1];
		LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pin[0] = intent.getStringExtra("pin");
			}
		}, new IntentFilter("received-sms"));

		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] {deliverPdu("Your activation PIN is 4821. Welcome!")});
		// The format extra tells the platform's PDU parser to read the bytes as 3GPP.
		sms.putExtra("format", "3gpp");
		new SmsListener().onReceive(c, sms);
		// Local broadcasts are delivered on the main looper, so it has to run before the PIN can
		// be checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("4821", pin[0]);
	}
}
