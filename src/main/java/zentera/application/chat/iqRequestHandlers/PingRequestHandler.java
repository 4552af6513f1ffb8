/*
 * Replies to XMPP ping get requests by casting the request to Smack's Ping, resetting the
 * manager's reconnection timer and returning the pong. The handler is registered in async mode, so
 * Smack does not queue it behind other sync handlers.
 */
package zentera.application.chat.iqRequestHandlers;

import android.content.Context;
import android.util.Log;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.ping.packet.Ping;

import zentera.application.chat.service.XMPPManager;

public class PingRequestHandler extends CommonIqRequestHendler {
    private static final String TAG = "PingRequestHandler";
    private XMPPManager mXMPPManager;

    public PingRequestHandler(Context context, XMPPManager xmppManager) {
        super(context);
        mXMPPManager = xmppManager;

    }

    @Override
    public IQ handleIQRequest(IQ iq) {
        IQ response = null;
        try {
            // If the request is not a Ping instance, the cast throws. The catch below logs it and
            // returns null, so no pong is built.
            Ping ping = (Ping) iq;
            // The timer is reset before the pong is built, so every ping that casts successfully
            // restarts it, even if getPong then fails.
            mXMPPManager.ResetReconnectionTimer();
            response = ping.getPong();

        }catch (Exception ex){
            Log.e(TAG, "PacketReceived Exception " + ex.getLocalizedMessage());
        }
        return response;
    }

    @Override
    public IQRequestHandler.Mode getMode() {
        return IQRequestHandler.Mode.async;
    }

    @Override
    public IQ.Type getType() {
        return IQ.Type.get;
    }

    @Override
    public String getElement() {
        return "ping";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:ping";
    }
}
