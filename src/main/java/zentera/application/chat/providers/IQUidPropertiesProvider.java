/*
 * Parses an IQ child into a CustomIQRequest holding standalone text values and attribute-bearing
 * groups. A when tag is always handled as a text child. Any other start tag opens a
 * GenericExtensionsWithAttributes with its attributes when no group is open, and otherwise becomes
 * one of that group's named values. When the group closes it is added to the IQ, and the next
 * non-when tag opens a new group. Name matching ignores case throughout.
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
import zentera.application.chat.extensions.SimpleGenericExentsion;

public class IQUidPropertiesProvider extends IQProvider {

	@Override
	public Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		
		String elementName = parser.getName();
        String namespace = parser.getNamespace();
        
        CustomIQRequest iqRequest = new CustomIQRequest(elementName, namespace);
        GenericExtensionsWithAttributes pExt = null ;
        
        String lastChildName = null ;
        boolean done = false ;
        do {
        	int eventType = parser.next();
        	
        	if(eventType == XmlPullParser.START_TAG ) {
        		
        		// when is tested first so it never opens a group; <q><when>5</when><p
        		// a="x"><k>v</k></p></q> adds when=5 as a SimpleGenericExentsion, then p with
        		// attribute a and value k=v.
        		if(parser.getName().equalsIgnoreCase("when")){
        			lastChildName = parser.getName();
        		}else if(pExt== null){
        			pExt = new GenericExtensionsWithAttributes(parser.getName(), null);
                    for(int i =0;i<parser.getAttributeCount();i++){
                    	pExt.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
        		}else {
        			lastChildName = parser.getName();
        		}
        	}else if(eventType == XmlPullParser.TEXT ) {
        		// Text with no open group becomes a standalone simple extension on the IQ;
        		// otherwise it is stored on the group under the pending name.
        		if(lastChildName != null && parser.getText()!= null){
        			if(pExt != null)
        				pExt.setValue(lastChildName, parser.getText());
        			else {
        				iqRequest.addExtension(new SimpleGenericExentsion(lastChildName, null, parser.getText()));
        			}
        		}	
        	}else if(eventType == XmlPullParser.END_TAG ) {
        		// A child's end tag only clears the pending name; the group closes when its own
        		// name comes back, and the IQ child's end tag ends the loop.
        		if(lastChildName!=null && lastChildName.equalsIgnoreCase(parser.getName())) {
        			lastChildName =  null ;
        			
        		}else if(pExt!= null && pExt.getElementName().equalsIgnoreCase(parser.getName())) {
        			iqRequest.addExtension(pExt);
        			pExt = null ;
        		}else if(parser.getName().equalsIgnoreCase(elementName)) {
        			done = true ;
        		}
        	}
        	
        }while (!done);
		return iqRequest;
	}

}
