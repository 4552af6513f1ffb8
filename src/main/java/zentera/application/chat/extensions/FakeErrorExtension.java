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
        String xmlstr = "<" + getElementName()+" xmlns='" + getNamespace() + "'>";
        return xmlstr;
    }
}
