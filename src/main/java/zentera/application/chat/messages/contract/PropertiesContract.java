package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Contract for per-message properties, keyed by message uid, uid_domain and JabberID. A server and
 * a client timestamp are kept side by side, and FIELD_PROPERTY_KEY takes one of the PROP_KEY_*
 * strings.
 */
public class PropertiesContract {
	/** Database table name**/
	public static final String TABLE_NAME = "Properties";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					PropertiesContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	PropertiesContract.TABLE_NAME;
	
	/** uidMessage: primary key of the message **/	
	public static final String FIELD_UID_MESSAGE = "uidMessage";
	
	/** uid_domain: domain of the message uid **/	
	public static final String FIELD_UID_DOMAIN = "uid_domain";
	
	/** "jabberid" field tag **/
	public static final String FIELD_JABBER_ID = "jabberid";
	
	/** 
	 * timestamp: server timestamp, while field <BR> 
	 * 	FIELD_CLIENT_TIMESTAMP is the local one
	 * **/
	public static final String FIELD_TIMESTAMP= "timestamp";
	
	/** client_timestamp: local timestamp **/
	public static final String FIELD_CLIENT_TIMESTAMP= "client_timestamp";	
	
	/** field "propertyKey" indicate the type of property and can have as value
	 * PROP_KEY_*
	 * */
	public static final String FIELD_PROPERTY_KEY= "propertyKey";
	/** 
	 * FIELD_PROPERTY_VALUE: value string of the property
	 *   */
	public static final String FIELD_PROPERTY_VALUE= "properyValue";	
	
	
	/** 
	 * 	_ID: primary key
	 *   */
	public static final String FIELD_ID = "_ID";
	
	/**
	 * PROP_KEY_* strings are compared as stored text in the propertyKey column, so renaming one
	 * stops it matching rows already saved.
	 */
	public static final String PROP_KEY_DISPLAYED = "displayed";
	
	public static final String PROP_KEY_PLAYED = "played";
		
	public static final String PROP_KEY_RECEIPT = "receipt";
		
	public static final String PROP_KEY_LIKE = "like";
	public static final String PROP_KEY_DONTLIKE = "dontlike";
	public static final String PROP_KEY_FAVORITE = "favorite";
	public static final String PROP_KEY_PREFERRED = "preferred";

	public static final String PROP_KEY_NONE = "none";
	
	/**
	 * PROP_FORWARD_* are a separate set from the PROP_KEY_* keys, with the literal values "no" and
	 * "all-but-me".
	 */
	public static final String PROP_FORWARD_NO= "no";
	public static final String PROP_FORWARD_ALL_BUT_ME= "all-but-me";
}
