/*
 * Defines the "favorite" message property. PropertiesTask sends its key as the "n" attribute with
 * the "all-but-me" forward rule, and it is coloured with property_favorite for the local user.
 */
package zentera.application.chat.messages.properties;

import android.content.Context;

import zentera.application.R;

public class FavoriteProperty extends Property {
    public FavoriteProperty(long uId, String uIDDomain, String jabberId, long when, long clientTimestamp) {
		super(uId, uIDDomain, jabberId, null, when, clientTimestamp);
	}

	@Override
	public String getProperyKey() {
		return "favorite";
	}

	@Override
	public int getMySelfColor(Context context) {
		return context.getResources().getColor(R.color.property_favorite);
	}

	@Override
	public String getForwardRule() {
		return "all-but-me";
	}	    
}
