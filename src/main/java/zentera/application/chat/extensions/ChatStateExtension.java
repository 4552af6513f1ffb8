/*
 * Serialises a chat-state notification as an empty element, named after the enum constant, in the
 * chat-states namespace.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The typing state sent to a chat: an empty element named after the state.
 */
public class ChatStateExtension implements ExtensionElement {

    public static final String NAME_SPACE = "http://jabber.org/protocol/chatstates";

    public enum ChatState {
        composing, pause
    }

    private final ChatState mState;

    public ChatStateExtension(ChatState state) {
        mState = state;
    }

    @Override
    public String getElementName() {
        return mState.name();
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        // Passing this makes the builder open the element with getElementName and getNamespace, so
        // the state composing becomes an empty composing element in NAME_SPACE.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.closeEmptyElement();
        return xml;
    }
}
