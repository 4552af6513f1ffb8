/*
 * Represents one element with a caller-chosen name, an optional namespace, any number of string
 * attributes and an optional text value. toXML writes a full element with escaped text when a
 * value is set, and a self-closing tag when it is null.
 */
package zentera.application.chat.extensions;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class SimpleGenericExentsion implements ExtensionElement {

	private String elementName;
	private String nameSpace;
	private String value;
	private Map<String, String> attrs = new HashMap<String, String>();

	public SimpleGenericExentsion(String elementName, String nameSpace, String value) {
		this.elementName = elementName;
		this.nameSpace = nameSpace;
		this.value = value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setAttribute(String key, String value) {
		attrs.put(key, value);
	}

	public String getAttribute(String key) {
		return attrs.get(key);
	}

	/**
	 * Parses through Double so that decimal text still yields a whole number. For example, "12.9"
	 * becomes 12. A missing attribute or non-numeric text throws inside the try and leaves the
	 * result at -1, which cannot be told apart from a stored "-1".
	 */
	public long getNumericAttribute(String key) {
		long v = -1;
		try {
			v = Double.valueOf(getAttribute(key)).longValue();
		} catch (Exception e) {
			
		}
		return v;
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	@Override
	public String getNamespace() {
		return nameSpace;
	}

	@Override
	public String toXML() {
		String xml = "<" + elementName;
		if (!StringUtils.isNullOrEmpty(nameSpace)) {
			xml += " xmlns=\"" + nameSpace + "\" ";
		}
		// Attributes come from a HashMap, so their order in the output is not fixed.
		for (String key : attrs.keySet()) {
			xml += " " + key + "=\"" + StringUtils.escapeForXML(attrs.get(key)) + "\" ";
		}

		// An empty string still counts as a value and gives "<name></name>"; only null gives
		// "<name/>".
		if (value != null) {
			xml += ">";
			xml += StringUtils.escapeForXML(value);
			xml += "</" + elementName + ">";
		} else {
			xml += "/>";
		}
		return xml;
	}

}
