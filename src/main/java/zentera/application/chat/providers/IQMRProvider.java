/*
 * Parses an IQ child into a CustomIQRequest with a three-level state machine. The first nested
 * start tag opens an MRExtension and the next one opens an element extension that carries its
 * attributes. Deeper tags either pass a tc element to TCExtensionProvider or become named text
 * values. Closing tags pop the levels in order: each element extension is attached to its
 * MRExtension, and each MRExtension to the IQ, until the child's own end tag ends the loop.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.CustomIQRequest;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.MRExtension;

/**
 * Returns the MR IQ , manage attribute and multiple values extensions.
 * 
 */
public class IQMRProvider extends IQProvider {

	@Override
	public Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		String elementName = parser.getName();
		String nameSpace = parser.getNamespace();
		boolean done = false;
		CustomIQRequest customIQ = new CustomIQRequest(elementName, nameSpace);
		MRExtension mrExtension = null;
		GenericExtensionsWithAttributes elementExtension = null;
		String lastName = null;
		do {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				// The level is picked by which holder is null; <q><mr><item
				// a="1"><n>x</n></item></mr></q> gives mr as the MRExtension, item with attribute
				// a as the element extension, and n stored with value x.
				if (mrExtension == null) {
					mrExtension = new MRExtension(parser.getName());
				} else if (elementExtension == null) {
					elementExtension = new GenericExtensionsWithAttributes(
							parser.getName(), parser.getNamespace());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						elementExtension.addAttribute(
								parser.getAttributeName(i),
								parser.getAttributeValue(i));
					}
				} else if (parser.getName().equals("tc")) {
					// manage tc extension
					TCExtensionProvider txExtensionProvider = new TCExtensionProvider();
					// The parser is handed over on the tc start tag, and the result is attached to
					// the current element extension.
					elementExtension.addPacketExtension(txExtensionProvider
							.parse(parser, initialDepth));
				} else {
					lastName = parser.getName();
				}

			} else if (eventType == XmlPullParser.TEXT) {
				// lastName is cleared after any text event, so only the first text after a child
				// tag is kept, and text outside an element extension is dropped.
				if (lastName != null && elementExtension != null) {
					elementExtension.setValue(lastName, parser.getText());
				}
				lastName = null;
			} else if (eventType == XmlPullParser.END_TAG) {
				// The element check runs before the MR check, so a closing tag is matched to the
				// innermost open level first.
				if (elementExtension != null
						&& elementExtension.getElementName().equals(
								parser.getName())) {
					mrExtension.addExtensionElement(elementExtension);
					elementExtension = null;
				} else if (mrExtension != null
						&& mrExtension.getElementName().equals(parser.getName())) {
					customIQ.addExtension(mrExtension);
					mrExtension = null;
				} else if (elementName.equals(parser.getName())) {
					done = true;
				}

			}
		} while (!done);
		return customIQ;
	}

}
