/*
 * Logs each Smack connection event for the XMPP manager. On a normal close, on a close caused by
 * an error, and on a failed reconnection, it also calls clearMyOnlinePresence on the manager.
 * Connect, authentication, reconnect countdown and successful reconnection only log.
 */
package zentera.application.chat.packetlistener;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

import zentera.application.chat.service.XMPPManager;
import zentera.application.utilis.Log;

public class CustomConnectionListener implements ConnectionListener {

	private static final String TAG = "CustomConnectionListener";

	/**
	 * Supplied by the constructor and used only to clear presence.
	 */
	private XMPPManager mXMXmppManager;

	public CustomConnectionListener(XMPPManager mXMXmppManager) {
		super();
		this.mXMXmppManager = mXMXmppManager;
	}

	@Override
	public void authenticated(XMPPConnection arg0, boolean resumed) {
		Log.i(TAG, "authenticated resumed " + resumed);
	}

	@Override
	public void connected(XMPPConnection arg0) {
		Log.i(TAG, "connected");
	}

	@Override
	public void connectionClosed() {

		Log.w(TAG, "connectionClosed");
		mXMXmppManager.clearMyOnlinePresence();

	}

	@Override
	public void connectionClosedOnError(Exception arg0) {
		Log.e(TAG, "connectionClosedOnError");
		mXMXmppManager.clearMyOnlinePresence();

	}

	@Override
	public void reconnectingIn(int arg0) {

		// Smack reports arg0 as the number of seconds until the next reconnection attempt.
		Log.i(TAG, "reconnectingIn " + arg0);
	}

	@Override
	public void reconnectionFailed(Exception arg0) {
		Log.e(TAG, "reconnectionFailed");
		mXMXmppManager.clearMyOnlinePresence();

	}

	@Override
	public void reconnectionSuccessful() {

		// Presence is not restored here; this callback only logs.
		Log.i(TAG, "reconnectionSuccessful");
	}

}
