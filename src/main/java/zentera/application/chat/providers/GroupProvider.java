/*
 * Message-extension entry point for group elements. It delegates parsing to a new
 * GroupExtensionParser and wraps the resulting group in a NotificationExtension that is built with
 * a fixed group namespace.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.NotificationExtension;

/**
 * Parser for complex XML Object for managing Groups, manage the all Group XML
 * <ul>
 * <li>{@link zentera.application.chat.extensions.GroupPacketExension}</li>
 * </ul>
 * 
 */
public class GroupProvider extends ExtensionElementProvider {
	private static final String TAG = "GroupProvider";

	@Override
	public Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		// A fresh parser per call keeps its group field from carrying over between stanzas.
		GroupExtensionParser mGroupExtensionParser = new GroupExtensionParser();
		NotificationExtension notificationExtension = new NotificationExtension(
				"http://toctocapp.com/group");
		// parseGroupExtension consumes events up to the group's end tag, which is where Smack
		// expects a provider to leave the parser.
		notificationExtension.addPacketExtension(mGroupExtensionParser
				.parseGroupExtension(parser));
		return notificationExtension;
	}
}
