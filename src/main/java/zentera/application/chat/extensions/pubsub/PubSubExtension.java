/*
 * Wraps at most one element inside a "pubsub" element in the XMPP publish-subscribe namespace.
 * toXML adds the outer tag around getXMLWithNoElement, which writes only the wrapped element. The
 * same object can be sent as a packet extension through generateExtesionElement, or as an IQ child
 * through generateIQChildElement, which passes itself to CustomIQChildElementXmlStringBuilder.
 */
package zentera.application.chat.extensions.pubsub;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

import zentera.application.chat.extensions.CustomIQChildElementXmlStringBuilder;
import zentera.application.chat.extensions.ExtensionElementGenerator;
import zentera.application.chat.extensions.IQChildElementXMLGenerator;

public class PubSubExtension implements ExtensionElement, IQChildElementXMLGenerator, ExtensionElementGenerator {

	private ExtensionElement extension;

	public PubSubExtension(ExtensionElement extension) {
		this.extension = extension;
	}

	/**
	 * Replaces the single wrapped element, since only one child is ever written.
	 */
	public void setExtension(ExtensionElement extension) {
		this.extension = extension;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\">");
		xml.append(getXMLWithNoElement());
		xml.append("</" + getElementName() + ">");
		return xml;
	}

	@Override
	public IQ.IQChildElementXmlStringBuilder generateIQChildElement() {
		return new CustomIQChildElementXmlStringBuilder(this);
	}

	@Override
	public String getElementName() {
		return "pubsub";
	}

	@Override
	public String getNamespace() {
		return "http://jabber.org/protocol/pubsub";
	}

	@Override
	public ExtensionElement generateExtesionElement() {
		return this;
	}

	@Override
	public Map<String, String> getAttributes() {
		// The pubsub element takes no attributes, so each call returns a new empty map.
		return new HashMap<String, String>();
	}

	@Override
	public XmlStringBuilder getXMLWithNoElement() {
		XmlStringBuilder xml = new XmlStringBuilder();

		// A null wrapped element yields an empty pubsub element rather than failing.
		if (extension != null) {
			xml.append(extension.toXML());
		}

		return xml;
	}

}
