/*
 * Receives SMS broadcasts, joins the bodies of all message parts and sends the first run of 4 to 8
 * digits it finds; messages without one send nothing.
 */
package zentera.application.utilis.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zentera.application.utilis.Log;

/**
 * Reads incoming SMS and hands the activation PIN found in them to the app as the local
 * broadcast "received-sms" with the extra "pin".
 */
public class SmsListener extends BroadcastReceiver {
	private static final String TAG = "SmsListener";
	/**
	 * The lookarounds stop a match inside a longer number: "PIN 4821." gives "4821", "123456789"
	 * gives nothing.
	 */
	private static final Pattern PIN = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()))
			return;
		// Any failure in reading the parts or broadcasting is only logged.
		try {
			StringBuilder body = new StringBuilder();
			// A long SMS arrives as several parts in one intent; appending them in order finds a
			// PIN split across parts.
			for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				if (sms != null && sms.getMessageBody() != null)
					body.append(sms.getMessageBody());
			}
			Matcher m = PIN.matcher(body);
			if (m.find()) {
				Intent pinIntent = new Intent("received-sms");
				pinIntent.putExtra("pin", m.group());
				LocalBroadcastManager.getInstance(context).sendBroadcast(pinIntent);
			}
		} catch (Exception e) {
			Log.e(TAG, "onReceive " + e.getLocalizedMessage());
		}
	}
}
