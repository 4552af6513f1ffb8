/*
 * Renders a members element with no namespace whose body is only the XML from
 * getXMLFromExtensions; named values are not written.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class MembersExtension extends WrapperExtension {
    public MembersExtension() {
        super("members", null);
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.append("<" + getElementName() + ">");
        buf.append(getXMLFromExtensions());
        buf.append("</" + getElementName() + ">");
        return buf;
    }
}
