/*
 * Receives ping stanzas and only runs the shared base-class handling, with no reply built here.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.ping.packet.Ping;

import zentera.application.chat.service.XMPPManager;

public class PingPacketListener extends CustomPacketListener {
	private static final String TAG = "PingPacketListener";
	public PingPacketListener(Context pContext, XMPPManager _mXMPPManager) {
		super(pContext, new StanzaTypeFilter(Ping.class), _mXMPPManager);
	}

	@Override
	public void processPacket(Stanza packet)
			throws SmackException.NotConnectedException {
		super.PacketReceived(packet);
	}
}
