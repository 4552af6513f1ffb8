/*
 * Represents a message that the remote side deleted, built as a text message with an empty body
 * and a ttl of 0. Its displayed text is always the localized "message has been deleted" string. It
 * is never shown in notifications, and it reuses the text row from its superclass but hides the
 * options icon in social chat mode.
 */
package zentera.application.chat.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import zentera.application.BaseApplication;
import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.utilis.Images.ImageLoader;

public class ChatMessageDeleted extends ChatMessageText {

	public ChatMessageDeleted(long uid, String uidDomain, ContextualizableJid contextJid,
			ZenteraUser interlocutorJid, long creationTimeStamp,
			long sortingTimestamp, int status, String userLocation) {
		// The empty body and the zero ttl are fixed here. getText supplies the visible text
		// instead of this body.
		super(uid, uidDomain, contextJid, interlocutorJid, "", creationTimeStamp, sortingTimestamp, status, userLocation, 0L, null);
	}

	public ChatMessageDeleted(Parcel source) {
		super(source);
	}

	@Override
	public boolean showInNotification() {
		return false;
	}

	@Override
	public int getMessageType() {
		return ChatMessageContract.TYPE_DELETED_REMOTE;
	}

	@Override
	public String getText() {
		// Reads the string through the application singleton, since this method gets no Context.
		return BaseApplication.application.getString(R.string.message_has_been_deleted);
	}

	@Override
	public View getView(ChatActivity chatActivity, int position, View convertView, ViewGroup parent,
			ImageLoader imageLoader, XMPPManager xmppManager) {
		
		// Builds the normal text row first and then only adjusts it. Errors during the adjustment
		// are swallowed, so the row is still returned.
		View view = super.getView(chatActivity, position, convertView, parent, imageLoader, xmppManager);
		try {
			if (ZenteraConfigurationManager.useSocialChat()) {
				ImageView options = (ImageView) view.findViewById(R.id.message_options);
				options.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
		}
		return view;
	}

	public static final Parcelable.Creator<ChatMessageDeleted> CREATOR = new Parcelable.Creator<ChatMessageDeleted>() {
		@Override
		public ChatMessageDeleted createFromParcel(Parcel source) {
			return new ChatMessageDeleted(source);
		}

		@Override
		public ChatMessageDeleted[] newArray(int size) {
			return new ChatMessageDeleted[size];
		}
	};
}
