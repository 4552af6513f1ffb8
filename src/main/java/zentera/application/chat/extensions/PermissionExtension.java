/*
 * Renders a perms element with no namespace whose body is only the XML from getXMLFromExtensions;
 * named values are not written.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class PermissionExtension extends WrapperExtension {
    public PermissionExtension() {
        super("perms", null);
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
