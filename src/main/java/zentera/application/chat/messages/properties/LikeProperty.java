/*
 * Defines the "like" message property. PropertiesTask sends its key as the "n" attribute with the
 * "all-but-me" forward rule, and it is coloured with property_like for the local user.
 */
package zentera.application.chat.messages.properties;

import android.content.Context;

import zentera.application.R;

public class LikeProperty extends Property{
	public LikeProperty(long uId, String uIDDomain, String jabberId, long when, long clientTimestamp) {
		super(uId, uIDDomain, jabberId, null, when, clientTimestamp);
	}

	@Override
	public String getProperyKey() {
		return "like";
	}

	@Override
	public int getMySelfColor(Context context) {
		return context.getResources().getColor(R.color.property_like);
	}

	@Override
	public String getForwardRule() {
		return "all-but-me";
	}	
}
