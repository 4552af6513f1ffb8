/*
 * Reports a fixed element name and namespace; toXML emits just an opening tag that carries that
 * namespace.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;

public class FakeErrorExtension implements ExtensionElement {
    @Override
    public String getNamespace() {
        return "http://toctocapp.com/uid";
    }

    @Override
    public String getElementName() {
        return "FakeErrorExtension";
    }

    @Override
    public CharSequence toXML() {
        return "<" + getElementName()+" xmlns='" + getNamespace() + "'>";
    }
}
