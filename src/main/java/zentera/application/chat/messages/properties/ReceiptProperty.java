/*
 * Defines the receipt message property: it passes null for the fourth base-constructor argument,
 * identifies itself by the key "receipt", colours the local user's side with the app's secondary
 * grey, and reports the forward rule "all-but-me".
 */
package zentera.application.chat.messages.properties;

import android.content.Context;

import zentera.application.R;

public class ReceiptProperty extends Property {


    public ReceiptProperty(long uId, String uIDDomain, String jabberId, long when, long clientTimestamp) {
        super(uId, uIDDomain, jabberId, null, when, clientTimestamp);
    }

    @Override
    public String getProperyKey() {
        return "receipt";
    }

    @Override
    public int getMySelfColor (Context context) {
        return context.getResources().getColor(R.color.toctocapp_secondary_grey);
    }

    /**
     *
     * @return the forwarding rule for this property
     */
    @Override
    public String getForwardRule() {
        return "all-but-me";
    }

}
