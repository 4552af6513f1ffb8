/*
 * Parses a promotions element into a PromotionsExtension. Each child start tag under the root,
 * except one named list, is parsed as one promotion by parseSinglePromotion. Inside a promotion,
 * the first nested start tag names a field. A start tag that opens while a field name is pending
 * is parsed as an option by parseSingleOption. Each helper consumes events through its own end
 * tag, so the caller resumes right after it.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.PromotionExtension;
import zentera.application.chat.extensions.PromotionOptionsExtension;
import zentera.application.chat.extensions.PromotionsExtension;

public class PromotionsExtensionParser {

    private static final String TAG = "PromotionsExtensionParser";

    public PromotionsExtension partePromotionsExtension(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        String elementName = parser.getName();
        boolean done = false;
        PromotionsExtension mPromotionsExtension = new PromotionsExtension();
        do {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName() != null && parser.getName().equals(elementName)) {
                    done = true;
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                // A list wrapper is passed through: its children reach this branch as promotions,
                // and its end tag does not match the root.
                // <promotions><list><p>…</p></list></promotions> yields one promotion.
                if (parser.getName() == null || !parser.getName().equals("list")) {
                    mPromotionsExtension.addPromotionExtension(parseSinglePromotion(parser));
                }
            }
        } while (!done);
        return mPromotionsExtension;
    }

    private PromotionExtension parseSinglePromotion(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        String elementName = parser.getName();
        boolean done = false;
        String name = null;
        PromotionExtension mPromotionExtension = new PromotionExtension();
        // The options object is attached before parsing, so every promotion has one even when no
        // option appears.
        PromotionOptionsExtension mPromotionOptionsExtension = new PromotionOptionsExtension();
        mPromotionExtension.setOptions(mPromotionOptionsExtension);
        do {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                // Trace for <p><title>Sale</title><opts><o><k>v</k></o></opts></p>. title sets the
                // name, Sale is stored under it, and </title> clears it. opts sets the name, then
                // <o> goes to parseSingleOption, which stores k=v and returns at </o>. </opts>
                // clears the name, and </p> ends the loop.
                if (name == null) {
                    name = parser.getName();
                } else {
                    mPromotionOptionsExtension.addExtensions(parseSingleOption(parser));
                }
            } else if (eventType == XmlPullParser.TEXT) {
                String value = parser.getText();
                // Text that is only whitespace is skipped, so indentation between tags never
                // overwrites a field.
                if (name != null && value != null && !value.trim().isEmpty()) {
                    mPromotionExtension.setValue(name, value);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                name = null;
                if (parser.getName() != null && parser.getName().equals(elementName)) {
                    done = true;
                }
            }
        } while (!done);
        return mPromotionExtension;
    }

    /**
     * Creates an extension named after the option element, with a null namespace. Each child's
     * non-blank text is stored under the first child name still open. Text from deeper children is
     * therefore stored under that outer name.
     */
    private DefaultExtensionElement parseSingleOption(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        String elementName = parser.getName();
        boolean done = false;
        DefaultExtensionElement mDefaultPacketExtension = new DefaultExtensionElement(parser.getName(), null);
        String name = null;
        do {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                if (name == null) {
                    name = parser.getName();
                }
            } else if (eventType == XmlPullParser.TEXT) {
                String value = parser.getText();
                if (name != null && value != null && !value.trim().isEmpty()) {
                    mDefaultPacketExtension.setValue(name, value);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                name = null;
                if (parser.getName() != null && parser.getName().equals(elementName)) {
                    done = true;
                }
            }
        } while (!done);
        return mDefaultPacketExtension;
    }
}
