/*
 * A Smack extension provider that parses a restore element with two levels. It copies the root's
 * name, namespace and attributes. Each direct child becomes an action extension. Every start tag
 * inside that child becomes an attribute-only sub-extension of the action. An action is added to
 * the result when its end tag arrives. Text is ignored throughout.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;

public class RestoreProvider extends ExtensionElementProvider {

    private static final String TAG =  "RestoreProvider";

    @Override
    public Element parse(XmlPullParser xmlParser, int i) throws XmlPullParserException, IOException, SmackException {
        String elementName = xmlParser.getName();
        String namespace = xmlParser.getNamespace();
        GenericExtensionsWithAttributes restoreExtension = new GenericExtensionsWithAttributes(elementName, namespace);
        boolean done = false;
        String name = null;
        GenericExtensionsWithAttributes actionExtension = null;
        for (int ii = 0; ii < xmlParser.getAttributeCount(); ii++) {
            restoreExtension.addAttribute(xmlParser.getAttributeName(ii), xmlParser.getAttributeValue(ii));
        }

        while (!done){
            int eventType = xmlParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // A null name means no action is open, so this start tag begins a new one.
                if (name==null){
                    name= xmlParser.getName();
                    actionExtension = new GenericExtensionsWithAttributes(name, null);
                }
                else {
                    // Elements at any depth inside the action are flattened into it.
                    // <restore><chat><m id="1"/><m id="2"/></chat></restore> yields one chat
                    // action with two m children.
                    GenericExtensionsWithAttributes messageExtension =  new GenericExtensionsWithAttributes(xmlParser.getName(), null);
                    for (int ii = 0; ii < xmlParser.getAttributeCount(); ii++) {
                        messageExtension.addAttribute(xmlParser.getAttributeName(ii), xmlParser.getAttributeValue(ii));
                    }
                    actionExtension.addPacketExtension(messageExtension);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // The first end tag with the action's name closes it. That also applies to a
                // nested element that shares the action's name.
                if (name != null && xmlParser.getName().equals(name)) {
                    restoreExtension.addPacketExtension(actionExtension);
                    actionExtension = null;
                    name = null;
                }
                else if (xmlParser.getName().equals(elementName)) {
                    done = true;
                }
            }

        }

        return restoreExtension;
    }

}
