/*
 * A row of the message properties list that hands drawing to the ChatMessage itself. It passes
 * along the image loader given at construction and the activity kept by AdapterRow.
 */
package zentera.application.ui.chat.properties;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.ui.chat.properties.notifications.AdapterRow;
import zentera.application.utilis.Images.ImageLoader;

/**
 * The message itself, drawn by the message as in the chat.
 */
public class MessageRow extends AdapterRow {

	private ChatMessage mChatMessage;
	private ImageLoader mImageLoader;

	public MessageRow(Activity activity, ChatMessage chatMessage, ImageLoader imageLoader) {
		super(activity);
		mChatMessage = chatMessage;
		mImageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is passed through unchanged, and ListAdapter always passes null here, so the
		// message builds a new view on every call.
		return mChatMessage.getView(mActivity, position, convertView, parent, mImageLoader);
	}
}
