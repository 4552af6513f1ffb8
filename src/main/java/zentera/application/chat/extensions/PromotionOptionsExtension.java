/*
 * Collects option elements in the order they are added and writes them inside a namespace-less
 * "options" element. PromotionExtension embeds this output within its own promotion element.
 */
package zentera.application.chat.extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;

public class PromotionOptionsExtension implements ExtensionElement {
	private final List<DefaultExtensionElement> packetExtensions = new ArrayList<DefaultExtensionElement>();

	@Override
	public String getElementName() {
		return "options";
	}

	@Override
	public String getNamespace() {
		return null;
	}

	public void addExtensions(DefaultExtensionElement promotionOption) {

		packetExtensions.add(promotionOption);
	}

	public DefaultExtensionElement[] getPacketExtension() {
		// Returns a new array, so callers can change it without touching the stored list.
		return packetExtensions.toArray(new DefaultExtensionElement[packetExtensions.size()]);
	}

	@Override
	public String toXML() {
		String xml = "<" + getElementName() + ">";
		// Children are written in insertion order; with no options the result is
		// "<options></options>".
		for (ExtensionElement promotionOption : packetExtensions) {
			xml += promotionOption.toXML();
		}
		xml += "</" + getElementName() + ">";
		return xml;
	}

}
