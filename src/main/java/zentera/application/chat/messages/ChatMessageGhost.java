/*
 * Carries ghost-activity data for a contact as a ChatMessage subtype that is never rendered or
 * announced. Both getView overloads, the notification texts, the compact label, the forwarding
 * clone and the task factory return null. The compact icon is 0, and hasTime and
 * showInNotification return false. Instances come either from the public constructor or from a
 * Parcel through CREATOR.
 */
package zentera.application.chat.messages;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.utilis.Images.ImageLoader;

/**
 * 
 * this class is not a real chat message but just a container data class. 
 * This container is used to modify and manage the informations regarding Ghost Chat Messages.
 *
 */
public class ChatMessageGhost extends ChatMessage {

	/**
	 * 
	 * @param mChattableLocalJId the contact that publish the ghost activity
	 * @param creationTimeStamp the time stamp of the ghost activity
	 * @param status the status of the ghost activity
	 */
	public ChatMessageGhost(ContextualizableJid mChattableLocalJId,long creationTimeStamp,long sortingTimestamp,int status) {
		// Fixes uid 0, a null domain, no interlocutor, empty text and a null location, so only the
		// contact, the two timestamps and the status come from the caller.
		super(0,null,mChattableLocalJId,null,"",creationTimeStamp,sortingTimestamp,status,null,Long.valueOf(-1),null);
	}

	@Override
	public int getPropertiesDefaultColor(Context context) {return context.getResources().getColor(R.color.toctocapp_secondary_grey);}

	@Override
	public View getView(ChatActivity mActivity, int position,
			View convertView, ViewGroup parent, ImageLoader imageLoader,
			XMPPManager xmppManager) {	return null; }

	@Override
	public View getView(Activity mActivity,int position,View convertView,ViewGroup parent, ImageLoader imageLoader) {return null; }

	@Override
	public String getNotificationContentText(Context mContext) {
		return null;
	}

	@Override
	public String getMessageForNotificationLine(Context mContext) {
		return null;
	}

	@Override
	public boolean showInNotification() {
		// Returning false keeps ghost entries out of notifications, unlike the domain transfer
		// message, which returns true.
		return false;
	}


	@Override
	public boolean hasTime() {
		// Reports no time for this entry even though a creation timestamp is stored.
		return false;
	}

	public ChatMessageGhost(Parcel p) {
		super(p);
	}

	@Override
	public int getMessageType() {	return ChatMessageContract.TYPE_GHOST;	}

	@Override
	public int getCompactIconRapresentation() {return 0;}

	@Override
	public String getCompactLabelRes(Context mContext) {return null;}

	@Override
	public WorkerTask generateTask(Context context,XMPPManager mXMPPManager,LocalNotificator localNotificator,TaskType taskType) {
		return null;
	}

	@Override
	public ChatMessage cloneForForwarding(Context context,ZenteraUser newInterlocutorJid, 
			ContextualizableJid contexJid,boolean canSendDisplayed) {
		return null;
	}

	/**
	 * Android needs this static creator to unparcel instances; it rebuilds ghost entries through
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ChatMessageGhost createFromParcel(Parcel p) {
			return new ChatMessageGhost(p);
		}

		@Override
		public ChatMessageGhost[] newArray(int size) {
			return new ChatMessageGhost[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

}
