/*
 * Stops SipService if no call arrives within a minute of an incoming-call push. One shared
 * instance is registered for the received-call broadcast. SetupTimer clears the received-call
 * preference and schedules a one-shot 60 s disconnect task, and the broadcast cancels that task
 * through clearTimer. When the task fires, it stops SipService only if foreground mode is off, the
 * activity is not in the foreground, and the received-call preference is unset. mTimer is shared
 * between the synchronized methods and the timer thread.
 */
package zentera.application.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import zentera.application.ZenteRaActivity;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.utilis.Log;
import zentera.sip.service.SipService;

public class SipStopperReceiver extends BroadcastReceiver {

	private static final String TAG = "SipStopperReceiver";

	private Timer mTimer;
	/**
	 * The instance keeps the context from the first getInstance call, and later callers' contexts
	 * are not stored.
	 */
	private static SipStopperReceiver instance;
	private Context mContext;
	
	public static synchronized SipStopperReceiver getInstance(Context ctx){
		if (instance == null){
			instance = new SipStopperReceiver(ctx);
		}
		return instance;
	}
	
	private SipStopperReceiver(Context ctx){
		mContext=ctx;
	}
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("SipStopperReceiver", "onReceive " + intent.getAction());
		
		// Any other action skips cancelling the timer, but the receiver is still unregistered.
		if (intent.getAction().equalsIgnoreCase("zentera-sip-received-call"))
		{
			clearTimer();
		}
		context.unregisterReceiver(instance);
		

	}

	public synchronized void SetupTimer(Context appContext) {
		
		// A non-null mTimer means a disconnect is pending, so repeated calls neither stack timers
		// nor restart the 60 s window.
		if (mTimer == null) {
			clearDatabase();
			mTimer = new Timer();
			mTimer.schedule(new TimerDisconnect(appContext), 60 * 1000);
		}
	}

	public synchronized void clearTimer() {
		try {
			{
				if (mTimer != null) {					
					mTimer.cancel();
					// Nulling the timer lets a later SetupTimer call arm a new one.
					mTimer = null;
				}
				mContext.unregisterReceiver(this);
			}
		} catch (Exception ex)
		{
			Log.e(TAG, "ClearTimer Exception " + ex.getLocalizedMessage());
		}
		
	}

	private boolean canSchedule(Context context) {

		// Returns true only when all three conditions are false. For example, an app in the
		// foreground gives false and the service keeps running.
		if (!ZenteraConfigurationManager.useForeground(context) && !ZenteRaActivity.foreground	&& !ZenteraConfigurationManager.getPreferenceBooleanValue(mContext, "received-call", false))
			return true;

		return false;
	}



	/**
	 * Removes the received-call flag from the preferences
	 */
	private void clearDatabase() {
		ZenteraConfigurationManager.removePreference(mContext, "received-call");
	}

	/**
	 * Timer that disconnect sip if something goes wrong
	 *
	 */
	private class TimerDisconnect extends TimerTask {

		/**
		 * This holds the context passed to SetupTimer, which is used to stop the service.
		 * canSchedule reads the preference through the outer mContext.
		 */
		private Context mContext;

		public TimerDisconnect(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			try {
				Log.d(TAG, "TimerDisconnect scheduled");

				// The timer is cleared first, so a new timer can be scheduled even if stopping the
				// service fails.
				mTimer = null;
				if (canSchedule(mContext)) {
					Log.d(TAG, "TimerDisconnect scheduled allowed");
					mContext.stopService(new Intent(mContext, SipService.class));					
				}
			} catch (Exception ex) {
				Log.e(TAG, "TimerDisconnect run Exception " + ex.getLocalizedMessage());
			}
		}
	}
	
	
}
