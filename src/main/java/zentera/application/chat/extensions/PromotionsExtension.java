/*
 * Builds a namespaced "promotions" element from two ordered lists: all promotion elements first,
 * then any other added extensions. getXMLWithNoElement produces just the inner children and toXML
 * wraps them in the element tag. The same object can go out as a packet extension through
 * generateExtesionElement, or as an IQ child through generateIQChildElement, which hands itself to
 * CustomIQChildElementXmlStringBuilder.
 */
package zentera.application.chat.extensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class PromotionsExtension implements ExtensionElement, IQChildElementXMLGenerator, ExtensionElementGenerator {

	/**
	 * Promotions and other extensions are kept in separate lists so that promotions always
	 * serialize ahead of everything else, whatever order the add calls came in.
	 */
	private List<PromotionExtension> promotions = new ArrayList<PromotionExtension>();
	private List<ExtensionElement> extensions = new ArrayList<ExtensionElement>();

	@Override
	public IQ.IQChildElementXmlStringBuilder generateIQChildElement() {
		return new CustomIQChildElementXmlStringBuilder(this);
	}

	@Override
	public String getElementName() {
		return "promotions";
	}

	@Override
	public String getNamespace() {
		return "http://toctocapp.com/promotions";
	}

	public void addPromotionExtension(PromotionExtension promotionExtension) {
		promotions.add(promotionExtension);
	}

	public PromotionExtension[] getPromotionExtensions() {
		return promotions.toArray(new PromotionExtension[promotions.size()]);
	}

	public void addPacketExtension(ExtensionElement packetExtension) {
		extensions.add(packetExtension);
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
	public ExtensionElement generateExtesionElement() {
		return this;
	}

	@Override
	public Map<String, String> getAttributes() {
		// The element carries no attributes, so a fresh empty map is returned on each call.
		return new HashMap<String, String>();
	}

	@Override
	public XmlStringBuilder getXMLWithNoElement() {
		XmlStringBuilder xml = new XmlStringBuilder();

		for (PromotionExtension promotion : promotions) {
			xml.append(promotion.toXML());
		}

		for (ExtensionElement extension : extensions) {
			xml.append(extension.toXML());
		}

		return xml;
	}
}
