/*
 * Parses an element into a GenericExtensionsWithAttributes that holds the element's attributes
 * plus the text of its children, keyed by child name.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;

public class M2Provider extends ExtensionElementProvider{
	
	@Override
	public Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		String elementName = parser.getName();
		String namespace = parser.getNamespace();
		GenericExtensionsWithAttributes m2Extension = new GenericExtensionsWithAttributes(
				elementName, namespace);
		// Attributes are read first, while the parser still sits on the element's start tag.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			m2Extension.addAttribute(parser.getAttributeName(i),parser.getAttributeValue(i));
		}

		boolean done = false;
		String child = null;
		String value = null;
		do {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				child = parser.getName();
			} else if (eventType == XmlPullParser.TEXT) {
				value = parser.getText();
			} else if (eventType == XmlPullParser.END_TAG) {
				// A value is stored only when the closing tag matches the last opened child,
				// ignoring case; <m2 k="1"><a>x</a></m2> stores a=x, and an empty <a/> stores
				// nothing.
				if (child != null && value != null) {
					if (child.equalsIgnoreCase(parser.getName())) {
						m2Extension.setValue(child, value);
						value = null;
						child = null;
					}
				}
				// The loop stops at the first end tag whose name matches the outer element,
				// ignoring case.
				if (parser.getName().equalsIgnoreCase(elementName)) {
					done = true;
				}
			}
			
		} while (!done);

		return m2Extension;
	}

}
