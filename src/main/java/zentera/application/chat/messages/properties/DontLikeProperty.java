/*
 * Defines the "dontlike" message property. PropertiesTask sends its key as the "n" attribute with
 * the "all-but-me" forward rule, and it is coloured with property_dontlike for the local user.
 */
package zentera.application.chat.messages.properties;

import android.content.Context;

import zentera.application.R;

public class DontLikeProperty extends Property{
	public DontLikeProperty(long uId, String uIDDomain, String jabberId, long when, long clientTimestamp) {
		super(uId, uIDDomain, jabberId, null, when, clientTimestamp);
	}
	

	@Override
	public String getProperyKey() {
		return "dontlike";
	}

	@Override
	public int getMySelfColor(Context context) {
		return context.getResources().getColor(R.color.property_dontlike);
	}

	@Override
	public String getForwardRule() {
		return "all-but-me";
	}	
}
