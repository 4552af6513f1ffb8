/*
 * Parses a display element into a GenericExtensionsWithAttributes that carries the element's own
 * attributes. Each nested start tag is added as a flat child extension holding only that tag's
 * attributes.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;

public class DisplayProvider extends ExtensionElementProvider {

	@Override
	public Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		String elementName = parser.getName();
		String namespace = parser.getNamespace();
	
		GenericExtensionsWithAttributes displayExtension = new GenericExtensionsWithAttributes(elementName,namespace) ;
		// The outer attributes are copied before any event is consumed, while the parser still
		// sits on the outer start tag.
		for(int i =0 ;i<parser.getAttributeCount();i++) {
			displayExtension.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		boolean done = false ;
		// Nested tags at any depth become siblings under the display extension, with a null
		// namespace; their text content is ignored.
		do {
			int eventType = parser.next();
			if(eventType  == XmlPullParser.START_TAG) {
				GenericExtensionsWithAttributes uidExtension = new GenericExtensionsWithAttributes(parser.getName(),null);
				for(int i =0 ;i<parser.getAttributeCount();i++) {
					uidExtension.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				displayExtension.addPacketExtension(uidExtension);
			} else if (eventType  == XmlPullParser.END_TAG) {
				// Only an end tag carrying the outer element's name stops the loop, leaving the
				// parser on that tag.
				if(parser.getName().equals(elementName)){
					done = true ;
				}
			}
		} while (!done);
		return displayExtension;
	}

}
