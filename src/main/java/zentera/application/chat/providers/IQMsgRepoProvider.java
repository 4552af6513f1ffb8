package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.CustomIQRequest;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;

/**
 * IQMsg provider for MSg repo.
 * 
 */
public class IQMsgRepoProvider extends IQProvider{

	@Override
	public Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		// MsgRepoParser parses the whole element, and its returned extension is wrapped in a
		// CustomIQRequest.
		MsgRepoParser mMsgRepoParser = new MsgRepoParser();
		GenericExtensionsWithAttributes ex = mMsgRepoParser.pareMsgRepoExtension(parser);
		return new CustomIQRequest(ex);
	}

}
