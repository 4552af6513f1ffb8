/*
 * Holds the media metadata of one message, such as size, server flag, local Uri, view dimensions,
 * length and video compression bounds, and inserts it as a row through the content resolver.
 * ChatMessageMedia.createMessageMediaInfo fills the basic fields. After a successful insert, the
 * new row id is read from the returned Uri.
 */
package zentera.application.chat.messages;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import zentera.application.chat.messages.contract.MessageMediaInfoContract;

public class ChatMessageMediaInfo {
	long _ID;

	long messageId;
	long mediaSize;
	long mediaLenght;
	long videoCompressionStart;
	long videoCompressionEnd;

	short mediaServer;

	Uri mediaUri; // uri locale

	String genericInfo;

	int viewWidth;
	int viewHeight;

	public ChatMessageMediaInfo saveInDatabase(Context context)
			throws IllegalStateException, NullPointerException, Exception {
		Uri uri = context.getContentResolver().insert(
				MessageMediaInfoContract.CONTENT_URI, createContentValues());

		// A null insert result becomes an IllegalStateException. Otherwise the Uri's last segment
		// is parsed as the id, and Integer.valueOf throws NumberFormatException if it is not
		// numeric.
		if (uri == null)
			throw new IllegalStateException("saveInDatabase uri returned null");
		else {
			this._ID = Integer.valueOf(uri.getLastPathSegment());
		}

		return this;
	}

	public ContentValues createContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("mediaSize", mediaSize);
		cv.put("mediaServer", mediaServer);
		cv.put("messageId", messageId);

		// mediaUri and genericInfo are left out of the insert when null. The numeric columns are
		// always written, with 0 where unset.
		if (mediaUri != null) {
			cv.put("mediaUri", mediaUri.toString());
		}

		cv.put("viewWidth", viewWidth);
		cv.put("viewHeight", viewHeight);
		cv.put("mediaLenght", mediaLenght);
		cv.put("videoCompressionStart",
				videoCompressionStart);
		cv.put("videoCompressionEnd", videoCompressionEnd);

		if (genericInfo != null) {
			cv.put("genericInfo", genericInfo);
		}

		return cv;
	}

}
