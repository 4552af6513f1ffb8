/*
 * Provider URI, MIME type, table and column names for stored tutorial rows, each identified by a
 * tutorialKey and a position.
 */
package zentera.application.tutorial;

import android.net.Uri;

public class TutorialContracts {
	public static final Uri	CONTENT_URI	= Uri
			.parse("content://zentera.application.provider/tutorial");
	public static final String MIME_TYPE = "vnd.android.cursor.item/zentera.application.provider.tutorial";
	public static final String		TABLE_NAME	= "tutorial";
	public static final String	FIELD_ID	= "_ID";
	public static final String	FIELD_STATUS	= "status";
	public static final String	FIELD_TUTORIAL_KEY	= "tutorialKey";
	public static final String FIELD_POSITION = "position";
	
	/**
	 * The only status codes defined for the status column: 1 for created and 2 for displayed.
	 */
	public static final int STATUS_CREATED = 1;
	public static final int STATUS_DISPLAYED = 2;
}
