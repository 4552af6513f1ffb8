/*
 * Contract that CustomIQRequest relies on: the element name and namespace are read at
 * construction, and generateIQChildElement is called when the stanza is serialized.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.packet.IQ;

public interface IQChildElementXMLGenerator {
    public String getElementName();
    public IQ.IQChildElementXmlStringBuilder generateIQChildElement();
    public String getNamespace();
}
