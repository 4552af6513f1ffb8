/*
 * Builds an AckExtension from the attributes of an embedded ack element. It reads id, sts and
 * uid-id as numbers and uid-dom as text.
 */
package zentera.application.chat.providers;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

import zentera.application.chat.extensions.AckExtension;

/**
 * ACK XMPPProvider
 * 
 */
public class AckProvider extends EmbeddedExtensionProvider {
	private static final String TAG = "AckProvider";
	
	@Override
	protected ExtensionElement createReturnExtension(String currentElement,
			String currentNamespace, Map attributeMap, List content) {
		// Each value stays 0, or null for the domain, when the map is null or lacks that key.
		long id = 0;
		long sts = 0;
		long uid = 0;
        String uidDomain = null;
		if(attributeMap != null) {
			// Numbers pass through Double first, so "12.0" or "1e3" are accepted and a fraction is
			// truncated (7.9 gives 7); non-numeric text throws NumberFormatException.
			if(attributeMap.containsKey("id"))
				id = Double.valueOf(String.valueOf(attributeMap.get("id"))).longValue();
			if(attributeMap.containsKey("sts"))
				sts = Double.valueOf(String.valueOf(attributeMap.get("sts"))).longValue();
			if(attributeMap.containsKey("uid-id"))
				uid = Double.valueOf(String.valueOf(attributeMap.get("uid-id"))).longValue();
            if(attributeMap.containsKey("uid-dom"))
                uidDomain = String.valueOf(attributeMap.get("uid-dom"));
        }
		return new AckExtension(id, sts,uid,uidDomain);
	}

}
