/*
 * Serializes a "publish" element whose node attribute names the target node and whose children are
 * the payload items, in list order. toXML writes the tag with the escaped node around
 * getXMLWithNoElement, and getAttributes reports the node separately. No namespace is declared, so
 * when this element is nested inside a namespaced pubsub element it takes on that default
 * namespace under normal XML rules.
 */
package zentera.application.chat.extensions.pubsub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.SimplePayload;

import zentera.application.chat.extensions.CustomIQChildElementXmlStringBuilder;
import zentera.application.chat.extensions.ExtensionElementGenerator;
import zentera.application.chat.extensions.IQChildElementXMLGenerator;

public class PublishExtension implements ExtensionElement, IQChildElementXMLGenerator, ExtensionElementGenerator {

	private static final String NAME = "publish";
	/**
	 * The list is kept by reference, so items added to it after construction also appear in later
	 * output.
	 */
	private List<PayloadItem<SimplePayload>> items;
	private String node;

	public PublishExtension(List<PayloadItem<SimplePayload>> items, String node) {
		this.items = items;
		this.node = node;
	}

	@Override
	public IQ.IQChildElementXmlStringBuilder generateIQChildElement() {
		return new CustomIQChildElementXmlStringBuilder(this);
	}

	@Override
	public String getElementName() {
		return NAME;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.append("<publish node=\"" + StringUtils.escapeForXML(node) + "\">");

		xml.append(getXMLWithNoElement());
		xml.append("</publish>");
		return xml;
	}

	@Override
	public ExtensionElement generateExtesionElement() {
		return this;
	}

	@Override
	public Map<String, String> getAttributes() {
		// Returns the node as the only attribute, matching the one that toXML writes into the
		// opening tag.
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("node", node);
		return attrs;
	}

	@Override
	public XmlStringBuilder getXMLWithNoElement() {
		XmlStringBuilder xml = new XmlStringBuilder();
		// Each item writes its own XML; an empty list gives a publish element with no children.
		for (PayloadItem<SimplePayload> item : items) {
			xml.append(item.toXML());
		}
		return xml;
	}

}
