package zentera.application.chat.extensions;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * {@link ExtensionElement} implementation that has a map of
 * {@link ExtensionElement}s by element name plus any other elements and their values
 *
 */
public class WrapperExtension extends DefaultExtensionElement implements IQChildElementXMLGenerator,
		ExtensionElementGenerator {

	protected Map<String, ExtensionElement> extensions = new HashMap<String, ExtensionElement>();

	public WrapperExtension(String element, String namespace) {
		super(element, namespace);
	}

	/**
	 * Helper method that retrieves only {@link ExtensionElement} in the map by the key provided
	 * 
	 * @param elementName
	 *            - key of the {@link ExtensionElement}
	 * @return - the {@link ExtensionElement} mapped to the key or null if not found
	 */
	public ExtensionElement getPacketExtension(String elementName) {
		return extensions.get(elementName);
	}

	/**
	 * Helper method to add a new {@link ExtensionElement} to this wrapper
	 * 
	 * @param packetExtension
	 *            - the extension, mapped by its element name
	 */
	public void addPacketExtension(ExtensionElement packetExtension) {
		extensions.put(packetExtension.getElementName(), packetExtension);
	}

	/**
	 * Helper method to retrieve the XML of all mapped {@link ExtensionElement}s
	 * 
	 * @return - XML of all the mapped extensions
	 */
	protected String getXMLFromExtensions() {
		String xml = "";
		for (String key : extensions.keySet()) {
			xml += extensions.get(key).toXML();
		}
		return xml;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.append("<" + getElementName());
		if (getNamespace() != null) {
			xml.append(" xmlns=\"" + getNamespace() + "\" ");
		}
		xml.append(">");

		xml.append(getXMLWithNoElement());

		xml.append("</" + getElementName() + ">");
		return xml;
	}

	@Override
	public ExtensionElement generateExtesionElement() {
		return this;
	}

	@Override
	public Map<String, String> getAttributes() {
		return new HashMap<String, String>();
	}

	@Override
	public XmlStringBuilder getXMLWithNoElement() {
		XmlStringBuilder xml = new XmlStringBuilder();
		for (String name : getNames()) {
			xml.append("<" + name + ">" + StringUtils.escapeForXML(getValue(name)) + "</" + name + ">");
		}

		xml.append(getXMLFromExtensions());

		return xml;
	}

	@Override
	public IQ.IQChildElementXmlStringBuilder generateIQChildElement() {
		return new CustomIQChildElementXmlStringBuilder(this);
	}
}
