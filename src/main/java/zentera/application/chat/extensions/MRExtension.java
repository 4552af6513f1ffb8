/*
 * Wraps an ordered list of child extensions in an element whose name is set at construction and
 * which carries no namespace.
 */
package zentera.application.chat.extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MRExtension implements ExtensionElement {

    private List<ExtensionElement> extensions;
    private String name;

    public MRExtension(String name){
        extensions = new ArrayList<>();
        this.name = name;
    }

    /**
     * Children are kept in insertion order, and the same child may be added more than once.
     */
    public void addExtensionElement(ExtensionElement extension){
        extensions.add(extension);
    }

    /**
     * Returns a new array, so elements added later do not appear in it.
     */
    public ExtensionElement[] getExtensionElements(){
        return (extensions.toArray(new ExtensionElement[extensions.size()]));
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getElementName() {
        return name;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.append("<" + getElementName() +">");
        // The whole list is handed to the builder in one call, placing the children between the
        // open and close tags.
        buf.append(extensions);
        buf.append("</" + getElementName() +">");
        return buf;
    }


}
