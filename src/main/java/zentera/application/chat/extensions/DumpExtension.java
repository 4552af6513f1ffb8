/*
 * Serializes a dump element with no namespace, whose done attribute carries the boolean result and
 * whose text content is the filename.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;

public class DumpExtension implements ExtensionElement {

    private boolean result;
    private String filename;

    public DumpExtension(String filename, boolean result){
        this.result = result;
        this.filename  =filename;
    }


    @Override
    public String getElementName() {
        return "dump";
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public CharSequence toXML() {
        String xmlstr = "<" + getElementName() + " ";

        xmlstr += "done =\"" + result + "\">";
        // For example, filename a.txt with result true yields <dump done ="true">a.txt</dump>.
        xmlstr += filename;
        xmlstr += "</" + getElementName() + ">";
        return xmlstr;

    }
}
