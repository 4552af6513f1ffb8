/*
 * Serializes a list of users inside an element named at construction. Each user becomes a jid
 * child whose text is jidName@chatDomain and whose alias attribute comes from the user's value.
 * The namespace is reported through getNamespace but is not written into the XML.
 */
package zentera.application.chat.extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.contacts.ZenteraUser;

public class MemberContainerExtension implements ExtensionElement {
    protected List<ZenteraUser> members;
    protected String element;
    protected String namespace;

    public MemberContainerExtension(String element, String namespace){
        members = new ArrayList<>();
        this.element = element;
        this.namespace = namespace;
    }

    public void addMember(ZenteraUser mUser){
        members.add(mUser);
    }

    /**
     * Returns a new array in insertion order.
     */
    public ZenteraUser[] getMembersList(){
        return members.toArray(new ZenteraUser[members.size()]);
    }
    @Override
    public String getElementName() {
        return element;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toXML() {
        String xml = "<"+element+">";
        for (ZenteraUser mUser:members){
            xml+="<jid";
            // alias is added only for a non-empty value and is escaped; for example, a user with
            // value A, jid name n and chat domain d gives <jid alias='A' >n@d</jid>.
            if (!StringUtils.isNullOrEmpty(mUser.getValue()))
                xml += " alias='"+StringUtils.escapeForXML(mUser.getValue())+"' ";

            xml+=">"+mUser.getJidName()+"@"+mUser.getChatDomain()+"</jid>";
        }
        xml+="</"+element+">";
        return xml;
    }

}
