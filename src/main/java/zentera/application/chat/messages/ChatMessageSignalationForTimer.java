/*
 * Defines a timer variant of the signalation message that reuses its row, text and notification
 * behaviour but reports its own message type. In the chat screen it attaches two listeners to the
 * row. A long press goes to the shared contextual-action listener, and a tap goes to a local
 * listener that acts only while an action mode is already open. Its own CREATOR makes unparcelling
 * yield this subclass instead of the parent.
 */
package zentera.application.chat.messages;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.ChatActivity;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;

public class ChatMessageSignalationForTimer extends ChatMessageSignalation {
	private static final String TAG = "ChatMessageSignalationForTimer";

	public ChatMessageSignalationForTimer(long uid, String uidDomain, ContextualizableJid context, ZenteraUser interlocutorAccountId, String text, long creationTimeStamp, long sortingTimestamp, int status, String userLocation) {
		super(uid, uidDomain, context, interlocutorAccountId, text, creationTimeStamp, sortingTimestamp, status, userLocation);
	}

	public ChatMessageSignalationForTimer(Parcel source) {
		super(source);
	}

	@Override
	public int getMessageType() {
		return ChatMessageContract.TYPE_SIGNALATION_FOR_TIMER;
	}

	@Override
	public View getView(final ChatActivity mActivity, final int position, final View convertView, final ViewGroup container, ImageLoader imageLoader, XMPPManager xmppManager) {

		// The parent inflates a new row each time, so these listeners never pile up on a reused
		// view.
		View mView = super.getView(mActivity, position, convertView, container, imageLoader, xmppManager);

		// The position is captured at bind time, so the listener refers to the row index as it was
		// when this view was built.
		mView.setOnLongClickListener(new ChatMessage.CABLongClickListener(mActivity, mActivity.getMessagesBaseAdapter(), position, this));

		mView.setOnClickListener(new CABClickListener(mActivity, mActivity.getMessagesBaseAdapter(), position));

		return mView;
	}

	/**
	 * Click listener for the contextual action bar
	 */
	private class CABClickListener implements View.OnClickListener {
		/**
		 * This is a non-static inner class, so it also holds the enclosing message used in
		 * onClick.
		 */
		private ChatActivity mChatActivity;
		private ChatActivity.MessagesAdapter mMessagesListAdapter;
		private int position;

		public CABClickListener(ChatActivity mActivity, ChatActivity.MessagesAdapter mMessagesListAdapter, int position) {
			this.mChatActivity = mActivity;
			this.mMessagesListAdapter = mMessagesListAdapter;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// With no active action mode a tap does nothing, so selection can only start through
			// the long press.
			if (mMessagesListAdapter.getActionMode() != null) {
				// Passes the enclosing message, not the clicked view, so the adapter acts on this
				// message.
				mMessagesListAdapter.ActionModeAction(ChatMessageSignalationForTimer.this);
			}
		}
	}

	@Override
	public ContentValues createContentValues() {

		ContentValues cv = super.createContentValues();

		// The concatenation with "" makes a null value print as "null" instead of failing.
		Log.d(TAG, "" + cv);

		return cv;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public ChatMessageSignalationForTimer createFromParcel(Parcel source) {
			return new ChatMessageSignalationForTimer(source);
		}

		@Override
		public ChatMessageSignalationForTimer[] newArray(int size) {
			return new ChatMessageSignalationForTimer[size];
		}
	};
}
