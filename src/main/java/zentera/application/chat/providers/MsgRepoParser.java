/*
 * Parses a message-repository element into a GenericExtensionsWithAttributes that copies the
 * root's name, namespace and attributes. The parser must start on the root's start tag.
 * pareMsgRepoExtension reads child events until it meets an end tag with the root's name. It sends
 * each list child to parseListExtension, turns uid into a UidExtension, jid into a
 * SimpleGenericExentsion, and ts or newts into attribute-only extensions. Any other element is
 * treated as a leaf and stored as a name/value pair. The result is also stored in the
 * msgRepoExtension field, and each call replaces it.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.MessagesListExtension;
import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.extensions.UidExtension;
import zentera.application.utilis.Log;

public class MsgRepoParser {

    private static final String TAG = "MsgRepoParser";
    /**
     * Reassigned at the start of every parse, so it only ever refers to the latest result.
     */
    private GenericExtensionsWithAttributes msgRepoExtension;

    /**
     * The first end tag that carries the root's name stops the loop, at whatever depth it appears.
     */
    public GenericExtensionsWithAttributes pareMsgRepoExtension(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        String elementName = parser.getName();
        String namespace = parser.getNamespace();
        msgRepoExtension = new GenericExtensionsWithAttributes(elementName, namespace);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            msgRepoExtension.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        boolean done = false;
        String name = null;
        String value = null;
        SimpleGenericExentsion jidExtension = null;
        do {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // parseListExtension consumes events up to the list's own end tag, so this loop
                // never sees that end tag. That is why the pending leaf name is cleared here
                // instead of by the end-tag branch.
                if (parser.getName().equals(("list"))){
                    name = null;
                    msgRepoExtension.addPacketExtension(parseListExtension(parser));
                }
                else if (parser.getName().equals("uid")) {
                    // Long.valueOf throws NumberFormatException when uid-id is missing or not an
                    // integer. The timestamp is fixed at -1 and the sender at null.
                    msgRepoExtension.addPacketExtension(new UidExtension(Long.valueOf(parser.getAttributeValue(null, "uid-id")), parser.getAttributeValue(null, "uid-dom"), -1,null));
                }
                else if (parser.getName().equals("jid")){
                    // The jid extension is held back, not added yet, so that the text read before
                    // the next end tag can become its value.
                    jidExtension = new SimpleGenericExentsion(parser.getName(), null, null);
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        jidExtension.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                }
                else if (parser.getName().equals("ts") || parser.getName().equals("newts")){
                    GenericExtensionsWithAttributes tsExtension = new GenericExtensionsWithAttributes(parser.getName(), null);
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        tsExtension.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    msgRepoExtension.addPacketExtension(tsExtension);
                }
                else {
                    // Remembered as a candidate leaf. For <state>read</state>, the end tag matches
                    // the name and the code calls setValue("state", "read"). For <a><b>x</b></a>,
                    // the name becomes b and x is stored at </b>. At </a>, name is already null,
                    // so nothing is stored.
                    name = parser.getName();
                }
            }
            else if (eventType == XmlPullParser.TEXT) {
                // Only the most recent text event is kept. The value is reset at every end tag.
                value = parser.getText();
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName() != null && parser.getName().equals(elementName)) {
                    done = true;
                }
                else if (jidExtension != null){
                    jidExtension.setValue(value);
                    msgRepoExtension.addPacketExtension(jidExtension);
                    jidExtension = null;
                }
                else {
                    if (name != null && name.equals(parser.getName()) && value != null) {
                        msgRepoExtension.setValue(name, value);
                    }
                }
                // Clearing both fields after every end tag stops text from one element from being
                // applied to a later one.
                name = null;
                value = null;

            }
        } while (!done);

        Log.d(TAG, "parsed " + msgRepoExtension.toXML());
        return msgRepoExtension;
    }

    /**
     * Copies the list element's attributes, then collects each message child until the end tag
     * with the list's name.
     */
    private MessagesListExtension parseListExtension(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        String elementName = parser.getName();
        boolean done = false;
        MessagesListExtension mMessagesListExtension = new MessagesListExtension();
        for (int i =0 ; i< parser.getAttributeCount() ; i++ ){
            mMessagesListExtension.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        do {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("message")){
                    // PacketParserUtils.parseMessage consumes the message up to its end tag. If it
                    // throws, the error is logged, that message is dropped, and scanning continues
                    // from wherever the parser stopped.
                    try{
                        Message mMessage = PacketParserUtils.parseMessage(parser);
                        mMessagesListExtension.addMessage(mMessage);
                    }catch (Exception ex){
                        Log.e(TAG, "parseListExtension parseMessage Exception " + ex.getLocalizedMessage());
                    }

                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName() != null && parser.getName().equals(elementName)) {
                    done = true;
                }
            }
        } while (!done);
        return mMessagesListExtension;
    }
}
