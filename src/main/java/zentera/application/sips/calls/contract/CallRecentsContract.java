/*
 * Provider URI, MIME type and column names for the recentCallView source. Its columns mix plain
 * call columns with prefixed ones such as Call_STATUS, INFO_STATUS and Contact_ALIAS, and code
 * that looks columns up by name relies on these exact strings.
 */
package zentera.application.sips.calls.contract;

import android.net.Uri;

public class CallRecentsContract {
	public static final Uri	CONTENT_URI	= Uri
			.parse("content://zentera.application.provider/recentCallView");
	public static final String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider.recentCallView";
	public static final String	TABLE_NAME	= "recentCallView";
	public static final String	FIELD_CALLED	= "called";
	public static final String	FIELD_DURATION	= "duration";
	public static final String	FIELD_TIMESTAMP	= "timestamp";
	public static final String	FIELD_INFO_STATUS	= "INFO_STATUS";
	public static final String	FIELD_CALL_STATUS	= "Call_STATUS";
	public static final String	FIELD_VALUE	= "value";
	public static final String	FIELD_CONTACT_ID = "Contact_ID";
	public static final String	FIELD_CONTACT_ALIAS = "Contact_ALIAS";
	public static final String	FIELD_UNREADED	= "unreaded";
}
