/*
 * Defines a notice-style chat message that carries only text. Both getView overloads build a new
 * row from the signalation layout on each call and show the raw text in it, while the notification
 * methods unescape Java-style escapes first. Forwarding and task generation return null, so this
 * kind never produces a copy or a background task. A Parcel rebuilds it through the superclass
 * constructor and the CREATOR below.
 */
package zentera.application.chat.messages;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.utilis.Images.ImageLoader;

public class ChatMessageSignalation extends ChatMessage {
	private static final String TAG = "ChatMessageSignalation";

	public ChatMessageSignalation(long uid, String uidDomain, ContextualizableJid context, ZenteraUser interlocutorAccountId, String text, long creationTimeStamp, long sortingTimestamp, int status, String userLocation) {
		// The last two superclass arguments are fixed, so every signalation gets the same trailing
		// values whatever the caller supplies.
		super(uid, uidDomain, context, interlocutorAccountId, text, creationTimeStamp, sortingTimestamp, status, userLocation, Long.valueOf(-1), null);
	}

	public ChatMessageSignalation(Parcel source) {
		super(source);
	}

	@Override
	public int getMessageType() {
		return ChatMessageContract.TYPE_SIGNALATION;
	}

	@Override
	public View getView(ChatActivity mActivity, int position, View convertView, ViewGroup container, ImageLoader imageLoader, XMPPManager xmppManager) {
		// A fresh row is inflated on every call and convertView is not consulted, so the caller
		// always receives a new view.
		View mView = mActivity.getLayoutInflater().inflate(R.layout.message_segnalation_row, container, false);

		TextView messageText = (TextView) mView.findViewById(R.id.text);
		messageText.setText(text);

		return mView;
	}

	@Override
	public WorkerTask generateTask(Context mContext, XMPPManager mXMPPManager, LocalNotificator mLocalNotificator, TaskType taskType) {
		// Callers get null here and must handle the absence of a task for this type.
		return null;
	}

	@Override
	public View getView(Activity mActivity, int position, View convertView, ViewGroup container, ImageLoader imageLoader) {
		// Same rendering as the ChatActivity overload, for screens that are not the chat activity.
		View mView = mActivity.getLayoutInflater().inflate(R.layout.message_segnalation_row, container, false);

		TextView messageText = (TextView) mView.findViewById(R.id.text);
		messageText.setText(text);

		return mView;
	}

	@Override
	public ChatMessage cloneForForwarding(Context mContext, ZenteraUser newAccountDomainAndUserId, ContextualizableJid newContextualizedResource, boolean isSameAccountForwarding) {
		// signalation messages are not forwarded
		return null;
	}

	@Override
	public String getMessageForNotificationLine(Context mContext) {
		// Prefixes the sender alias and a colon. For example, alias A and stored text Hi\nthere (a
		// backslash then n) give "A: Hi", a real line break, then "there".
		return this.getAliasMessageForNotification(mContext) + ": " + StringEscapeUtils.unescapeJava(getText());
	}

	@Override
	public String getNotificationContentText(Context mContext) {
		return StringEscapeUtils.unescapeJava(getText());
	}

	@Override
	public boolean showInNotification() {
		// Signalations always appear in notifications.
		return true;
	}

	@Override
	public int getPropertiesDefaultColor(Context mContext) {
		return mContext.getResources().getColor(R.color.toctocapp_secondary_grey);
	}

	/**
	 * Android looks up a public static CREATOR to unparcel, and subclasses declare their own so
	 * the correct type is rebuilt.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public ChatMessageSignalation createFromParcel(Parcel source) {
			return new ChatMessageSignalation(source);
		}

		@Override
		public ChatMessageSignalation[] newArray(int size) {
			return new ChatMessageSignalation[size];
		}
	};

	@Override
	public int getCompactIconRapresentation() {
		// Zero and the null label below mean this type offers no compact icon or label.
		return 0;
	}

	@Override
	public String getCompactLabelRes(Context mContext) {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
