/*
 * Wraps one ChatMessage as a receipt list row, handing view creation entirely to the message's own
 * getView along with the stored activity and image loader.
 */
package zentera.application.ui.chat.receipts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.utilis.Images.ImageLoader;

@Deprecated
public class MessageRow extends Row {
	
	private Activity mActivity;
	@Deprecated
	private ChatMessage mChatMssage;
	private ImageLoader mImageLoader;

	public MessageRow(Activity activity, ChatMessage chatMessage, ImageLoader imageLoader) {
		mActivity = activity;
		mChatMssage = chatMessage;
		mImageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position, convertView and parent pass through unchanged, so whether a view is reused is
		// decided by the message.
		return mChatMssage.getView(mActivity, position, convertView, parent, mImageLoader);
	}
	

}
