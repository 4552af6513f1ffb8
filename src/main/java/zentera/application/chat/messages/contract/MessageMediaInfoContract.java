package zentera.application.chat.messages.contract;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Contract for the MessageMediaInfo table, holding the media server outcome, file uri, length,
 * size, view dimensions and video compression start and end for a message.
 */
public class MessageMediaInfoContract {
	/** Database table name**/
	public static final String TABLE_NAME = "MessageMediaInfo";
	
	/** Content URI **/
	public static final Uri CONTENT_URI =
			Uri.parse("content://zentera.application.provider/" +
					MessageMediaInfoContract.TABLE_NAME);
	/** MIME type for a single record **/
	public static final String MIME_TYPE =
			ContentResolver.CURSOR_ITEM_BASE_TYPE+"/zentera.application.provider."+	MessageMediaInfoContract.TABLE_NAME;

	/**
	 * FIELD_MESSAGE_ID: unique identification of the message
	 */
	public static final String FIELD_MESSAGE_ID = "messageId";
	
	/**
	 * FIELD_MEDIA_INFO_ID: identifier of the media info
	 */
	public static final String FIELD_MEDIA_INFO_ID = "mediaInfoID";
	
	/**
	 * FIELD_MEDIA_SERVER: media server field tag
	 */
	public static final String FIELD_MEDIA_SERVER = "mediaServer";
	
	/**
	 * FIELD_GENERIC_INFO: generic info used in different context to save different type of informations
	 */
	public static final String FIELD_GENERIC_INFO = "genericInfo";
	
	/**
	 * FIELD_MEDIA_URI: uri of the media file 
	 */
	public static final String FIELD_MEDIA_URI = "mediaUri";	
	
	/**
	 * FIELD_MEDIA_LENGHT: lenght of the media
	 */
	public static final String FIELD_MEDIA_LENGHT = "mediaLenght";
	

	/**
	 * FIELD_ID: primary key
	 */
	public static final String FIELD_ID = "_ID";
	
	/**
	 * These outcome codes are declared as short: FAILED is 0 and ACCEPTED is 1. The column strings
	 * in this class, spelling included, must match the stored schema exactly.
	 */
	public static final short MEDIA_SERVER_FAILED =0; 
	public static final short MEDIA_SERVER_ACCEPTED=1; 
	/** 
	 * FIELD_FILE_SIZE: size of the media file
	 * */
	public static final String FIELD_FILE_SIZE = "mediaSize";
	
	
	/**
	 * Contain the view width of Video/Photo
	 */
	public static final String FIELD_VIEW_WIDTH = "viewWidth";
	/**
	 * Contain the view height of Video/Photo
	 */
	public static final String FIELD_VIEW_HEIGHT = "viewHeight";
	
	/** The start of the video compression **/
	public static final String FIELD_VIDEO_COMPRESSION_START = "videoCompressionStart";
	
	/** The end of the video compression **/
	public static final String FIELD_VIDEO_COMPRESSION_END = "videoCompressionEnd";
}
