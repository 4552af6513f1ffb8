/*
 * A Smack extension provider that parses a wrapper element into a WrapperExtension with a flat
 * list of children. Each child start tag starts a SimpleGenericExentsion with the child's name,
 * namespace and attributes. The text that follows becomes its value. The child is added at the
 * next end tag, and the loop stops at an end tag with the root's name.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.extensions.WrapperExtension;

public class TCExtensionProvider extends ExtensionElementProvider {

    @Override
    public WrapperExtension parse(XmlPullParser xmlParser, int i) throws XmlPullParserException, IOException, SmackException {

        String elementName = xmlParser.getName();
        String namespace = xmlParser.getNamespace();
        WrapperExtension tcExtension = new WrapperExtension(elementName, namespace);
        boolean done = false;
        SimpleGenericExentsion mSimpleGenericExtension = null;
        while (!done){
            int eventType = xmlParser.next();

            if (eventType == XmlPullParser.START_TAG) {
                // A new start tag replaces any child that has not been finished. For
                // <a><b>x</b></a>, only b with value x is added.
                mSimpleGenericExtension = new SimpleGenericExentsion(xmlParser.getName() , xmlParser.getNamespace(), null);
                for (int ii = 0; ii < xmlParser.getAttributeCount(); ii++) {
                    mSimpleGenericExtension.setAttribute(xmlParser.getAttributeName(ii), xmlParser.getAttributeValue(ii));
                }

            }
            else if (eventType == XmlPullParser.TEXT) {
                if (mSimpleGenericExtension != null) {
                    mSimpleGenericExtension.setValue(xmlParser.getText());
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {

                if (mSimpleGenericExtension!= null){
                    tcExtension.addPacketExtension(mSimpleGenericExtension);
                    mSimpleGenericExtension = null;
                }
                // This is evaluated at every end tag. A child that shares the root's name would
                // end the parse.
                done = xmlParser.getName().equals(elementName);
            }

        }
        return tcExtension;
    }
}
