/*
 * A Smack extension provider that turns a notification element into a NotificationExtension with a
 * fixed namespace. parse reads child events until an end tag with the root's name. It sends three
 * known child kinds to helpers and ignores all other children. The pending and joined helpers only
 * read attributes at the current start tag and do not move the parser. Any children inside those
 * elements therefore flow back through this loop. The delivery-failure helper reads through to its
 * own end tag.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.NotificationExtension;
import zentera.application.chat.extensions.PendingExtension;

public class NotificationProvider extends ExtensionElementProvider {


    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        // The namespace is fixed here instead of being taken from the parser.
        NotificationExtension notificationExtension = new NotificationExtension("http://toctocapp.com/notifications");
        String elementName = parser.getName();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("pending")) {
                    notificationExtension.addPacketExtension(managePendingExtension(parser));
                }
                else if (parser.getName().equals("toctocnetjoined")) {
                    notificationExtension.addPacketExtension(manageZenteraJoinedExtension(parser));
                }
                else if (parser.getName().equals("delivery-failed")) {
                    notificationExtension.addPacketExtension(managetDeliveryFailed(parser));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName() != null && parser.getName().equals(elementName)) {
                    done = true;
                }
            }
        }
        return notificationExtension;
    }

    /**
     * count stays 0 when the attribute is absent. "3" gives 3, while a non-integer such as "x"
     * makes Integer.valueOf throw NumberFormatException. alias is null when it is absent.
     */
    public ExtensionElement managePendingExtension(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        int count = 0;
        if (parser.getAttributeValue(null,"count") != null){
            count = Integer.valueOf(parser.getAttributeValue(null,"count"));
        }
        String alias = parser.getAttributeValue(null,"alias");
        return new PendingExtension(count, alias);
    }

    public ExtensionElement manageZenteraJoinedExtension(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {

       String phone = parser.getAttributeValue(null,"phone");
        // Uses a fixed element name and a null namespace. Only the attributes that are present are
        // copied, so an absent attribute is left out instead of being stored as null.
        GenericExtensionsWithAttributes mGeneric = new GenericExtensionsWithAttributes("toctocnetjoined", null);
        if (phone != null) {
            mGeneric.addAttribute("phone", phone);
        }

        String newuser = parser.getAttributeValue(null,"newuser");
        if (newuser != null) {
            mGeneric.addAttribute("newuser", newuser);
        }

        String domain = parser.getAttributeValue(null,"domain");
        if (domain != null) {
            mGeneric.addAttribute("domain", domain);
        }

        return mGeneric;
    }


    /**
     * The loop begins with next(), so the delivery-failed element's own attributes are never read.
     * Every nested start tag before the matching end tag adds its attributes to this one flat
     * extension.
     */
    public ExtensionElement managetDeliveryFailed(XmlPullParser parser)  throws XmlPullParserException, IOException, SmackException {
        String elementName = parser.getName();
        GenericExtensionsWithAttributes mGeneric = new GenericExtensionsWithAttributes(elementName, "http://toctocapp.com/uid");
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    mGeneric.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }

            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(elementName)) {
                    done = true;
                }
            }
        }
        return mGeneric;
    }
}
