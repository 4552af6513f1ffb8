/*
 * Answers incoming IQ set requests that carry the msg-repo element by passing each one to the
 * packet listener given at construction, and returning the result IQ that the listener builds.
 */
package zentera.application.chat.iqRequestHandlers;

import android.content.Context;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

import zentera.application.chat.packetlistener.MsgRepoPacketListener;

public class MSGRepoHandler extends CommonIqRequestHendler{
    private static final String TAG = "MSGRepoHandler";
    private MsgRepoPacketListener mMsgRepoPacketListener;
    public MSGRepoHandler(Context context, MsgRepoPacketListener msgRepoPacketListener) {
        super(context);
        mMsgRepoPacketListener = msgRepoPacketListener;
    }

    @Override
    public IQ handleIQRequest(IQ iq) {
        IQ response = null;
        try {
            // The false flag is passed on unchanged. If the connection is gone, the exception is
            // only printed and null is returned, so this handler builds no reply.
            response = mMsgRepoPacketListener.processPacketWithResult(iq, false);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public IQRequestHandler.Mode getMode() {
        return IQRequestHandler.Mode.sync;
    }

    @Override
    public IQ.Type getType() {
        return IQ.Type.set;
    }

    @Override
    public String getElement() {
        return "msg-repo";
    }

    @Override
    public String getNamespace() {
        return "http://toctocapp.com/msg-repo";
    }
}
