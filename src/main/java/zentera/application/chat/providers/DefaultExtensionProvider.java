/*
 * Parses an element with no dedicated provider into a DefaultExtensionElement. It walks the
 * parser's events until the end tag that carries the outer element's name, and stores each child's
 * text under that child's name.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.utilis.Log;

/**
 * Default packet provider, based on DefaultPacket Extension base class
 * 
 */
public class DefaultExtensionProvider extends ExtensionElementProvider {
	private static final String TAG = "DefaultExtensionProvider";
	
	@Override
	public Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		
		String elementName = parser.getName();
		String namespace = parser.getNamespace();
		
		Log.d(TAG, "parseExtension elementName "+ elementName + " namespace "+ namespace);
		
		boolean done = false;
		DefaultExtensionElement extension = new DefaultExtensionElement(elementName,namespace);
		// name holds the most recent start tag and is cleared at every end tag, so text that
		// follows a closed child is never attributed to it.
		String name = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				name = parser.getName();
			}
			// Empty text is skipped; if two children share a name, setValue is simply called again
			// with the later text.
			if (eventType == XmlPullParser.TEXT  && name!=null && parser.getText()!=null && !parser.getText().isEmpty()) {
				extension.setValue(name, parser.getText());
			}
			if (eventType == XmlPullParser.END_TAG) {
				name = null;
				if (parser.getName()!=null && parser.getName().equals(elementName)) {
					done = true;
				}
			}
		}
		
		return extension;
	}

}
