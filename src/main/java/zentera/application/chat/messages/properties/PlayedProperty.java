/*
 * Defines the "played" message property. PropertiesTask sends its key as the "n" attribute with
 * the "all-but-me" forward rule, and the local user sees it in the same grey as the displayed
 * property.
 */
package zentera.application.chat.messages.properties;

import android.content.Context;

import zentera.application.R;

public class PlayedProperty extends Property {

    public PlayedProperty(long uId, String uIDDomain, String jabberId, long when, long clientTimestamp) {
        super(uId, uIDDomain, jabberId, null, when, clientTimestamp);
    }

    @Override
    public String getProperyKey() {
        return "played";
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
