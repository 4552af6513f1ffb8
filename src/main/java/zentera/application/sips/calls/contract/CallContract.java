/*
 * Column names, content URI and MIME type for the provider's Call table, plus the codes stored in
 * its status column. Apart from STATUS_INCOMING, which is 0, every status is a distinct power of
 * two, so several can be OR-ed into one value and tested with a bit mask.
 */
package zentera.application.sips.calls.contract;

import android.net.Uri;

/**
 * Database information for CallLog data model
 *
 */
public class CallContract {

	public static final Uri	CONTENT_URI	= Uri
			.parse("content://zentera.application.provider/Call");
	public static final String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider.Call";
	public static final String		TABLE_NAME	= "Call";
	public static final String	FIELD_ID	= "_ID";
	public static final String	FIELD_TIMESTAMP	= "timestamp";
	public static final String	FIELD_DURATION	= "duration";
	public static final String	FIELD_CALLED	= "called";
	public static final String	FIELD_STATUS	= "status";
	
	public static final short	STATUS_READED		= 1;
	public static final short	STATUS_INCOMING		= 0;
	public static final short	STATUS_OUTGOING		= 2;
	public static final short	STATUS_MISSED		= 4;
	public static final short	STATUS_ZENTERA_FREE	= 8;
	public static final short	STATUS_ZENTERA_OUT	= 16;
	public static final short	STATUS_SIP			= 32;
	public static final short 	STATUS_NOTIFIED_IN_TAB	= 64;
	
	
	
	public static final int CALLS_LIMIT = 30;
	
}
