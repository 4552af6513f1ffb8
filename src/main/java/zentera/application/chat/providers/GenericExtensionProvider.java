/*
 * Parses a simple element into a SimpleGenericExentsion that holds its name, its namespace and a
 * single text value.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.SimpleGenericExentsion;

/**
 * Generic XMPPProvider to parse all the simple elements
 * 
 */
public class GenericExtensionProvider extends ExtensionElementProvider {
	
	@Override
	public Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
 
		String elementName = parser.getName();
		String nameSpace = parser.getNamespace();
		boolean done = false;
		// value keeps the last text event seen, so <x>a<y/>b</x> ends with "b", while an element
		// with no text leaves it null.
		String value = null;
		do {
			int eventType = parser.next();
			if(eventType == XmlPullParser.TEXT) {
				value = parser.getText();
			} else if (eventType == XmlPullParser.END_TAG) {
				// The loop stops at the first end tag that carries the outer element's name.
				if(parser.getName() !=null && parser.getName().equals(elementName)) {
					done = true;
				}
			}
				
		}while (!done);
		
		return new SimpleGenericExentsion(elementName, nameSpace, value);
	}

}
