/*
 * A Smack IQ provider. It parses the payload with a new PromotionsExtensionParser and wraps the
 * resulting PromotionsExtension in a CustomIQRequest. It passes the extension to the constructor
 * and also adds it as a packet extension.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.CustomIQRequest;
import zentera.application.chat.extensions.PromotionsExtension;

public class PromotionsIQProvider extends IQProvider {
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        PromotionsExtensionParser mPromotionsExtensionParser= new PromotionsExtensionParser();
        PromotionsExtension mPromotionsExtension = mPromotionsExtensionParser.partePromotionsExtension(parser);
        CustomIQRequest customIqRequest = new CustomIQRequest(mPromotionsExtension);
        customIqRequest.addExtension(mPromotionsExtension);
        return customIqRequest;
    }
}
