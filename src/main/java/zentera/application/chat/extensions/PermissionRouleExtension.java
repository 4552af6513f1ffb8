/*
 * Lists users as jid children of an element named at construction, each written as
 * jidName@chatDomain with no namespace and no alias.
 */
package zentera.application.chat.extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;

import zentera.application.contacts.ZenteraUser;

public class PermissionRouleExtension implements ExtensionElement {

    /**
     * These fields are public, so callers can also change the list or the name directly; the
     * output reflects whatever state exists when toXML runs.
     */
    public List<ZenteraUser> users;
    public String elementName;

    public PermissionRouleExtension(String elementName){
        users = new ArrayList<>();
        this.elementName = elementName;
    }

    public void addUser(ZenteraUser jabberId){
        users.add(jabberId);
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
        String xml = "<"+elementName+">";
        for (ZenteraUser jid:users){
            // For example, a user with jid name n and chat domain d adds <jid>n@d</jid>; with no
            // users, the result is an empty open and close pair.
            xml+="<jid>"+jid.getJidName()+"@"+jid.getChatDomain()+"</jid>";
        }
        xml+="</"+elementName+">";
        return xml;

    }

}
