/*
 * Builds a DeliveryReceipt from the id and sts attributes of an embedded receipt element.
 */
package zentera.application.chat.providers;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

import zentera.application.chat.extensions.DeliveryReceipt;

/**
 * Parser for the delivery receipt extension
 * 
 */
public class DeliveryReceiptProvider extends EmbeddedExtensionProvider {
	private static final String TAG = "DeliveryReceiptProvider";

	@Override
	protected ExtensionElement createReturnExtension(String currentElement,
			String currentNamespace, Map attributeMap, List content) {
		// Both values default to 0 when their attribute is absent; attributeMap itself is
		// dereferenced directly, so it must be non-null.
		long id = 0;
		long sts = 0;
		if(attributeMap.get("id")!=null) {
			// Going through Double accepts decimal or exponent forms and truncates fractions, so
			// "42.7" yields 42.
			id = Double.valueOf(String.valueOf(attributeMap.get("id"))).longValue();
		}
		if(attributeMap.get("sts")!=null) {
			sts = Double.valueOf(String.valueOf(attributeMap.get("sts"))).longValue();
		}
		return new DeliveryReceipt(id,sts);
	}

}
