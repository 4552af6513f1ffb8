/*
 * Handles message stanzas that carry a delivery-failed extension in the listener's uid namespace.
 * Each stanza first resets the reconnection timer through PacketReceived. Error-type messages are
 * only logged. Other messages have their extension passed, together with the message, to
 * processDeliveryFailedExtension from CommonChatMessagePacketListener.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.utilis.Log;

public class DeliveryFailedPacketListener extends CommonChatMessagePacketListener {
    
    private final static String TAG = "DeliveryFailedPacketListener";
    
    public DeliveryFailedPacketListener(Context context, XMPPManager xmppManager, LocalNotificator localNotificator) {
        // The filter uses the same element name and namespace as the getExtension call below, so
        // the lookup targets the element the filter matched.
        super(context, new StanzaExtensionFilter("delivery-failed", "http://toctocapp.com/uid"), xmppManager, localNotificator);
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {

        // Called before the type check, so error messages also count as activity for the
        // reconnection timer.
        super.PacketReceived(packet);
        if (((Message) packet).getType() == Message.Type.error) {
            Log.e(TAG, "processPacket received error message " + packet.toXML());
        } else {
            try {
                // The cast expects the extension to have been parsed as
                // GenericExtensionsWithAttributes. Any exception here or during processing is
                // caught and logged, so the listener keeps running.
                GenericExtensionsWithAttributes deliveryFailedExtension = (GenericExtensionsWithAttributes) packet.getExtension("delivery-failed", "http://toctocapp.com/uid");
                processDeliveryFailedExtension((Message) packet, deliveryFailedExtension);
            } catch (Exception ex) {
                Log.e(TAG, "processPacket failed to process delivery-failed message " + packet.toXML() + " " + ex);
            }
        }
    }
}
