/*
 * Emits a block element with no namespace that carries only a boolean flag; for example, true
 * serializes as <block enabled="true" />.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;

public class BlockExtension implements ExtensionElement {

    private boolean block;

    public BlockExtension(boolean value){
        block = value;
    }


    @Override
    public String getElementName() {
        return "block";
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + " enabled=\"" + block +"\" />";
    }
}
