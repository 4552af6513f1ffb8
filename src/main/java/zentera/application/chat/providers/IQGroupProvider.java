/*
 * IQ entry point for group elements. It parses the child with a new GroupExtensionParser and wraps
 * the resulting group in a CustomIQRequest.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.CustomIQRequest;
import zentera.application.chat.extensions.GroupPacketExension;

public class IQGroupProvider extends IQProvider {
	
	@Override
	public Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
	
		GroupExtensionParser mGroupExtensionParser = new GroupExtensionParser();
		// Group IQs and group notifications go through the same parser, so both carry an identical
		// GroupPacketExension structure.
		GroupPacketExension childElemnt = mGroupExtensionParser.parseGroupExtension(parser);
		return new CustomIQRequest(childElemnt);

	}

}
