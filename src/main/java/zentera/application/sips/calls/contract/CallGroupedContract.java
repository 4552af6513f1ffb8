/*
 * Provider URI, MIME type, table name and column names for grouped call rows. The first five
 * column names repeat those of CallContract exactly, so code that reads a Call column by name
 * reads the same name here; unreaded is the only added column.
 */
package zentera.application.sips.calls.contract;

import android.net.Uri;

/**
 * Database information for CallLogGrouped data model
 *
 */
public class CallGroupedContract {

	public static final Uri	CONTENT_URI	= Uri
			.parse("content://zentera.application.provider/GroupCall");
	public static final String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider.GroupCall";
	public static final String		TABLE_NAME	= "GroupCall";
	public static final String	FIELD_ID	= "_ID";
	public static final String	FIELD_TIMESTAMP	= "timestamp";
	public static final String	FIELD_DURATION	= "duration";
	public static final String	FIELD_CALLED	= "called";
	public static final String	FIELD_STATUS	= "status";
	public static final String	FIELD_UNREADED	= "unreaded";
	
}
