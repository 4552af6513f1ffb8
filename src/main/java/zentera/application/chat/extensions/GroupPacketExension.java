/*
 * Renders a group element in a fixed namespace, optionally tagged with a jid attribute built as
 * jabberId@domain. The body lists each named value from getNames and then the XML from
 * getXMLFromExtensions. getAttributes builds a new map that carries the same jid value.
 */
package zentera.application.chat.extensions;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GroupPacketExension extends WrapperExtension {

    private String jabberId;
    private String domain;

    public GroupPacketExension() {
        this(null,null);
    }

    public GroupPacketExension(String jabberId, String domain) {
        super("group", "http://toctocapp.com/group");
        this.jabberId = jabberId;
        this.domain = domain;
    }

    public void setJabberId(String jabberId, String domain) {
        this.jabberId = jabberId;
        this.domain = domain;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\"");
        // Whether the jid attribute appears depends only on jabberId being non-null; domain is
        // concatenated as it is.
        if (jabberId != null) buf.append(" jid=\"" + jabberId+"@"+domain + "\"");
        buf.append(">");
        buf.append(getXMLWithNoElement());
        buf.append("</" + getElementName() + ">");
        return buf;
    }



    @Override
    public XmlStringBuilder getXMLWithNoElement() {
        XmlStringBuilder buf = new XmlStringBuilder();
        for (String name : getNames()) {
            String value = getValue(name);
            // A null or empty value collapses to a self-closing tag, so name x with value ""
            // becomes <x/>; any other value is escaped and wrapped in open and close tags.
            if (!StringUtils.isNullOrEmpty(value))
                buf.append("<" + name + ">" + StringUtils.escapeForXML(value) + "</" + name + ">");
            else
                buf.append("<" + name + "/>");
        }

        buf.append(getXMLFromExtensions());
        return buf;
    }


    @Override
    public Map<String, String> getAttributes() {
        // A new map is built on every call, so a caller's changes to it do not affect the element.
        Map<String, String> attrs = new HashMap<String, String>();
        if (jabberId != null)
            attrs.put("jid", jabberId + "@" + domain);
        return attrs;
    }
}
