/*
 * Defines the "preferred" message property, coloured with property_preferred for the local user.
 * Unlike the like, favorite and other properties here, its forward rule is "no", which
 * PropertiesTask sends as the "forward" attribute.
 */
package zentera.application.chat.messages.properties;

import android.content.Context;

import zentera.application.R;

public class PreferredProperty extends Property {

    public PreferredProperty(long uId, String uIDDomain, String jabberId, long when, long clientTimestamp) {
        super(uId, uIDDomain, jabberId, null, when, clientTimestamp);
    }

    @Override
    public String getProperyKey() {
        return "preferred";
    }

    @Override
    public int getMySelfColor(Context context) {
        return context.getResources().getColor(R.color.property_preferred);
    }

    @Override
    public String getForwardRule() {
        return "no";
    }
}
