/*
 * Contract consumed by CustomIQChildElementXmlStringBuilder: it supplies the element that names
 * the child, the child's attributes, and its body without the surrounding tags.
 */
package zentera.application.chat.extensions;

import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public interface ExtensionElementGenerator {

    public ExtensionElement generateExtesionElement();

    public Map<String,String> getAttributes();

    public XmlStringBuilder getXMLWithNoElement();

}
