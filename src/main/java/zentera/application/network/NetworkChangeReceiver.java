package zentera.application.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zentera.application.utilis.Log;

/**
 * Passes the system's connectivity changes on to the messaging service (ServiceMessages), which
 * checks the network state itself.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkChangeReceiver";
	public static final String ACTION_NETWORK_STATE_CHANGED = "zentera.network.state.changed";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive online " + NetworkManager.isOnLine(context));
		context.sendBroadcast(new Intent(ACTION_NETWORK_STATE_CHANGED).setPackage(context.getPackageName()));
	}
}
