/*
 * Static helpers that exchange promotion requests with the server as XMPP IQ stanzas. Each helper
 * builds a PromotionsExtension holding one child element, wraps it in a CustomIQRequest through
 * prepareCustomIQRequest, and sends it with XMPPManager.sendIQForResult, using the IQ that call
 * returns. Listing uses an IQ get and returns the promotions extension from the response.
 * Activate, auto-extend, extend and close use an IQ set and report success as a boolean. Every
 * exception is printed and swallowed, so callers see null or false instead of an error.
 */
package zentera.application.promotions;

import org.jivesoftware.smack.packet.IQ;

import zentera.application.BaseApplication;
import zentera.application.chat.extensions.CustomIQRequest;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.IQChildElementXMLGenerator;
import zentera.application.chat.extensions.PromotionsExtension;
import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;

public class PromotionService {
    private static final String TAG = "PromotionService";

    /* ************ PROMOTIONS ************ */

    public static PromotionsExtension getPromotions(XMPPManager mXMPPManager) {
        // Stays null when sending throws, when the response is null (getExtension then throws and
        // is caught), or when the response has no promotions element in that namespace.
        PromotionsExtension mPromotionsExtension = null;
        PromotionsExtension mPromotionsExtensionRequest = new PromotionsExtension();
        // A single list child is the whole request body.
        mPromotionsExtensionRequest.addPacketExtension(new SimpleGenericExentsion("list", null, null));

        CustomIQRequest mCustomIQRequest = prepareCustomIQRequest(IQ.Type.get, mPromotionsExtensionRequest);

        try {
            IQ mIqResponse = mXMPPManager.sendIQForResult(mCustomIQRequest);
            // Lookup is by element name and namespace, so a response that uses a different
            // namespace yields null.
            mPromotionsExtension = (PromotionsExtension) mIqResponse.getExtension("promotions", "http://toctocapp.com/promotions");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mPromotionsExtension;

    }

    /**
     * Activation addresses the promotion by its promotion id. Auto-extend, extend and close
     * instead use the cdr id of an ActivePromotion. True only when the server answers with a
     * result IQ.
     */
    public static boolean activatePromotion(XMPPManager mXMPPManager, int promotionId) {
        // Stays false if anything throws; the response check itself guards against a null IQ.
        boolean result = false;
        PromotionsExtension mPromotionsExtension = new PromotionsExtension();

        GenericExtensionsWithAttributes mSimpleExtensionWithAttribute = new GenericExtensionsWithAttributes("promotion", null);
        mSimpleExtensionWithAttribute.addAttribute("id", String.valueOf(promotionId));
        mSimpleExtensionWithAttribute.addAttribute("action", "activate");

        mPromotionsExtension.addPacketExtension(mSimpleExtensionWithAttribute);

        CustomIQRequest mCustomIQRequest = prepareCustomIQRequest(IQ.Type.set, mPromotionsExtension);

        try {
            IQ mIqResponse = mXMPPManager.sendIQForResult(mCustomIQRequest);
            result = mIqResponse != null && mIqResponse.getType() == IQ.Type.result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Turns automatic extension on or off for an active promotion. The boolean goes out as the
     * text "true" or "false" in the value attribute. Returns true only for a result IQ; error
     * responses and exceptions give false.
     */
    public static boolean autoExtendPromotion(XMPPManager mXMPPManager, int cdrId, boolean value) {
        boolean result = false;
        PromotionsExtension mPromotionsExtension = new PromotionsExtension();

        GenericExtensionsWithAttributes mSimpleExtensionWithAttribute = new GenericExtensionsWithAttributes("promotion", null);
        mSimpleExtensionWithAttribute.addAttribute("cdr-id", String.valueOf(cdrId));
        mSimpleExtensionWithAttribute.addAttribute("action", "autoextend");
        mSimpleExtensionWithAttribute.addAttribute("value", String.valueOf(value));

        mPromotionsExtension.addPacketExtension(mSimpleExtensionWithAttribute);

        CustomIQRequest mCustomIQRequest = prepareCustomIQRequest(IQ.Type.set, mPromotionsExtension);

        try {
            IQ mIqResponse = mXMPPManager.sendIQForResult(mCustomIQRequest);
            result = mIqResponse != null && mIqResponse.getType() == IQ.Type.result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Asks for one extension of the active promotion with this cdr id. This method does not check
     * ActivePromotion.canExtend, so callers decide whether to send the request.
     */
    public static boolean extendPromotion(XMPPManager mXMPPManager, int cdrId) {
        boolean result = false;
        PromotionsExtension mPromotionsExtension = new PromotionsExtension();

        GenericExtensionsWithAttributes mSimpleExtensionWithAttribute = new GenericExtensionsWithAttributes("promotion", null);
        mSimpleExtensionWithAttribute.addAttribute("cdr-id", String.valueOf(cdrId));
        mSimpleExtensionWithAttribute.addAttribute("action", "extend");

        mPromotionsExtension.addPacketExtension(mSimpleExtensionWithAttribute);

        CustomIQRequest mCustomIQRequest = prepareCustomIQRequest(IQ.Type.set, mPromotionsExtension);

        try {
            IQ mIqResponse = mXMPPManager.sendIQForResult(mCustomIQRequest);
            result = mIqResponse != null && mIqResponse.getType() == IQ.Type.result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Asks the server to close the active promotion with this cdr id; success follows the same
     * result-IQ rule as the other set requests.
     */
    public static boolean closePromotion(XMPPManager mXMPPManager, int cdrId) {
        boolean result = false;
        PromotionsExtension mPromotionsExtension = new PromotionsExtension();

        GenericExtensionsWithAttributes mSimpleExtensionWithAttribute = new GenericExtensionsWithAttributes("promotion", null);
        mSimpleExtensionWithAttribute.addAttribute("cdr-id", String.valueOf(cdrId));
        mSimpleExtensionWithAttribute.addAttribute("action", "close");

        mPromotionsExtension.addPacketExtension(mSimpleExtensionWithAttribute);

        CustomIQRequest mCustomIQRequest = prepareCustomIQRequest(IQ.Type.set, mPromotionsExtension);

        try {

            IQ mIqResponse = mXMPPManager.sendIQForResult(mCustomIQRequest);
            result = mIqResponse != null && mIqResponse.getType() == IQ.Type.result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Domain and jabber id come from ZenteraConfigurationManager via BaseApplication.application,
     * which therefore has to be set before any request. The packet id is the current time in
     * milliseconds, so requests built within the same millisecond share an id.
     */
    private static CustomIQRequest prepareCustomIQRequest(IQ.Type type, IQChildElementXMLGenerator mIQChildElementXMLGenerator) {
        String to = ZenteraConfigurationManager.getOpenfireDomain(BaseApplication.application);
        String from = ZenteraConfigurationManager.getJabberId(BaseApplication.application) + "@" + to;
        String id = String.valueOf(System.currentTimeMillis());

        // The request carries the domain as its destination, the time-based id, the IQ type, and
        // the generator that writes the child element XML.
        return new CustomIQRequest(to, id, type, mIQChildElementXMLGenerator);
    }
}
