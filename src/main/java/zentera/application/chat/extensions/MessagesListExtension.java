/*
 * Collects whole Message stanzas and serializes them, in the order they were added, inside a list
 * element with no namespace that also carries the inherited attributes.
 */
package zentera.application.chat.extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MessagesListExtension extends GenericExtensionsWithAttributes {

    private List<Message> messagesList;

    public MessagesListExtension() {
        super("list", null);
        messagesList = new ArrayList<>();
    }

    public void addMessage(Message message) {
        messagesList.add(message);
    }

    public Message[] getMessages() {
        return messagesList.toArray(new Message[messagesList.size()]);
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();

        // This override writes only the attributes and the messages; the parent class's named
        // values and child extensions are not emitted.
        buf.append("<" + getElementName() );
        buf.append(getAttributeXML());
        buf.append(">");

        for (Message m:messagesList){
            buf.append(m.toXML());
        }
        buf.append("</" + getElementName() + ">");

        return buf;
    }
}
