/*
 * Serializes a delivery receipt as a received element in the urn:xmpp:receipts namespace, holding
 * the receipt id and an optional sts value.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;

public class DeliveryReceipt implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:receipts";

    private long id = 0;
    private long sts = 0;


    public DeliveryReceipt(long id, long sts) {
        this.id = id;
        this.sts = sts;
    }

    public long getId() {
        return this.id;
    }

    public long getSts() {
        return sts;
    }

    @Override
    public String getElementName() {
        return "received";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        String ret = "<" + getElementName() + " xmlns='" + getNamespace() + "'" + " id='" + id + "'";
        // sts is written only when it is positive, while id is always written; for example, id 5
        // with sts 0 gives <received xmlns='urn:xmpp:receipts' id='5'/>.
        if (sts > 0)
            ret += " sts='" + sts + "'";
        ret += "/>";
        return ret;
    }

}
