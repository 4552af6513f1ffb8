/*
 * Represents a chat message that offers to transfer a domain's messages from the interlocutor, and
 * tracks the result with a flag bit in the inherited status field. Until the flag is set, the
 * chat-list view shows the message text with a download icon. Tapping the icon checks
 * connectivity, shows a progress dialog and sends a domain-transfer IQ on a background thread. On
 * success the flag is set, the message is saved and the conversation list updated, so later
 * getView calls inflate the completed layout. Clicks and long clicks on either layout feed the
 * adapter's contextual action mode.
 */
package zentera.application.chat.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.service.IQService;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.network.NetworkManager;
import zentera.application.utilis.Images.ImageLoader;

public class ChatMessageDomainTransfer extends ChatMessage {
	
	
	public ChatMessageDomainTransfer(long uid, String uidDomain,ContextualizableJid contextJid,
			ZenteraUser interlocutorJid, String text, long creationTimeStamp,
			long sortingTimestamp, int status, String userLocation) {
		
		// Passes -1 and null for the final two base-constructor arguments, so every transfer
		// message built here has those values whatever the caller supplies.
		super(uid,uidDomain,contextJid,interlocutorJid,text,creationTimeStamp,
				sortingTimestamp, status,userLocation,Long.valueOf(-1),null);
	
	}

	@Override
	public int getPropertiesDefaultColor(Context context) {
		
		return 
				context.getResources().getColor(R.color.toctocapp_secondary_grey);
	
	}


	// bit 0x400 of the status marks the messages as downloaded
	public boolean areMessagesDownloaded() {
		// The flag counts whatever the other status bits are.
		if ( (status & ChatMessageContract.STATUS_MESSAGES_TRANSFERED)==0 )
			return false;
		else
			return (status & ChatMessageContract.STATUS_MESSAGES_TRANSFERED)!=0;
	}

	/**
	 * OR-ing keeps every other status bit unchanged, and setting a flag that is already set leaves
	 * status as it was, so repeated calls are harmless. It returns this so calls can be chained.
	 * It changes only the in-memory value, so the caller must persist it, as the download listener
	 * does with saveInDatabase.
	 */
	public ChatMessageDomainTransfer setMessagesDownloaded() {
		status |= ChatMessageContract.STATUS_MESSAGES_TRANSFERED;
		return this;
	}
	
	@Override
	public View getView(ChatActivity chatActivity, int position,
			View convertView, ViewGroup parent, ImageLoader imageLoader,
			XMPPManager xmppManager) {
		
		View view;
		
		// A fresh view is inflated on every call and convertView is ignored, so the layout always
		// matches the current downloaded flag.
		if(!areMessagesDownloaded()){
		
			view  = chatActivity.getLayoutInflater().inflate(R.layout.chat_domain_trasfer, parent, false);
        	
			TextView messageText = ((TextView) view.findViewById(R.id.chat_message_text)) ;
			// The stored text is unescaped with Java escape rules, so a stored \n sequence is
			// shown as a real line break.
			messageText.setText(StringEscapeUtils.unescapeJava(getText()));
				
			ImageView downloadIcon = (ImageView) view.findViewById(R.id.messages_download_icon);
			downloadIcon.setOnClickListener(new DownloadMessageClickListener(chatActivity,xmppManager));
			
		} else {
			
			view  = chatActivity.getLayoutInflater().inflate(R.layout.chat_domain_trasfer_completed, parent, false);
		}
			
		// Both layouts get the same contextual-action listeners; only the long-click one receives
		// the list position and this message.
		CABLongClickListener mCABLongClickListener = new CABLongClickListener(chatActivity,chatActivity.getMessagesBaseAdapter(),position,this);
		CABClickListener mCABClickListener = new CABClickListener(chatActivity,chatActivity.getMessagesBaseAdapter());

		view.setOnLongClickListener(mCABLongClickListener);
	    view.setOnClickListener(mCABClickListener);

	
		return view;
	
	
	}
	
	
	
	
	
	@Override
	public View getView(Activity context, int position, View convertView,
			ViewGroup parent, ImageLoader imageLoader) {
		
		// Returns null; views for this type come from the ChatActivity overload above.
		return null;
	
	}

	@Override
	public int getMessageType() {
		
		return ChatMessageContract.TYPE_DOMAIN_TRANSFER;
	
	}

	public ChatMessageDomainTransfer(Parcel p) {
		super(p);
	}
	

	@Override
	public String getCompactLabelRes(Context mContext) {
	
		return null;
	
	}

	@Override
	public int getCompactIconRapresentation() {
		return 0;
	}
	

	/**
	 * Holds the activity and XMPP manager needed to run the transfer from a tap on the download
	 * icon. As an inner class, it also reaches the enclosing message to set its flag and save it.
	 */
	private class DownloadMessageClickListener implements View.OnClickListener {
		
		private ChatActivity mChatActivity;
		private XMPPManager mXMPPManager;
		
		public DownloadMessageClickListener(ChatActivity chatActivity,XMPPManager mXMPPManager) {
			this.mChatActivity = chatActivity;
			this.mXMPPManager = mXMPPManager;
		}

		@Override
		public void onClick(View v) {
		
			// An offline tap stops here with a dialog, so neither the progress dialog nor the
			// thread is started.
			if(!NetworkManager.isOnLine(mChatActivity)){
				
				mChatActivity.showDialog(getString(R.string.attention),getString(R.string.networking_needed),null,getString(android.R.string.ok));
				return;
				
			} 

			// Shown before the thread starts, then dismissed on the UI thread in both the result
			// branch and the exception branch.
			final  ProgressDialog progress = 
					ProgressDialog.show(mChatActivity, getString(R.string.wait_label), getString(R.string.operation_in_progress));
				
			Thread thr = new Thread(new Runnable() {  
			@Override  
			public void run() {   
				try {
						
					IQService iQservier = new IQService(mXMPPManager);
					
					// Called off the UI thread; the boolean result decides both the persistence
					// steps and whether the error dialog appears.
					final boolean result = iQservier.sendIQForDomainTransfer(mChatActivity, getInterlocutorJidStr());
					
					if(result){
							
						setMessagesDownloaded();
						saveInDatabase(mChatActivity);
						// Pushes one Conversation built from this message, with 0 and the unread
						// count for the main chattable, so the conversation list reflects the
						// saved change.
						mXMPPManager.updateConversations(new Conversation[]{new Conversation(ChatMessageDomainTransfer.this, 
								0,ChatMessage.getUnreadNotificationsCount(mChatActivity,getMainChattable()))}); 
						
					}
					
					
					// Views and dialogs may only be touched on the UI thread, so the dismissal and
					// any error dialog are posted back through runOnUiThread.
					mChatActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						
							if(progress!=null && progress.isShowing())
								progress.dismiss();
														
							if(!result)
								mChatActivity.showDialog(getString(R.string.error_label),getString(R.string.generic_error),null,getString(android.R.string.ok));
						
						}
						
					});
					
					
				}catch (Exception e) {
					// Any exception ends here with the generic error dialog, including one thrown
					// while saving or updating after a successful IQ; in that case the flag may
					// already be set in memory.
					mChatActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(progress!=null && progress.isShowing())
								progress.dismiss();
							mChatActivity.showDialog(getString(R.string.error_label),getString(R.string.generic_error),null,getString(android.R.string.ok));
						}
					});
				}

			}  
				   
			});  
				  
			thr.start(); 

		}

		private String getString(int res){
			return mChatActivity.getString(res);
		}
	
	}
	
	
	@Override
	public boolean showInNotification() {
		return true;
	}
	
	@Override
	public ChatMessage cloneForForwarding(Context context,ZenteraUser newInterlocutorJid, 
			ContextualizableJid contexJid, boolean canSendDisplayed) {
		return null;
	}

	@Override
	public WorkerTask generateTask(Context context,XMPPManager mXMPPManager,LocalNotificator localNotificator,TaskType taskType) {
		return null;
	}
	
	
	private class CABClickListener implements View.OnClickListener{

		private ChatActivity mChatActivity;
		private ChatActivity.MessagesAdapter mMessagesListAdapter;

		public CABClickListener(ChatActivity mChatActivity,ChatActivity.MessagesAdapter mMessagesListAdapter){
				this.mChatActivity = mChatActivity;
				this.mMessagesListAdapter = mMessagesListAdapter;
		}

		@Override
		public void onClick(View v) {
				
			// Taps act only while the adapter's action mode is active, and pass this message to
			// the adapter's action-mode handling; otherwise a tap does nothing.
			if(mMessagesListAdapter.getActionMode()!=null){
				mMessagesListAdapter.ActionModeAction(ChatMessageDomainTransfer.this);
			}
			
		}


	}

/**
 * Android unparcels instances through this static CREATOR, which delegates to the Parcel
 * constructor.
 */
public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
	public ChatMessageDomainTransfer createFromParcel(Parcel p) {
		return new ChatMessageDomainTransfer(p);
	}

	@Override
	public ChatMessageDomainTransfer[] newArray(int size) {
		return new ChatMessageDomainTransfer[size];
	}
};

@Override
public int describeContents() {
    return 0;
}




}
