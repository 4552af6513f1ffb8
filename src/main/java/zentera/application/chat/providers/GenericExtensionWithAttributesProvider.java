/*
 * Turns an embedded element's attribute map into a GenericExtensionsWithAttributes named after the
 * element. Nested content in the list is ignored.
 */
package zentera.application.chat.providers;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;

/***
 * Generic Extension with attribute provider,
 * On parsing from XML it creates a Generic extension with the element's Attributes
 * 
 */
public class GenericExtensionWithAttributesProvider extends EmbeddedExtensionProvider {

	@Override
	protected ExtensionElement createReturnExtension(String currentElement,
			String currentNamespace, Map attributeMap, List content) {
         GenericExtensionsWithAttributes mGenericExtensionsWithAttributes = new  GenericExtensionsWithAttributes(currentElement, currentNamespace);
  	    // Keys and values go through String.valueOf, so a null value is stored as the text "null";
  	    // attributeMap must be non-null.
  	    for(Object key:attributeMap.keySet()) {
  	    	mGenericExtensionsWithAttributes.addAttribute(String.valueOf(key), String.valueOf(attributeMap.get(key)));
  	    }

  	    return mGenericExtensionsWithAttributes;
	}
}
