/*
 * Represents a chat message that carries a shared contact card as a base64-encoded vCard. The card
 * is parsed lazily, on the first row render or call action, into a display alias, an initials
 * preview, a background colour and lists of phone numbers and e-mail addresses. The two getView
 * overloads build the chat row from that parsed state. Only the ChatActivity overload wires the
 * add, call and mail actions, the click handlers and the countdown timer. For sending,
 * prepareForXML attaches the raw base64 in an "m2" extension, and the Parcel and ContentValues
 * paths carry the same base64 string.
 */
package zentera.application.chat.messages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.tasks.MessageSenderTask;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.Info;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.InfoWithJabberIDContract;
import zentera.application.ui.chat.CustomReverseCountChronometer;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class ChatMessageContact extends ChatMessage {
	
	private static final String TAG = "ChatMessageContact";

	/**
	 * The vCard as base64 text. It is the only payload this class parcels, stores and sends, and
	 * every other contact field below is derived from it.
	 */
	private String base64;

	/**
	 * Phone numbers in E.164 form, without duplicates. This is filled only by parseBase64 and read
	 * by the call action and by the row layout logic.
	 */
	private List<String> contactsNumbers = new ArrayList<>();
	/**
	 * E-mail addresses in vCard order. Unlike the phone numbers, duplicates are kept.
	 */
	private List<String> contactsMails = new ArrayList<>();
	/**
	 * Kept after prepareForXML so that the next call can remove it before adding a fresh one.
	 */
	private GenericExtensionsWithAttributes m2Extension;
	private String contactAlias;
	private String aliasPreview;
	private Drawable backgroundColor;
	/**
	 * Guards parseBase64, so the decode and the list filling run once per instance after a
	 * successful parse.
	 */
	private boolean parsed = false;

	public ChatMessageContact(long uid, String uidDomain, ContextualizableJid contextJid,
			ZenteraUser interlocutorJid, String base64, long creationTimeStamp,
			long sortingTimestamp, int status, String userLocation, long ttl, Long ttlBaseTS) {
		
		super(uid, uidDomain, contextJid, interlocutorJid, null, creationTimeStamp, sortingTimestamp, status,
				userLocation, ttl, ttlBaseTS);
		
		// Passes null as the text to the superclass, because the contact payload lives only in
		// base64.
		this.base64 = base64;
	}

	public ChatMessageContact(Parcel source) {
		super(source);
		// Must read base64 after the superclass fields, in the same order that writeToParcel
		// writes them.
		base64 = source.readString();
	}

	@Override
	public int getMessageType() {
		return ChatMessageContract.TYPE_CONTACT;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(base64);
	}

	/**
	 * Fills the alias, preview, colour and contact lists from the vCard. When no vCard can be
	 * parsed, only the alias is set, to the generic "contact" string, and parsed stays false, so a
	 * later call tries again.
	 */
	private void parseBase64(Context context){
		if (!parsed) {
			String vcardStr = new String(Utils.string642byte(base64));
			VCard vcard = Ezvcard.parse(vcardStr).first();
			if(vcard == null){
				contactAlias = context.getString(R.string.contact);
			}
			else {
				// Alias precedence is the formatted name, then the first phone number, then the
				// first e-mail address. Each later source is used only while contactAlias is still
				// null.
				if (vcard.getFormattedName() != null) {
					contactAlias = vcard.getFormattedName().getValue();
				}

				for (Telephone phone : vcard.getTelephoneNumbers()) {
					String phoneNumber = phone.getText();
					if (contactAlias == null) {
						contactAlias = phoneNumber;
					}
					// Only numbers that pass the phone check are kept. They are normalised to
					// E.164 before the duplicate check, so two spellings of the same number count
					// once.
					if (Utils.verifiyPhoneNumber(context, phoneNumber)) {
						String e164 = Utils.phoneToE164(context, phoneNumber);
						if (!contactsNumbers.contains(e164)) {
							contactsNumbers.add(e164);
						}
					}
				}

				List<Email> mailList = vcard.getEmails();
				for (Email mail : mailList) {
					if (contactAlias == null) {
						contactAlias = mail.getValue();
					}
					contactsMails.add(mail.getValue());
				}


				// The colour is chosen from the sum of the preview's character codes. For example,
				// a preview of "AB" gives 65 + 66 = 131, which is passed to getBackgroundColor. A
				// null preview leaves the index at 0.
				aliasPreview = Utils.getAliasPreview(context, contactAlias);
				int index = 0;
				for (int i = 0; aliasPreview != null && i < aliasPreview.length(); i++) {
					index += aliasPreview.charAt(i);
				}
				backgroundColor = new ColorDrawable(context.getResources().getColor(Utils.getBackgroundColor(index)));
				parsed = true;
			}
		}
	}
	
	@Override
	public ContentValues createContentValues() {
		ContentValues cv = super.createContentValues();

		if (base64 != null) {
			// Stores the decoded vCard bytes, not the base64 text, in the "thumb" column. Nothing
			// is put in that column when base64 is null.
			cv.put("thumb", Utils.string642byte(base64));
		}

		return cv;
	}

	@Override
	public View getView(Activity mActivity, int position, View convertView, ViewGroup parent, ImageLoader imageLoader) {
		
		// Any failure is logged, and the row built so far is still returned.
		try {
			// Always inflates a fresh row and ignores convertView, because the layout differs
			// between outbound and incoming messages.
			convertView = mActivity.getLayoutInflater().inflate(
					isOutbound() ? R.layout.message_contact_outbound_row : R.layout.message_contact_incoming_row, parent, false);
			
			TextView contactName = (TextView) convertView.findViewById(R.id.contact_name);
			ImageView contactImageView = (ImageView) convertView.findViewById(R.id.contact_profile_image);
			TextView contactInitials = (TextView) convertView.findViewById(R.id.contact_initials);
			TextView messageTime = (TextView) convertView.findViewById(R.id.message_time);
			ImageView bombIcon = (ImageView) convertView.findViewById(R.id.bomb_icon);
			bombIcon.setVisibility(getTTL() > 0 ? View.VISIBLE : View.GONE);
			TextView senderAlias = (TextView) convertView.findViewById(R.id.chat_message_sender_alias);
			TextView callAction = (TextView) convertView.findViewById(R.id.action_call);
			
			// Must run before the lists, alias and colour below are read.
			parseBase64(mActivity);


			if (isOutbound()) {
				prepareReceipts(mActivity, (ImageView) convertView.findViewById(R.id.message_receipts));
			} else {
				if (getContextJidStr() != null && getInterlocutorJidStr() != null) {
					senderAlias.setVisibility(View.VISIBLE);
					senderAlias.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
					senderAlias.setTextColor(getInterlocutorColor(mActivity));
				}
			}

			// With no phone numbers, the action label switches to "email" if addresses exist.
			// Otherwise, the separators around the action are hidden.
			if (contactsNumbers.isEmpty()) {
				if (!contactsMails.isEmpty()) {
					callAction.setText(mActivity.getString(R.string.email));
				} else {
					LinearLayout separator = (LinearLayout) convertView.findViewById(R.id.vertical_separator);
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (isOutbound()) {
						LinearLayout separator1 = (LinearLayout) convertView.findViewById(R.id.horizontal_separator);
						if (separator1 != null) {
							separator1.setVisibility(View.GONE);
						}
					}
				}
			}

			contactName.setText(contactAlias);
			setupDate(mActivity, messageTime);


			contactImageView.setImageDrawable(backgroundColor);
			contactInitials.setText(aliasPreview);
		} catch (Exception ex) {
			Log.e(TAG, "getView Exception " + ex.getLocalizedMessage(), ex);
		}
		
		return convertView;
	}

	/**
	 * The interactive row used inside the chat screen. Beyond the basic row it adds the add and
	 * call/mail click handlers, the selection listeners and the self-destruct countdown.
	 */
	@Override
	public View getView(final ChatActivity chatActivity, final int position,
			View convertView, ViewGroup parent, ImageLoader imageLoader,
			final XMPPManager xmppManager) {
		
		try {
			convertView = chatActivity.getLayoutInflater().inflate(
					isOutbound() ? R.layout.message_contact_outbound_row : R.layout.message_contact_incoming_row, parent, false);
			
			TextView contactName = (TextView) convertView.findViewById(R.id.contact_name);
			ImageView contactImageView = (ImageView) convertView.findViewById(R.id.contact_profile_image);
			TextView contactInitials = (TextView) convertView.findViewById(R.id.contact_initials);
			TextView messageTime = (TextView) convertView.findViewById(R.id.message_time);
			RelativeLayout countLayout = (RelativeLayout) convertView.findViewById(R.id.countdown_wrapper);
			CustomReverseCountChronometer countdownTimer = (CustomReverseCountChronometer) convertView.findViewById(R.id.countdown_text);
			ImageView timerImage = (ImageView) convertView.findViewById(R.id.timer_image);
			ImageView bombIcon = (ImageView) convertView.findViewById(R.id.bomb_icon);
			TextView senderAlias = (TextView) convertView.findViewById(R.id.chat_message_sender_alias);
			TextView callAction = (TextView) convertView.findViewById(R.id.action_call);
			
			parseBase64(chatActivity);

			if (isOutbound()) {
				prepareReceipts(chatActivity, (ImageView) convertView.findViewById(R.id.message_receipts));
			} else {
				if (getContextJidStr() != null && getInterlocutorJidStr() != null) {
					senderAlias.setVisibility(View.VISIBLE);
					senderAlias.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
					senderAlias.setTextColor(getInterlocutorColor(chatActivity));
				}
				// The add-contact action is wired only on incoming rows.
				TextView addAction = (TextView) convertView.findViewById(R.id.action_add);
				addAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addAction(chatActivity);
					}
				});
			}
			// One button serves both calls and mails. Phone numbers take priority, and mail is
			// used only when the contact has no valid numbers.
			callAction.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!contactsNumbers.isEmpty()) {
						callAction(chatActivity);
					} else if (!contactsMails.isEmpty()) {
						mailAction(chatActivity);
					}

				}
			});


			if (contactsNumbers.isEmpty()) {
				if (!contactsMails.isEmpty()) {
					callAction.setText(chatActivity.getString(R.string.email));
				} else {
					// With neither numbers nor mails, the action button itself is hidden along
					// with its separators.
					callAction.setVisibility(View.GONE);
					LinearLayout separator = (LinearLayout) convertView.findViewById(R.id.vertical_separator);
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (isOutbound()) {
						LinearLayout separator1 = (LinearLayout) convertView.findViewById(R.id.horizontal_separator);
						if (separator1 != null) {
							separator1.setVisibility(View.GONE);
						}
					}
				}
			}

			contactName.setText(contactAlias);
			setupDate(chatActivity, messageTime);

			contactImageView.setImageDrawable(backgroundColor);
			contactInitials.setText(aliasPreview);

			// Click and long-click listeners receive the row position and this message, so
			// contextual actions target this item.
			ChatMessageText.CABClickListener cabClickListener = new ChatMessageText.CABClickListener(chatActivity, chatActivity.getMessagesBaseAdapter(),
					position, xmppManager, this);
			convertView.setOnClickListener(cabClickListener);
			convertView.setOnLongClickListener(new CABLongClickListener(chatActivity, chatActivity.getMessagesBaseAdapter(),
					position, this));
			
			setCountdownTimer(chatActivity, countLayout, countdownTimer, timerImage, bombIcon);
			// keep the countdown area's space even when no timer is shown
			if (countLayout.getVisibility() == View.GONE) {
				countLayout.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getView Exception " + ex.getLocalizedMessage(), ex);
		}
		
		return convertView;
	}
	
	/**
	 * Writes the decoded vCard to a single fixed file on external storage, overwriting any earlier
	 * one, then asks the system to open it as text/x-vcard. The finally block closes the writer
	 * even if the write fails, and any error only gets logged.
	 */
	private void addAction(Activity activity){
		try {
			String vcardStr = new String(Utils.string642byte(base64));
			File mFile= new File(Environment.getExternalStorageDirectory() + "/vcards.vcf");
			FileWriter out = new FileWriter(mFile);
			try {
				out.write(vcardStr);
				out.flush();
			} finally {
				out.close();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(mFile);
			intent.setDataAndTypeAndNormalize(uri, "text/x-vcard");
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "addAction Exception " + e.getLocalizedMessage());
		}
	}

	/**
	 * Opens a chooser when there is more than one address, and otherwise mails the first one
	 * directly. It is reached only when contactsMails is non-empty.
	 */
	private void mailAction(final ChatActivity chatActivity){
		try {
			if(contactsMails.size() > 1){
				ZenteRaActivity.ActionSelectedCallbackHandler handler = new ZenteRaActivity.ActionSelectedCallbackHandler() {

					@Override
					public void onItemSelected(int choise) {
						Utils.sendMail(chatActivity, null, null, contactsMails.get(choise), null);
					}
				};
				chatActivity.prepareSelectList(contactsMails.toArray(new String[contactsMails.size()]), chatActivity.getString(R.string.send_mail), handler).show();
			}
			else{
				Utils.sendMail(chatActivity, null, null, contactsMails.get(0), null);
			}
		}catch(Exception e){
			Log.e(TAG, "mailAction Exception " + e.getLocalizedMessage(), e);
		}
	}

	private void callAction(final ChatActivity chatActivity){
		try {
			// Retries the parse in case the lists are still empty. It has no effect once parsed is
			// true.
			if (contactsNumbers == null || contactsNumbers.isEmpty()) {
				parseBase64(chatActivity);
			}

			// Built in the same order as contactsNumbers, so an index chosen from the displayed
			// list selects the matching E.164 number.
			List<String> formattedNumbers = new ArrayList<String>();
			for (String number : contactsNumbers) {
				formattedNumbers.add(Utils.E164ToPhone(chatActivity, number));
			}

			if (contactsNumbers.isEmpty()) {
				chatActivity.showDialog(chatActivity.getString(R.string.attention), chatActivity.getString(R.string.no_valid_numbers_for_call),
						null, chatActivity.getString(android.R.string.ok));
			} else if (contactsNumbers.size() == 1) {
				ZenteRaActivity.DialogCallbackHandler handler = new ZenteRaActivity.DialogCallbackHandler() {

					@Override
					public void positiveAction() {
						makeCall(chatActivity, contactsNumbers.get(0));
					}

					@Override
					public void negativeAction() {
					}
				};
				chatActivity.showDialog(chatActivity.getString(R.string.attention),
						chatActivity.getString(R.string.make_call_ask_for_number, formattedNumbers.get(0)), handler, chatActivity.getString(android.R.string.ok), true);
			} else {
				ZenteRaActivity.ActionSelectedCallbackHandler handler = new ZenteRaActivity.ActionSelectedCallbackHandler() {
					@Override
					public void onItemSelected(int choise) {
						makeCall(chatActivity, contactsNumbers.get(choise));
					}
				};
				chatActivity.prepareSelectList(formattedNumbers.toArray(new String[formattedNumbers.size()]), chatActivity.getString(R.string.call), handler).show();
			}
		}catch(Exception ex){
			Log.e(TAG, "callAction Exception " + ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Looks up whether the number belongs to a known contact with a Jabber ID, to offer an in-app
	 * call. A leading "+" is stripped for the query, so "+44123" is searched as "44123". When no
	 * row matches, a normal call to the number is placed.
	 */
	private void makeCall(ChatActivity chatActivity, String phoneNumber) {
		try {
			String selection = "Info_VALUE = ? ";
			String[] selectionArgs = new String[]{phoneNumber.startsWith("+") ? phoneNumber.substring(1) : phoneNumber};
			Cursor c = chatActivity.getContentResolver().query(InfoWithJabberIDContract.CONTENT_URI, null, selection, selectionArgs, null);
			Info info = null;

			Info[] infos = Info.createInfoWithJabberId(c);

			if (infos.length > 0) {
				info = infos[0];
			}

			if (info != null) {
				makeCallFromInfo(chatActivity, info);
			} else {
				chatActivity.makeCallForNumber(phoneNumber);
			}
		}catch(Exception ex){
			Log.e(TAG, "makeCall Exception " + ex.getLocalizedMessage(), ex);
		}
	}

	private void makeCallFromInfo(final ChatActivity chatActivity, final Info info) {
		// A matching app user gets a choice: index 0 is a free call to their Jabber ID, and index
		// 1 is an outgoing call to the stored number. Any other user is called directly on the
		// number.
		if (info.isZentera()) {
			String[] callOptions = new String[2];
			callOptions[0] = chatActivity.getString(R.string.zentera_free);
			callOptions[1] = chatActivity.getString(R.string.zentera_out);
			ZenteRaActivity.ActionSelectedCallbackHandler handler = new ZenteRaActivity.ActionSelectedCallbackHandler() {

				@Override
				public void onItemSelected(int choise) {
					switch (choise) {
						case 0:
							chatActivity.makeCallFree(info.getJabberId());
							break;
						case 1:
							chatActivity.makeCallForNumber(info.getValue());
							break;

						default:
							break;
					}

				}
			};
			chatActivity.prepareSelectList(callOptions, chatActivity.getString(R.string.call), handler).show();
		} else {
			chatActivity.makeCallForNumber(info.getValue());
		}
	}
	
	@Override
	public WorkerTask generateTask(Context context, XMPPManager mXMPPManager, LocalNotificator localNotificator, TaskType taskType) {
		
		WorkerTask task;
		
		// Reuses the sender task already running for this message id, so that a second sender is
		// not started for the same message.
		if (MessageSenderTask.isMediaExecuting(getId())) {
			task = MessageSenderTask.getMessageSenderTask(getId());
		} else {
			task = new MessageSenderTask(context, mXMPPManager, this, localNotificator);
		}
		
		return task;
	}

	@Override
	public ChatMessage cloneForForwarding(Context context, ZenteraUser interlocutorJid,
			ContextualizableJid contexJid, boolean canSendDisplayed) {
		// Builds a new unsent copy that carries the same vCard, with both timestamps set to now,
		// uid 0, no domain and a ttl of -1. The location is taken from the context JID when one is
		// given, and otherwise from the interlocutor.
		long ts = System.currentTimeMillis();
		
		String s = contexJid != null ? contexJid.getChatDomain() : interlocutorJid.getChatDomain();
		
		int status = 7;
		if (!canSendDisplayed) {
			// Adds the flag that suppresses displayed receipts when the target cannot send them.
			status = status | ChatMessageContract.STATUS_NO_DISPLAYED;
		}

		ChatMessageContact mChatMessageContact = new ChatMessageContact(0, null, contexJid, interlocutorJid, base64, ts, ts,
				status, s, -1, null);
		
		return mChatMessageContact;
	}
	
	@Override
	public boolean showInNotification() {
		return true;
	}
	
	@Override
	public int getPropertiesDefaultColor(Context context){
		return 0;
	}

	@Override
	public int getCompactIconRapresentation() {
		return R.drawable.ic_person_white_48dp;
	}

	@Override
	public String getCompactLabelRes(Context context) {
		return context.getString(R.string.contact);
	}

	@Override
	public boolean requireCompactRapresentation(){
		return true;
	}

	@Override
	public void prepareForXML(Context context) {
		// Refuses to build XML without a payload, throwing NullPointerException for null or empty
		// base64.
		if (StringUtils.isNullOrEmpty(base64)) {
			throw new NullPointerException("base64 for vcard is null");
		}
		
		// Removing the previous extension first keeps repeated calls from stacking several m2
		// elements.
		if (m2Extension != null) {
			removeExtension(m2Extension);
		}
		
		super.prepareForXML(context);
		
		// The namespace is derived from the ack namespace by replacing "/uid" with "/m2". The
		// element carries type="vcard" and the raw base64 value.
		m2Extension = new GenericExtensionsWithAttributes("m2", zentera.application.chat.extensions.AckExtension.NAME_SPACE.replace("/uid", "/m2"));
		m2Extension.addAttribute("type", "vcard");
		m2Extension.setValue("base64", base64);
		addExtension(m2Extension);
	}

	public static final Parcelable.Creator<ChatMessageContact> CREATOR = new Parcelable.Creator<ChatMessageContact>() {
		@Override
		public ChatMessageContact createFromParcel(Parcel source) {
			return new ChatMessageContact(source);
		}

		@Override
		public ChatMessageContact[] newArray(int size) {
			return new ChatMessageContact[size];
		}
	};

	/**
	 * Prefixes the sender alias. When message content is hidden, it shows a generic "sent you a
	 * message" text instead of "contact".
	 */
	@Override
	public String getMessageForNotificationLine(Context context) {
		String text = getAliasMessageForNotification(context) + ": ";
		if( isNotificationMessageHide(context) ){
			text += context.getString(R.string.sent_you_message);
		} else {
			text += context.getString(R.string.contact);
		}

		return text;
	}

    @Override
    public String getNotificationContentText(Context context) {
        return isNotificationMessageHide(context) ? context.getString(R.string.sent_you_message) : context.getString(R.string.contact);
    }


	public boolean requirePermissions(){
		return true;
	}

	/**
	 * Three permissions, in this order: read contacts, internet and write contacts.
	 */
	public String[] getPermissionsArray(){
		String[] permission = new String[3];
		permission[0] = android.Manifest.permission.READ_CONTACTS;
		permission[1] = android.Manifest.permission.INTERNET;
		permission[2] = android.Manifest.permission.WRITE_CONTACTS;

		return permission;
	}

	/**
	 * Picks the receipt icon by priority: cancelled or failed first, then read, then received,
	 * then acked, and otherwise pending. A read message shows the eye icon only when displayed
	 * receipts are allowed, and the double check otherwise.
	 */
	private void prepareReceipts(Context context, ImageView imageView){
		if(this.isCancelledByUser() || this.isDeliveryFailed()){
			imageView.setImageResource(R.drawable.esclamativo);
			imageView.setColorFilter(context.getResources().getColor(android.R.color.transparent));
		} else {
			if(this.isReadedByReceiver()){
				if(this.isDisplayedAllowed()) {
					imageView.setImageResource(R.drawable.ic_visibility_white_48dp);
				} else {
					imageView.setImageResource(R.drawable.ic_done_all_white_48dp);
				}
				imageView.setColorFilter(context.getResources().getColor(R.color.chat_outbound_border));
			} else if(this.isReceipied()){
				imageView.setImageResource(R.drawable.ic_done_all_white_48dp);
				imageView.setColorFilter(context.getResources().getColor(R.color.chat_outbound_border));
			} else if(this.isAcked()){
				imageView.setImageResource(R.drawable.ic_done_white_48dp);
				imageView.setColorFilter(context.getResources().getColor(R.color.chat_outbound_border));
			} else {
				imageView.setImageResource(R.drawable.ic_schedule_white_48dp);
				imageView.setColorFilter(context.getResources().getColor(R.color.chat_outbound_border));
			}
		}
	}
}
