/*
 * Handles GCM intents and releases the broadcast receiver's wake lock before each normal return.
 * Chat and group chat pushes start and bind the message service, which connects and dispatches
 * offline requests. Find-you and im-here pushes unescape their name and message and raise a
 * notification. Incoming-call pushes start and bind SipService, skipping pushes within 3 s of the
 * previous one. When SipService connects, its accounts are re-added if no call is live, and
 * SipStopperReceiver arms its stop timer. sipBinded records whether the SIP connection must be
 * unbound later.
 */
package zentera.application.notifications;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.service.ServiceMessages;
import zentera.application.utilis.Log;
import zentera.sip.api.ISipService;
import zentera.sip.api.SipCallSession;
import zentera.sip.service.SipService;

public class GcmIntentService extends IntentService {

	public static final String PUSH_TYPE_CHAT = "chat";
	private static final String PUSH_TYPE_GROUPCHAT = "groupChat";
	private static final String PUSH_TYPE_FIND_YOU = "findYou";
	private static final String PUSH_TYPE_IM_HERE = "imHere";
	private static final String PUSH_TYPE_INCOMINGCALL = "incomingCall";
	private static final String PUSH_TYPE_JOIN_ZENTERA = "join";

	private static final String TAG = "GcmIntentService";

	private ServiceMessages.IMessageService messageService;
	private ISipService sipService;
	private boolean sipBinded = false;

	private ServiceConnection mMessageServiceConnection = new MessageServiceConnection();
	private ServiceConnection mSipServiceConnection = new SipServiceConnection();

	/**
	 * This is static so the 3 s window holds across service instances, since an IntentService is
	 * destroyed once its queue empties and instance fields reset. For example, a push at 10000 ms
	 * followed by one at 12500 ms gives a difference of 2500, so the second push is ignored. A
	 * later push at 13500 ms gives 3500 and proceeds.
	 */
	private static long lastIncamingTs = 0;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected synchronized void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// When the extras are empty, the wake lock is released and nothing else runs.
		if (extras.isEmpty()) { // has effect of unparcelling Bundle
			Log.w(TAG, "Intent with extras empty");
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		} else {
			String pushType = extras.getString("tipo");
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.e(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.e(TAG, "Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.d(TAG, "Received push type " + pushType);
				// A missing type releases the wake lock and returns early, so the release at the
				// end is not reached and the lock is released only once.
				if (StringUtils.isNullOrEmpty(pushType)) {
					GcmBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}

				// These two comparisons are case-sensitive, unlike the incoming-call and join
				// checks below.
				if (pushType.equals(PUSH_TYPE_CHAT) || pushType.equals(PUSH_TYPE_GROUPCHAT)) {
					// For now we don't need to notify the user
					startMessagesService();
				}
				else if (pushType.equals(PUSH_TYPE_FIND_YOU)) {
					// The "numero" extra is passed to the notification as the call id.
					String call_id = extras.getString("numero");
					String nome = extras.getString("nome");
					String message = extras.getString("message");

					// unescapeJava turns Java-style escape sequences in the payload back into
					// characters and returns null for a null input.
					nome = StringEscapeUtils.unescapeJava(nome);
					message = StringEscapeUtils.unescapeJava(message);

					ZenteraNotificationManager.notifyFindYou(getApplicationContext(), call_id, nome, message);

				} else if (pushType.equals(PUSH_TYPE_IM_HERE)) {
					String call_id = extras.getString("numero");
					String nome = extras.getString("nome");
					String message = extras.getString("message");

					nome = StringEscapeUtils.unescapeJava(nome);
					message = StringEscapeUtils.unescapeJava(message);

					ZenteraNotificationManager.notifyImHere(getApplicationContext(), call_id, nome, message);

				} else if (pushType.equalsIgnoreCase(PUSH_TYPE_INCOMINGCALL)) {

					startSipService();
				} else if (pushType.equalsIgnoreCase(PUSH_TYPE_JOIN_ZENTERA)) {
					// Nothing to do for this push type
				}
			}
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	private void startSipService() {
		long ts_now = System.currentTimeMillis();
		if ((ts_now - lastIncamingTs) <= 3000) {
			Log.e(TAG, "startSipService push ravvicinate ");
		} else {
			lastIncamingTs = ts_now;
			// The if statement covers the whole try block. A previous binding is dropped before
			// rebinding the same connection object, and a failing unbind is ignored.
			if (sipBinded)
			try {
				unbindService(mSipServiceConnection);
				sipBinded = false;
			}catch (Exception ex)
			{

			}

			Intent intent = new Intent(this, SipService.class);
			intent.putExtra("sip-service-add-accounts", true);
			startService(intent);
			// bindService returns false when binding fails, so onDestroy unbinds only a connection
			// that was actually bound.
			sipBinded = bindService(intent, mSipServiceConnection, Context.BIND_AUTO_CREATE);
			Log.d(TAG, "startSipService binded " + sipBinded);
		}
	}

	protected void startMessagesService() {
		try {
			Log.d(TAG, "startMessagesService ");
			// start/bind service
			Intent intent = new Intent(this, ServiceMessages.class);
			this.startService(intent);
			bindService(intent, new MessageServiceConnection(), Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
			Log.e(TAG, "startMessagesService Exception " + ex.getLocalizedMessage());
		}
	}

	@Override
	public void onDestroy() {
		// Releases the SIP binding when the IntentService stops after its queue empties, so the
		// connection does not outlive the service.
		if (sipBinded)
		try {
			unbindService(mSipServiceConnection);
			sipBinded = false;
		} catch (Exception ex) {
			Log.e(TAG, "onDestroy Exception " + ex.getLocalizedMessage());
		}
		super.onDestroy();
	}

	private class MessageServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName name, IBinder service) {
			messageService = (ServiceMessages.IMessageService) service;
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (!messageService.canChat()) {
							messageService.connect();
						}

						messageService.dispatchOfflineRequest();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							unbindService(MessageServiceConnection.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}

		public void onServiceDisconnected(ComponentName name) {
			messageService = null;
		}
	};

	private class SipServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName name, IBinder service) {
			{
				sipService = ISipService.Stub.asInterface(service);

				// mustReadd stays true when there are no calls or every call is after-ended. A
				// single call that has not ended sets it to false. For example, sessions [ended,
				// active] give false. If getCalls fails, the value stays true.
				boolean mustReadd = true;
				try {
					SipCallSession[] activeSessions = sipService.getCalls();
					for (SipCallSession c : activeSessions) {
						if (!c.isAfterEnded())
							mustReadd = false;
					}
				} catch (Exception ex) {
					Log.e(TAG, "onServiceConnected Exception " + ex.getLocalizedMessage());
				}

				try {
					Log.d(TAG, "onServiceConnected mustReadd " + mustReadd);
					// A failure while re-adding accounts is silently ignored, and the receiver is
					// still registered.
					if (mustReadd)
						sipService.reAddAllAccounts();
				} catch (Exception ex) {

				}
				registerReceiver();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}

		private void registerReceiver() {
			// The receiver is a shared singleton, so repeated connections reuse one timer.
			// SetupTimer does nothing while a timer is already pending.
			SipStopperReceiver mReceiver = SipStopperReceiver.getInstance(GcmIntentService.this);
			getApplicationContext().registerReceiver(mReceiver, new android.content.IntentFilter("zentera-sip-received-call"));
			mReceiver.SetupTimer(GcmIntentService.this);
		}
	};

}
