/*
 * Groups rule elements under an element named at construction, with an optional reset="true"
 * attribute. The single-argument constructor sets reset to false.
 */
package zentera.application.chat.extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;

public class PermissionTypeExtension implements ExtensionElement {
    private List<ExtensionElement> roules;
    private String elementName;
    private boolean reset;

    public PermissionTypeExtension(String elementName, boolean reset){
        roules = new ArrayList<>();
        this.elementName = elementName;
        this.reset = reset;
    }

    public PermissionTypeExtension(String elementName){
        this(elementName, false);
    }
    /**
     * Accepts any extension element, and the order of addition is the output order.
     */
    public void addRoule(ExtensionElement jabberId){
        roules.add(jabberId);
    }
    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String toXML() {
        String xml = "";
        // With no rules, the output is a self-closing tag, so name x with reset becomes <x
        // reset="true"/>. Otherwise it is the open tag, each rule's XML in insertion order, and a
        // close tag.
        if (roules.size() == 0){
            xml += "<"+elementName+(reset ? " reset=\"true\"" : "")+"/>";
        }else{
            xml+="<"+elementName;
            if (reset)
                xml+=" reset=\"true\"";
            xml += ">";
            for (ExtensionElement jid:roules){
                    xml+=jid.toXML();
            }
            xml+="</"+elementName+">";
        }
        return xml;
    }
}
