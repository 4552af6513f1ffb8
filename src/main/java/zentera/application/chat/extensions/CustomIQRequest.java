/*
 * An IQ whose child element comes from an optional generator. The generator's element name and
 * namespace go to the IQ base at construction, and when Smack serializes the stanza, the
 * generator's builder takes the place of the default one.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.packet.IQ;

public class CustomIQRequest extends IQ {

    private static final String TAG = "CustomIQRequest";

    private IQChildElementXMLGenerator mIQChildElementXMLGenerator;

    public CustomIQRequest() {
        this(null);
    }

    public CustomIQRequest(String childElement, String childNamespace) {
        super(childElement, childNamespace);
    }

    /**
     * Accepts a null generator, in which case the child name and namespace are both null.
     */
    public CustomIQRequest(IQChildElementXMLGenerator iQChildElementXMLGenerator) {
        super(iQChildElementXMLGenerator!=null?iQChildElementXMLGenerator.getElementName():null, iQChildElementXMLGenerator!=null?iQChildElementXMLGenerator.getNamespace():null);
        this.mIQChildElementXMLGenerator = iQChildElementXMLGenerator;
    }

    public CustomIQRequest(String to, String id, Type type, IQChildElementXMLGenerator iQChildElementXMLGenerator) {
        this(iQChildElementXMLGenerator);
        this.setType(type);
        this.setTo(to);
        this.setStanzaId(id);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // When a generator exists, the builder passed in is dropped and the generator's own
        // builder is returned instead. Without a generator, the open tag is only closed, which
        // leaves an empty child.
        if (mIQChildElementXMLGenerator != null)
            xml = mIQChildElementXMLGenerator.generateIQChildElement();
        else
            xml.rightAngleBracket();

        return xml;
    }

    public IQChildElementXMLGenerator getIQChildElementXMLGenerator(){
        return mIQChildElementXMLGenerator;
    }
}
