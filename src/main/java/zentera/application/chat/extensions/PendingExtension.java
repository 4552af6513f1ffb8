/*
 * Models a pending element in one of three forms chosen by the constructor: a request naming a
 * user, a response carrying a count and an alias, or an IQ response with an optional success flag.
 * The same object can serve as a stanza extension through toXML or as an IQ child through
 * generateIQChildElement, which feeds getAttributes and getXMLWithNoElement into
 * CustomIQChildElementXmlStringBuilder. Both paths choose attributes from mOperation in the same
 * way, but only the IQ path writes the stored child extensions.
 */
package zentera.application.chat.extensions;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class PendingExtension implements ExtensionElement, IQChildElementXMLGenerator, ExtensionElementGenerator {

    private Operation mOperation;
    private String username;
    private int count;
    /**
     * Boxed so that null means unset; in that case the success attribute is left out in both
     * output paths.
     */
    private Boolean success;
    /**
     * Keyed by element name, so a second extension with the same name replaces the first; being a
     * HashMap, it gives no fixed output order.
     */
    private Map<String, ExtensionElement> packetExtensions = new HashMap<>();
    public enum Operation{
        REQUEST,
        RESPONSE,
        IQRESPONSE
    }

    public PendingExtension() {
        // The no-argument form is the IQ response, and it starts with success unset.
        mOperation = Operation.IQRESPONSE;
    }

    public PendingExtension(int count, String alias) {
        this.count = count;
        this.username = alias;
        mOperation = Operation.RESPONSE;
    }

    public PendingExtension(String username) {
        this.username = username;
        mOperation = Operation.REQUEST;
    }

    public void setSuccess(boolean success) {
        this.success = success;

    }

    public Boolean getSuccess() {
        return success;
    }

    public int getCount() {
        return count;
    }

    /**
     * Alias and username share one field; which meaning applies depends on the operation.
     */
    public String getAlias() {
        return username;
    }

    public String getUsername() {
        return username;
    }

    public void addPacketExtension(ExtensionElement packetExtension) {
        packetExtensions.put(packetExtension.getElementName(), packetExtension);

    }

    public ExtensionElement getPacketExtension(String elementName) {
        return packetExtensions.get(elementName);
    }




    @Override
    public IQ.IQChildElementXmlStringBuilder generateIQChildElement() {
        return new CustomIQChildElementXmlStringBuilder(this);
    }

    @Override
    public String getElementName() {
        return "pending";
    }

    @Override
    public String getNamespace() {
        // The response form returns a null namespace, so its XML carries no xmlns.
        return (mOperation.equals(Operation.REQUEST) || mOperation.equals(Operation.IQRESPONSE))?"http://toctocapp.com/pending":null;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        if (mOperation.equals(Operation.REQUEST)) {
            // The request form is self-closing, with an escaped username attribute after the
            // namespace.
            buf.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\" username=\"" + StringUtils.escapeForXML(username) + "\" />");
        } else if (mOperation.equals(Operation.IQRESPONSE)) {
            buf.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\" ");
            if (success != null)
                buf.append(" success=\"" + success + "\" ");
            buf.append(">");
            buf.append("</" + getElementName() + ">");
        } else {
            // Response form: for example, count 3 with alias a gives <pending count="3" alias="a"
            // />.
            buf.append("<" + getElementName() + " count=\"" + count + "\" alias=\"" + StringUtils.escapeForXML(username) + "\" />");
        }
        return buf;
    }

    @Override
    public ExtensionElement generateExtesionElement() {
        // Returns itself, so the IQ builder takes this element's own name and namespace.
        return this;
    }

    @Override
    public Map<String, String> getAttributes() {
        Map<String, String> attrs = new HashMap<String, String>();
        if (mOperation.equals(Operation.REQUEST)) {
            // Chooses attributes per operation in the same way toXML does.
            attrs.put("username", username);
        } else if (mOperation.equals(Operation.IQRESPONSE)) {
            if (success != null)
                attrs.put("success", success.toString());
        } else {
            attrs.put("count", String.valueOf(count));
            attrs.put("alias", username);
        }
        return attrs;
    }

    @Override
    public XmlStringBuilder getXMLWithNoElement() {
        XmlStringBuilder buf = new XmlStringBuilder();

        for (String key : packetExtensions.keySet()) {
            // Each child's XML is padded with spaces; this body is used only when the object
            // serves as an IQ child.
            buf.append(" " + packetExtensions.get(key).toXML() + " ");
        }
        return buf;
    }
}
