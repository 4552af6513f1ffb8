/*
 * Defines the "displayed" message property. PropertiesTask sends its key as the "n" attribute and
 * its forward rule as "all-but-me", and the local user sees it in the grey secondary colour.
 */
package zentera.application.chat.messages.properties;

import android.content.Context;

import zentera.application.R;

public class DisplayedProperty extends Property {


    public DisplayedProperty(long uId, String uIDDomain, String jabberId, long when, long clientTimestamp) {
        super(uId, uIDDomain, jabberId, null, when, clientTimestamp);
    }

    @Override
    public String getProperyKey() {
        return "displayed";
    }

    @Override
    public int getMySelfColor(Context context) {
        return context.getResources().getColor(R.color.toctocapp_secondary_grey);
    }

    @Override
    public String getForwardRule() {
        return "all-but-me";
    }
}
