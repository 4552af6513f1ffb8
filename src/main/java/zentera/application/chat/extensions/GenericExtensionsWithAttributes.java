/*
 * Adds a string attribute map and an ordered list of child extensions on top of WrapperExtension,
 * and renders them as one XML element. Each child extension is handed to the parent class and also
 * kept in a local list, and lookups and serialization here use only that local list. toXML writes
 * the open tag with its namespace and escaped attributes, then takes the body from
 * getXMLWithNoElement: named values first, then the child extensions.
 */
package zentera.application.chat.extensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GenericExtensionsWithAttributes extends WrapperExtension {

    /**
     * This is a HashMap, so the order of attributes in the output does not follow the order they
     * were added.
     */
    protected Map<String, String> attributes = new HashMap<>();
    private List<ExtensionElement> packetExtensions = new ArrayList<ExtensionElement>();


    public GenericExtensionsWithAttributes(String elementName, String nameSpace) {
        super(elementName, nameSpace);
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public long getNumericAttribute(String name) {
        // Returns -1 when the attribute is missing or not numeric, because a null value or bad
        // text throws inside Double.valueOf and the exception is swallowed. Parsing through Double
        // accepts decimals and truncates them, so "12.7" yields 12.
        long val = -1;

        try {
            val = Double.valueOf(getAttribute(name)).longValue();
        }catch (Exception ex){
        }
        return val;
    }

    public String removeAttribute(String name) {
        return attributes.remove(name);
    }

    @Override
    public void addPacketExtension(ExtensionElement packetExtension) {
        // Passed to the parent and also kept in the local list, which preserves insertion order
        // and feeds getPacketExtension, getPacketExtensions and getExtensionsXML.
        super.addPacketExtension(packetExtension);
        packetExtensions.add(packetExtension);
    }

    @Override
    public ExtensionElement getPacketExtension(String element) {
        // A linear scan that matches on element name only, so the first extension added under that
        // name wins and namespaces are not compared.
        Iterator<ExtensionElement> iterator = packetExtensions.iterator();
        while (iterator.hasNext()) {
            ExtensionElement packetExtension = iterator.next();
            if (packetExtension.getElementName().equals(element))
                return packetExtension;
        }
        return null;
    }

    public ExtensionElement[] getPacketExtensions() {
        return packetExtensions.toArray(new ExtensionElement[packetExtensions.size()]);
    }

    protected String getAttributeXML() {
        String ret = "";
        for (String name : attributes.keySet()) {
            // Values are XML-escaped, but attribute names are written as given.
            ret += " " + name + "=\"" + StringUtils.escapeForXML(attributes.get(name)) + "\"";
        }
        return ret;
    }

    protected String getExtensionsXML() {
        String ret = "";

        for (ExtensionElement el : packetExtensions) {
            ret += el.toXML();
        }
        return ret;
    }

    protected String getValuesXML() {
        String ret = "";
        for (String name : getNames()) {
            ret += "<" + name + ">" + StringUtils.escapeForXML(getValue(name)) + "</" + name + ">";
        }
        return ret;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.append("<" + getElementName());
        if (getNamespace() != null)
            buf.append(" xmlns=\"" + getNamespace() + "\"");
        buf.append(getAttributeXML() + ">");
        buf.append(getXMLWithNoElement());
        buf.append("</" + getElementName() + ">");
        return buf;
    }

    @Override
    public XmlStringBuilder getXMLWithNoElement() {
        XmlStringBuilder buf = new XmlStringBuilder();
        // A null result from getNames is treated as having no named fields.
        int numFields = getNames() != null ? getNames().size() : 0;

        if (numFields > 0) {
            buf.append(getValuesXML());
        }

        if (packetExtensions.size() > 0 || numFields > 0)
            buf.append(getExtensionsXML());
        return buf;
    }



    @Override
    public Map<String, String> getAttributes() {
        // Returns the live map, so a caller that changes it also changes this element's output.
        return attributes;
    }

}
