/*
 * Represents a chat message that carries a mood instead of text. The mood name is resolved through
 * MoodManager when the message is built or unparcelled. Its key goes out as a "mood" XML extension
 * and comes back through the parcel. Both getView variants build the bubble row from the same
 * layouts and play the mood's GIF, falling back to a static drawable. The ChatActivity variant
 * also wires click and long-press handling and the countdown timer. Sending goes through a
 * MessageSenderTask, and a failed or unacknowledged outbound mood can be resent from a
 * confirmation dialog.
 */
package zentera.application.chat.messages;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.tasks.MessageSenderTask;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.mood.MoodManager;
import zentera.application.ui.chat.CustomReverseCountChronometer;
import zentera.application.ui.gif.GifAnimationDrawable;
import zentera.application.utilis.Images.ImageLoader;

public class ChatMessageMood extends ChatMessage{
	
	/**
	 * getMood maps a null here to Moods.NONE; the view, XML, parcel and forwarding members read
	 * this field without that fallback.
	 */
	private MoodManager.Moods mMood;
	/**
	 * Holds the extension attached by the last prepareForXML call, so the next call can detach it
	 * before attaching a new one.
	 */
	private SimpleGenericExentsion mMoodExtension;
	
	
	public ChatMessageMood ( long uid, String uidDomain, ContextualizableJid contextJid, ZenteraUser interlocutorJid, String moodName, long creationTimestamp, 
			long sortingTimestamp, int status, String userLocation, long TTL, Long TTLBaseTS) {
		
		// The mood name goes to the base constructor in its text slot and is also looked up here
		// to fill mMood.
		super(uid, uidDomain, contextJid, interlocutorJid, moodName, creationTimestamp, sortingTimestamp, status, userLocation, TTL, TTLBaseTS );
		mMood = MoodManager.findMood(moodName);
	}
	
	public ChatMessageMood(Parcel source) {
		super(source);
		// Reads the mood key after the base fields, mirroring writeToParcel, which writes it last.
		mMood = MoodManager.findMood(source.readString());
	}

	public MoodManager.Moods getMood() {
		return mMood != null ? mMood : MoodManager.Moods.NONE; 
	}
	
	@Override
	public int getMessageType() {
		return ChatMessageContract.TYPE_MOOD;
	}

	
	@Override
	public WorkerTask generateTask(Context c, XMPPManager mXMPPManager, LocalNotificator localNotificator, TaskType taskType ) {
		
		WorkerTask task = null;
		// Reuses the sender task already running for this message id, so a repeat request does not
		// start a second send; otherwise it creates a new task bound to this message.
		task = MessageSenderTask.isMediaExecuting(getId())
				?MessageSenderTask.getMessageSenderTask(getId())
				:new MessageSenderTask(c, mXMPPManager, this, localNotificator);
		return task;
		
	}
	
	/*
	 * LIST ADAPTER
	 * Activity for bubbleListView
	 */
	@Override
	public View getView(final Activity mActivity, final int position,final View convertView, final ViewGroup parent, ImageLoader imageLoader) {
		
		// Builds a display-only row: unlike the ChatActivity variant it sets no click listeners
		// and no countdown, and it sets the bomb icon's visibility from the TTL itself.
		LayoutInflater inflater = mActivity.getLayoutInflater();
		
		// Inflates a new row on every call and ignores convertView, so each row gets its own views
		// and its own GIF drawable.
		View rowView = inflater.inflate(isOutbound()
					?R.layout.message_mood_outbound_row
					:R.layout.message_mood_incoming_row
				, parent, false);
		
		final ImageView moodIcon = (ImageView) rowView.findViewById(R.id.message_mood_icon_2);
		final TextView moodLabel = (TextView) rowView.findViewById(R.id.message_mood_label);
		final ImageView receipts = (ImageView) rowView.findViewById(R.id.chat_send_message_notification);
		final TextView senderAlias = (TextView) rowView.findViewById(R.id.chat_message_sender_alias);
		final TextView messageTime = (TextView) rowView.findViewById(R.id.message_time);
		
		ImageView bombIcon = (ImageView) rowView.findViewById(R.id.bomb_icon);
		
		
		
		// A message counts as a group message when both the context jid and the interlocutor jid
		// are present; only incoming group messages show the sender's alias.
		boolean isInGroup = getContextJidStr()!=null && getInterlocutorJidStr()!=null;
		// Any positive TTL shows the bomb icon; zero, or the -1 that cloneForForwarding passes,
		// hides it.
		bombIcon.setVisibility(getTTL()>0?View.VISIBLE:View.GONE);
		
		if(isOutbound()) {
			prepareReceipts(mActivity, receipts);
			
		}
		else {
				
			if(isInGroup) {
				senderAlias.setVisibility(View.VISIBLE);
				// Java-style escape sequences in the alias are turned back into characters before
				// display.
				senderAlias.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
				int colorr = getInterlocutorColor(mActivity);
				senderAlias.setTextColor(colorr);
			}
		}
		
		setupDate(mActivity,messageTime);
		
		
		
		// Any exception while opening or decoding the raw GIF resource falls back to the mood's
		// static drawable, so the icon is never left empty by a bad GIF.
		try {
			GifAnimationDrawable gif = new GifAnimationDrawable(mActivity.getResources().openRawResource(mMood.gifRes), -1);
			gif.setOneShot(false);
			moodIcon.setImageDrawable(gif);
			gif.setVisible(true, false);
			gif.start();
		} catch(Exception e) {
			moodIcon.setImageResource(mMood.drawRes);
		}
		moodLabel.setText(mMood.labelRes);

		return rowView;
	}
	
	/**
	 * Builds the full chat row: the same mood, alias and receipt setup as the Activity variant,
	 * plus listeners tied to the activity's adapter and the countdown. The bomb icon's visibility
	 * is left to setCountdownTimer.
	 */
	@Override
	public View getView(final ChatActivity mActivity, final int position, final View convertView, final ViewGroup parent, ImageLoader imageLoader, XMPPManager mXMPPManager) {
		
		LayoutInflater inflater = mActivity.getLayoutInflater();
		
		View rowView = inflater.inflate(isOutbound()
					?R.layout.message_mood_outbound_row
					:R.layout.message_mood_incoming_row
				, parent, false);
		
		final ImageView moodIcon = (ImageView) rowView.findViewById(R.id.message_mood_icon_2);
		final TextView moodLabel = (TextView) rowView.findViewById(R.id.message_mood_label);
		final ImageView receipts = (ImageView) rowView.findViewById(R.id.chat_send_message_notification);
		final TextView senderAlias = (TextView) rowView.findViewById(R.id.chat_message_sender_alias);
		final CustomReverseCountChronometer countdownTimer = (CustomReverseCountChronometer) rowView.findViewById(R.id.countdown_text);
		final RelativeLayout countLayout= (RelativeLayout) rowView.findViewById(R.id.countdown_wrapper);
		final TextView messageTime = (TextView) rowView.findViewById(R.id.message_time);
		final ImageView timerImage = (ImageView) rowView.findViewById(R.id.timer_image);
		
		ImageView bombIcon = (ImageView) rowView.findViewById(R.id.bomb_icon);
		
		
		
		if(isOutbound()) {
			prepareReceipts(mActivity, receipts);
			
		}
		else {
				
			if(getContextJidStr()!=null && getInterlocutorJidStr() != null) {
				senderAlias.setVisibility(View.VISIBLE);
				senderAlias.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
				int colorr = getInterlocutorColor(mActivity);
				senderAlias.setTextColor(colorr);
			}
		}
		
		setupDate(mActivity,messageTime);
		
		
		
		try {
			GifAnimationDrawable gif = new GifAnimationDrawable(mActivity.getResources().openRawResource(mMood.gifRes), -1);
			gif.setOneShot(false);
			moodIcon.setImageDrawable(gif);
			gif.setVisible(true, false);
			gif.start();
		} catch(Exception e) {
			moodIcon.setImageResource(mMood.drawRes);
		}
		moodLabel.setText(mMood.labelRes);
		 
		

		// The long-press listener needs the row position and this message; the click listener is
		// the inner class below, which needs the XMPP manager to resend.
		CABLongClickListener mCABLongClickListener = new CABLongClickListener(mActivity, mActivity.getMessagesBaseAdapter(), position, this);
		CABClickListener mCabClikListener = new CABClickListener(mActivity, mActivity.getMessagesBaseAdapter(),mXMPPManager);
		
		rowView.setOnClickListener(mCabClikListener);
		rowView.setOnLongClickListener(mCABLongClickListener);
		
		setCountdownTimer(mActivity, countLayout, countdownTimer, timerImage, bombIcon);

		return rowView;
	}
	/* 
	 *  Gestisce il click sulla ListView (sul messaggio)
	 *  	nel momento in cui c'è un ActionMode attivo (multiselect-delete) -> oppure -> 
	 *  	nel momento in cui le spunte non sono complete
	 *   
	 */
	private   class CABClickListener implements View.OnClickListener {
		
		
		private ChatActivity mChatActivity;
		private ChatActivity.MessagesAdapter mMessagesListAdapter;
		private XMPPManager mXMPPManager;

		public CABClickListener(ChatActivity activity,
				ChatActivity.MessagesAdapter messagesAdapter, XMPPManager mXMPPManager) {
			this.mChatActivity = activity;
			mMessagesListAdapter = messagesAdapter;
			this.mXMPPManager = mXMPPManager;
		}


		/**
		 * While the adapter has an action mode open, a click adds or removes this message from the
		 * selection through the adapter. Otherwise it acts only on outbound messages that need a
		 * resend.
		 */
		@Override
		public void onClick(View view) {
			if(mMessagesListAdapter.getActionMode()!= null) {
				mMessagesListAdapter.ActionModeAction(ChatMessageMood.this);
			}
			else {
				// Example: an outbound message with isSending true and isAcked false qualifies;
				// once it is acked, only a delivery failure or a user cancel makes it qualify
				// again.
				if( isOutbound() && 
						((
							(isDeliveryFailed() ||
								(isSending()&&  
										!isAcked())) 
						|| isCancelledByUser())
					)
				){
					
					ZenteRaActivity.DialogCallbackHandler dialogCallbackHandler = new ZenteRaActivity.DialogCallbackHandler(){

						@Override
						public void positiveAction() {
							try { 
								// Resends this same message object rather than a copy; choosing
								// the negative button leaves the message as it is.
								mXMPPManager.sendMessage(ChatMessageMood.this);
							} catch (Exception e) {}								
						}

						@Override
						public void negativeAction() {
							
						}};
				mChatActivity.showDialog(mChatActivity.getString(R.string.attention),
						mChatActivity.getString(R.string.try_send_message), dialogCallbackHandler,
						mChatActivity.getString(android.R.string.ok), true);
				
				}
			}
		}
		
	}
	
	/**
	 * Picks the receipt icon from the first state that matches, in this order: failed or
	 * cancelled, read, receipted, acked, otherwise pending. So a message that is both read and
	 * failed shows the warning icon. A read message shows the eye icon only when display receipts
	 * are allowed, else the done_all icon.
	 */
	private void prepareReceipts(Context c,ImageView receipts) {
		if(isCancelledByUser() || isDeliveryFailed()) {
			receipts.setImageResource(R.drawable.esclamativo);
			receipts.setColorFilter(c.getResources().getColor(android.R.color.transparent));
		} else if((isReadedByReceiver())) {
			if(isDisplayedAllowed())
				receipts.setImageResource(R.drawable.ic_visibility_white_48dp);
			else
				receipts.setImageResource(R.drawable.ic_done_all_white_48dp);
		} else if(isReceipied()) {
			receipts.setImageResource(R.drawable.ic_done_all_white_48dp);
		} else if(isAcked()) {
			receipts.setImageResource(R.drawable.ic_done_white_48dp);
		} else {
			receipts.setImageResource(R.drawable.ic_schedule_white_48dp);
		}

	}

	/**
	 * Builds a new outgoing copy with uid 0, no uid domain, fresh equal timestamps, the same mood
	 * key and TTL -1. The location string is the chat domain of the group context when one is
	 * given, otherwise the user's.
	 */
	@Override
	public ChatMessageMood cloneForForwarding(Context c, ZenteraUser userJid, ContextualizableJid contextJid, boolean sendDisplay ) {
		
		long timestamp = System.currentTimeMillis();
		String mMyIp = contextJid!=null ? contextJid.getChatDomain(): userJid.getChatDomain();
		// The status starts from 7, and STATUS_NO_DISPLAYED is OR-ed in when sendDisplay is false,
		// which adds that flag without clearing any of the starting bits.
		int bubbletype = 7;
		
		if(!sendDisplay) 
			bubbletype |= ChatMessageContract.STATUS_NO_DISPLAYED;
		
		ChatMessageMood mChatMessageMood = new ChatMessageMood(0, null, contextJid, userJid, mMood.key, 
				timestamp, timestamp, bubbletype,mMyIp, -1, null);
		return mChatMessageMood;
	}
	
	@Override
	public boolean showInNotification() {
		return true;
	}
	
	@Override
	public String getMessageForNotificationLine(Context c) {
		// Example: with hidden previews the line is the alias, ": " and the sent_you_message
		// string. Otherwise the mood label is appended only when getText is non-empty, else the
		// line ends at ": ".
		String text = this.getAliasMessageForNotification(c) + ": ";
		
		if(isNotificationMessageHide(c))
			text += c.getString(R.string.sent_you_message);
		
		else if(!StringUtils.isNullOrEmpty(this.getText())){
			text +=getNotificationContentText(c);
		}
		
		return text;
	}

	@Override
	public String getNotificationContentText(Context c) {
		// Goes through getMood, so a null mood yields the NONE label instead of throwing.
		return isNotificationMessageHide(c)
				? c.getString(R.string.sent_you_message)
				: c.getString(getMood().labelRes);
	}
	
	@Override
	public void prepareForXML(Context c) {
		// Detaches the extension from any earlier call before the base serialization runs, then
		// attaches a new one with the current mood key, so repeated calls do not stack mood
		// extensions.
		if(this.mMoodExtension != null)
			this.removeExtension(mMoodExtension);
		
		super.prepareForXML(c);
		mMoodExtension = new SimpleGenericExentsion("mood",null, mMood.key);
		this.addExtension(mMoodExtension);
	}
	
	
	/**
	 * PARCEL STUFF
	 */	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Base fields first, mood key last; the Parcel constructor reads them in this same order,
		// so the two must change together.
		super.writeToParcel(out, flags);
		out.writeString(mMood.key);
	}

	/**
	 * Android uses this to rebuild the message from a parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		
		@Override
		public ChatMessageMood[] newArray(int size) {
			return new ChatMessageMood[size];
		}
		
		@Override
		public ChatMessageMood createFromParcel(Parcel source) {
			return new ChatMessageMood(source);
		}
	};

	
	@Override
	public String getCompactLabelRes(Context context) {
		// Moods have no compact label or icon; callers get null and 0.
		return null;
	}

	@Override
	public int getCompactIconRapresentation() {
		return 0;
	}

	@Override
	public int getPropertiesDefaultColor(Context c) {
		return c.getResources().getColor(R.color.toctocapp_secondary_grey);
	}



	
}
