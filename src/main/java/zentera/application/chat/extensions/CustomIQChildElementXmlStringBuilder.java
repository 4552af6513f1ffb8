/*
 * Turns a generator into an IQ child element: the generated extension supplies the element name
 * and namespace, each map entry is written as an attribute, the open tag is closed, and the
 * generator's body is appended.
 */
package zentera.application.chat.extensions;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class CustomIQChildElementXmlStringBuilder extends IQ.IQChildElementXmlStringBuilder {

    public CustomIQChildElementXmlStringBuilder(ExtensionElementGenerator eeg) {
        super(eeg.generateExtesionElement());

        Map<String, String> attributes = eeg.getAttributes();
        for (String key : attributes.keySet()) {
            this.attribute(key, attributes.get(key));
        }

        // Attributes have to be written before this bracket, because anything added after it lands
        // inside the element body.
        this.rightAngleBracket();
        this.append(eeg.getXMLWithNoElement());
    }
}
