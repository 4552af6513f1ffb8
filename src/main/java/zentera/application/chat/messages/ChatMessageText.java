/*
 * Builds the list-row views for a plain text chat message and supplies its parcel, forwarding and
 * sending behaviour. There are two getView entry points, one taking a bare Activity and one taking
 * ChatActivity with an XMPPManager, and each picks a social or non-social layout by reading
 * ZenteraConfigurationManager.useSocialChat() on every call. Each builder unescapes the stored
 * text, pads it with non-breaking spaces where the time sits over it, and marks incoming messages
 * with the sender alias and outbound ones with a receipt icon. It then caps the text width at
 * three quarters of the screen. The ChatActivity builders also attach CABClickListener and the
 * superclass long-click listener, which drive action-mode selection and the resend dialog for
 * failed sends.
 */
package zentera.application.chat.messages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.util.Linkify;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.tasks.MessageSenderTask;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.ui.chat.CustomReverseCountChronometer;
import zentera.application.utilis.DateUtilities;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

//Class representing message of TEXT type
public class ChatMessageText extends ChatMessage {
    private static final String TAG = "ChatMessageText";

    /**
     * Returns the TEXT constant from ChatMessageContract, the value that identifies this subclass
     * among the message types.
     */
    @Override
    public int getMessageType() {
        return ChatMessageContract.TYPE_TEXT;
    }

    /**
     * Raw Parcelable.Creator that rebuilds messages through the Parcel constructor, so all field
     * reading happens in the ChatMessage(Parcel) superclass constructor; newArray only allocates
     * an array of nulls of the requested size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ChatMessageText createFromParcel(Parcel source) {
            return new ChatMessageText(source);
        }

        @Override
        public ChatMessageText[] newArray(int size) {
            return new ChatMessageText[size];
        }
    };

    /**
     * Passes every argument straight to the superclass, boxing the primitive ttl with Long.valueOf
     * while ttlBaseTS stays a nullable Long.
     */
    public ChatMessageText(long uid,
                           String uidDomain,
                           ContextualizableJid contextJid,
                           ZenteraUser interlocutorJid,
                           String text,
                           long creationTimeStamp,
                           long sortingTimestamp,
                           int status,
                           String userLocation,
                           long ttl,
                           Long ttlBaseTS){
        super(uid,uidDomain,contextJid,interlocutorJid,text,creationTimeStamp,sortingTimestamp, status,userLocation,Long.valueOf(ttl),ttlBaseTS);
    }

    /**
     * Used by CREATOR; this subclass declares no instance fields of its own, so the superclass
     * reads everything from the parcel.
     */
    public ChatMessageText(Parcel source) {
        super(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Dispatches on the social-chat setting at call time, so changing the setting changes which
     * layout family the next row uses.
     */
    @Override
    public View getView(Activity mActivity, int position, View convertView, ViewGroup parent, ImageLoader imageLoader) {
        return (ZenteraConfigurationManager.useSocialChat())?getViewSocial(mActivity,position,convertView,parent,imageLoader)
                :getViewNoSocial(mActivity,position,convertView,parent,imageLoader);

    }

    /**
     * Always inflates a new row and ignores convertView, so nothing from an earlier bind needs
     * resetting; isOutbound() chooses between the outbound and incoming non-social layouts.
     */
    public View getViewNoSocial(Activity mActivity, int position, View convertView, ViewGroup parent, ImageLoader imageLoader) {
        View view = null;

        view = mActivity.getLayoutInflater().inflate(
                isOutbound() ? R.layout.message_outbound_row_no_social
                        : R.layout.message_incoming_row_no_social, parent, false);

        TextView messageText = (TextView) view.findViewById(R.id.message_text);
        TextView messageTime = (TextView) view.findViewById(R.id.message_time);
        TextView senderAlias = (TextView) view.findViewById(R.id.chat_message_sender_alias);

        //unescape stored text so that new lines are shown
        String messageTextStr = StringEscapeUtils.unescapeJava(getText());
        messageText.setText(messageTextStr);
        String timeText = DateUtilities.getTime(new Date(sortingTimestamp));

        ImageView bombIcon = (ImageView) view.findViewById(R.id.bomb_icon);
        // The bomb icon shows only for a TTL strictly above zero; zero or a negative value hides
        // it with GONE so it takes no space.
        bombIcon.setVisibility(getTTL() > 0 ? View.VISIBLE : View.GONE);

        // Padding sized from the time string keeps the end of the text clear of the time; a
        // five-character time such as "10:42" adds fifteen non-breaking spaces plus two ordinary
        // ones.
        appendSpaceForTime(messageText, timeText, true);
        // Outbound rows get a receipt icon; incoming rows instead get the sender alias, but only
        // when both a context JID and an interlocutor JID are present.
        if (isOutbound()) {
            prepareReceipts(mActivity, (ImageView) view.findViewById(R.id.message_receipts));
        }else{
            // The JID string serves only as a null check here; the text shown comes from
            // getInterlocutorAlias().
            String interlocutorAlias = getInterlocutorJidStr();
            if (getContextJidStr() != null && interlocutorAlias != null) {
                senderAlias.setVisibility(View.VISIBLE);
                // This variant shows the unescaped interlocutor alias, as the chat-screen
                // variant does.
                senderAlias.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
                senderAlias.setTextColor(getInterlocutorColor(mActivity));
            }
        }
        // setupDate fills the time view after the message text has already been padded.
        setupDate(mActivity, messageTime);

        return view;
    }

    /**
     * Same steps as getViewNoSocial but with the social layouts, where the options icon stays
     * hidden and the text width is bounded both below and above.
     */
    public View getViewSocial(Activity mActivity, int position, View convertView, ViewGroup parent, ImageLoader imageLoader) {
        View view = null;

        view = mActivity.getLayoutInflater().inflate(
                isOutbound() ? R.layout.message_outbound_row
                        : R.layout.message_incoming_row, parent, false);

        TextView messageText = (TextView) view.findViewById(R.id.message_text);
        TextView messageTime = (TextView) view.findViewById(R.id.message_time);
        TextView senderAlias = (TextView) view.findViewById(R.id.chat_message_sender_alias);
        ImageView messageOtpions = (ImageView) view.findViewById(R.id.message_options);
        //normal mode options hidden
        messageOtpions.setVisibility(View.INVISIBLE);

        //unescape stored text so that new lines are shown
        String messageTextStr = StringEscapeUtils.unescapeJava(getText());
        messageText.setText(messageTextStr);
        String timeText = DateUtilities.getTime(new Date(sortingTimestamp));

        // Stays null for outbound rows and for incoming rows lacking either JID, and reaches
        // prepareProperties as null in those cases.
        String interlocutorAlias = null;

        // Adds no padding while social chat is on, because appendSpaceForTime checks the setting
        // again.
        appendSpaceForTime(messageText, timeText);
        if (isOutbound()) {
            prepareReceipts(mActivity, (ImageView) view.findViewById(R.id.message_receipts));
        }else{
            if (getContextJidStr() != null && getInterlocutorJidStr() != null) {
                interlocutorAlias = StringEscapeUtils.unescapeJava(getInterlocutorAlias());
                senderAlias.setVisibility(View.VISIBLE);
                senderAlias.setText(interlocutorAlias);
                senderAlias.setTextColor(getInterlocutorColor(mActivity));
                //place the message text under the alias
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Below sender alias in relative layout
                p.addRule(RelativeLayout.BELOW, view.findViewById(R.id.sender_wrapper).getId());
                // The new params replace any set by the XML layout, so only WRAP_CONTENT sizing
                // and the BELOW rule on sender_wrapper remain for the text.
                messageText.setLayoutParams(p);
            }
        }
        setupDate(mActivity, messageTime);

        //max width derived from the screen size
        int maxWith = getMaxWidth(mActivity);
        // prepareProperties returns a minimum width for the text, applied only when below the
        // maximum; on a 1080-pixel-wide screen the maximum is 810, so a minimum of 900 is skipped
        // while 600 is set.
        int minWith = prepareProperties(mActivity, position, view, messageOtpions, messageTime, messageTextStr,interlocutorAlias);
        messageText.setMaxWidth(maxWith);
        if(minWith < maxWith)
            messageText.setMinWidth(minWith);

        return view;
    }

    /**
     * Only the social-chat setting decides whether padding is added; three padding characters per
     * time character leave room for the time.
     */
    private void appendSpaceForTime(TextView textView, String timeText, boolean bomb){
        if(!ZenteraConfigurationManager.useSocialChat())
            appendSpaceToTextView(textView, timeText.length() * 3);

    }

    /**
     * Overload that passes false for the bomb flag.
     */
    private void appendSpaceForTime(TextView textView, String timeText){
        appendSpaceForTime(textView,timeText,false);
    }

    /**
     * Append x characters as space to message text view
     * To make room for time (which is appended absolutely)
     */
    private void appendSpaceToTextView(TextView textView, int charCount){

        // The padding is charCount non-breaking spaces between two ordinary spaces, so charCount
        // 15 yields a 17-character string whose non-breaking run stays on one line.
        String originalString = textView.getText().toString();
        String spaceString = " ";
        //padding built from non-breaking spaces

        for (int i = 0; i < charCount; i++) {
            spaceString += "\u00a0";
        }
        spaceString = spaceString + " ";

        // On a left-to-right device the padding follows left-to-right text and precedes
        // right-to-left text; on a right-to-left device it follows right-to-left text and precedes
        // left-to-right text, with both directions judged by Utils.isRTL.
        if(!Utils.isRTL()){
            String concatString;
            if(!Utils.isRTL(originalString))
                concatString = originalString.concat(spaceString);
            else // RTL text in LTR device
                concatString = spaceString.concat(originalString);
            textView.setText(concatString);
        }
        else{ //RTL
            textView.setText(Utils.isRTL(originalString) ? originalString.concat(spaceString) : spaceString.concat(originalString));
        }

    }

    /**
     * Multiplies before dividing so integer truncation happens once: a 1080-pixel width gives 810,
     * and 1081 gives 3243 / 4 = 810.
     */
    protected int getMaxWidth(Activity activity){

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // three quarters of the screen width
        return size.x*3/4;

    }

    /**
     * Same dispatch as the Activity overload, but for the chat screen, whose builders reuse rows
     * and attach action-mode listeners.
     */
    @Override
    public View getView(ChatActivity chatActivity, final int position, View convertView, ViewGroup parent, ImageLoader
            imageLoader, XMPPManager xmppManager) {
        return (ZenteraConfigurationManager.useSocialChat())?getViewForSocial(chatActivity,position,convertView,parent,
                imageLoader,xmppManager):getViewNoSocial(chatActivity, position, convertView, parent, imageLoader,
                xmppManager);
    }


    /**
     * Reuses convertView only when its tag holds this message's id, otherwise inflates a fresh
     * non-social row; later steps run inside a try block whose exceptions are printed, after which
     * the view is returned as it stands.
     */
    private View getViewNoSocial(ChatActivity chatActivity, final int position, View convertView, ViewGroup parent, ImageLoader
            imageLoader, XMPPManager xmppManager) {

        boolean recycled = false;

        long lastId = 0;
        try{
            // A null convertView or a tag that is not a Long throws here and the exception is
            // swallowed, leaving lastId at 0 so that a new row is inflated.
            lastId = Long.valueOf((Long)convertView.getTag());
        }catch(Exception e){
        }

        try{
            if (convertView != null && lastId == getId())
                recycled = true;
            else {
                convertView = chatActivity.getLayoutInflater().inflate(
                        isOutbound() ? R.layout.message_outbound_row_no_social
                                : R.layout.message_incoming_row_no_social, parent, false);
            }

            TextView messageText = (TextView) convertView.findViewById(R.id.message_text);
            TextView messageTime = (TextView) convertView.findViewById(R.id.message_time);
            TextView senderAlias = (TextView) convertView.findViewById(R.id.chat_message_sender_alias);

            ImageView timerImage = (ImageView) convertView.findViewById(R.id.timer_image);
            CustomReverseCountChronometer countdownTimer = (CustomReverseCountChronometer) convertView.findViewById(R.id.countdown_text);
            RelativeLayout countLayout = (RelativeLayout) convertView.findViewById(R.id.countdown_wrapper);

            // The maximum width is set on every bind, whether the row was recycled or not.
            messageText.setMaxWidth(getMaxWidth(chatActivity));

            ImageView bombIcon = (ImageView) convertView.findViewById(R.id.bomb_icon);

            //unescape stored text so that new lines are shown
            messageText.setText(StringEscapeUtils.unescapeJava(getText()));
            String timeText = DateUtilities.getTime(new Date(sortingTimestamp));

            appendSpaceForTime(messageText, timeText);
            // A positive TTL adds four more non-breaking spaces after the time padding; with a
            // "10:42" time that is 17 padding characters and then 6 more.
            if (getTTL() > 0)
                appendSpaceToTextView(messageText, 4);

            if(isOutbound()) {
                prepareReceipts(chatActivity, (ImageView) convertView.findViewById(R.id.message_receipts));
            }else{
                String interlocutorAlias = getInterlocutorJidStr();
                if (getContextJidStr() != null && interlocutorAlias != null) {
                    senderAlias.setVisibility(View.VISIBLE);
                    senderAlias.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
                    senderAlias.setTextColor(getInterlocutorColor(chatActivity));
                }
            }
            setupDate(chatActivity, messageTime);

            // Both listeners are built on every bind and capture the current position, but the
            // row-level ones are attached only to freshly inflated rows, so a recycled row keeps
            // those from its first bind.
            ChatMessage.CABLongClickListener mCABLongClickListener = new ChatMessage.CABLongClickListener(chatActivity, chatActivity.getMessagesBaseAdapter(), position, this);
            CABClickListener mCabClikListener = new CABClickListener(chatActivity, chatActivity.getMessagesBaseAdapter(), position, xmppManager, this);

            // During action mode the text gets the click listener so that tapping it reaches the
            // adapter, and no link types are requested; outside action mode, emails, web URLs and
            // phone numbers are linkified.
            if(chatActivity.getMessagesBaseAdapter().getActionMode() != null) {
                //View made unclickable
                Linkify.addLinks(messageText, 0);
                messageText.setOnClickListener(mCabClikListener);
            }else
                Linkify.addLinks(messageText, Linkify.EMAIL_ADDRESSES|Linkify.WEB_URLS|Linkify.PHONE_NUMBERS);

            // setCountdownTimer receives the bomb icon together with the timer views, so here
            // their visibility is left to it rather than to a TTL check as in the Activity
            // variant.
            setCountdownTimer(chatActivity, countLayout, countdownTimer, timerImage, bombIcon);

            if(!recycled) {
                messageText.setOnLongClickListener(mCABLongClickListener);
                messageTime.setOnLongClickListener(mCABLongClickListener);

                View rowLinearLayout = convertView.findViewById(R.id.chat_message_root_view);
                rowLinearLayout.setOnClickListener(mCabClikListener);
                rowLinearLayout.setOnLongClickListener(mCABLongClickListener);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Social counterpart of the chat-screen builder with the same tag-based reuse, but without an
     * enclosing try block, so exceptions reach the caller.
     */
    private View getViewForSocial(ChatActivity chatActivity, final int position, View convertView, ViewGroup parent, ImageLoader
            imageLoader, XMPPManager xmppManager) {

        View view;
        boolean recycled = false;

        long lastId = 0;
        try{
            // As in the non-social builder, a null view or a non-Long tag leaves lastId at 0.
            lastId = Long.valueOf((Long)convertView.getTag());
        }catch(Exception e){
        }

        if (convertView != null && lastId == getId())
            recycled = true;
        else {
            convertView = chatActivity.getLayoutInflater().inflate(
                    isOutbound() ? R.layout.message_outbound_row
                            : R.layout.message_incoming_row, parent, false);
        }

        TextView messageText = (TextView) convertView.findViewById(R.id.message_text);
        TextView messageTime = (TextView) convertView.findViewById(R.id.message_time);
        TextView senderAlias = (TextView) convertView.findViewById(R.id.chat_message_sender_alias);

        ImageView timerImage = (ImageView) convertView.findViewById(R.id.timer_image);
        CustomReverseCountChronometer countdownTimer = (CustomReverseCountChronometer) convertView.findViewById(R.id.countdown_text);
        RelativeLayout countLayout = (RelativeLayout) convertView.findViewById(R.id.countdown_wrapper);
        ImageView messageOtpions = (ImageView) convertView.findViewById(R.id.message_options);
        ImageView bombIcon = (ImageView) convertView.findViewById(R.id.bomb_icon);


        //unescape stored text so that new lines are shown
        String messageTextStr = StringEscapeUtils.unescapeJava(getText());
        messageText.setText(messageTextStr);
        String timeText = DateUtilities.getTime(new Date(sortingTimestamp));
        String interlocutorAlias = null;
        appendSpaceForTime(messageText, timeText);

        if(isOutbound()) {
            prepareReceipts(chatActivity, (ImageView) convertView.findViewById(R.id.message_receipts));
        }else{
            if (getContextJidStr() != null && getInterlocutorJidStr() != null) {
                interlocutorAlias = StringEscapeUtils.unescapeJava(getInterlocutorAlias());
                senderAlias.setVisibility(View.VISIBLE);
                senderAlias.setText(interlocutorAlias);
                senderAlias.setTextColor(getInterlocutorColor(chatActivity));
                //place the message text under the alias
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Below sender alias in relative layout
                p.addRule(RelativeLayout.BELOW, convertView.findViewById(R.id.sender_wrapper).getId());
                messageText.setLayoutParams(p);
            }
        }

        // This builder writes the time text itself and makes it INVISIBLE rather than GONE when
        // hasTime() is false, so the row keeps the space.
        messageTime.setText(timeText);
        messageTime.setVisibility(this.hasTime() ? View.VISIBLE : View.INVISIBLE);

        //max width derived from the screen size
        int maxWith = getMaxWidth(chatActivity);
        // Same rule as getViewSocial: the minimum is applied only when it is below the
        // three-quarter-screen maximum.
        int minWIth = prepareProperties(chatActivity, position, convertView, messageOtpions, messageTime, messageTextStr,interlocutorAlias);
        messageText.setMaxWidth(maxWith);
        if(minWIth < maxWith)
            messageText.setMinWidth(minWIth);


        ChatMessage.CABLongClickListener mCABLongClickListener = new ChatMessage.CABLongClickListener(chatActivity, chatActivity.getMessagesBaseAdapter(), position, this);
        CABClickListener mCabClikListener = new CABClickListener(chatActivity, chatActivity.getMessagesBaseAdapter(), position, xmppManager, this);

        if(chatActivity.getMessagesBaseAdapter().getActionMode() != null) {
            //for link view made unclickable
            Linkify.addLinks(messageText, 0);
            messageText.setOnClickListener(mCabClikListener);
        }else
            Linkify.addLinks(messageText, Linkify.EMAIL_ADDRESSES|Linkify.WEB_URLS|Linkify.PHONE_NUMBERS);

        setCountdownTimer(chatActivity, countLayout, countdownTimer, timerImage, bombIcon);

        if(!recycled) {
            messageText.setOnLongClickListener(mCABLongClickListener);
            messageTime.setOnLongClickListener(mCABLongClickListener);
            View rowLinearLayout = convertView.findViewById(R.id.chat_message_root_view);
            rowLinearLayout.setOnClickListener(mCabClikListener);
            rowLinearLayout.setOnLongClickListener(mCABLongClickListener);
        }

        view = convertView;
        return view;
    }

    /**
     * Picks the receipt icon by a fixed priority: cancellation or failed delivery first, then
     * read, then receipt, then ack, otherwise the pending clock. Only the first matching state
     * counts, so a message that is both acked and read shows the read icon.
     */
    private void prepareReceipts(Context context, ImageView imageView) {

        if (isCancelledByUser() || isDeliveryFailed()) {
            // The failure icon is tinted with transparent, so its own colours show instead of the
            // border colour used for every other state.
            imageView.setImageResource(R.drawable.esclamativo);
            imageView.setColorFilter(context.getResources().getColor(
                    android.R.color.transparent));
        }else{
            // For a read message, the eye icon appears only if displayed notices are allowed;
            // otherwise it shows the same double tick as a plain receipt.
            if(isReadedByReceiver()){
                //check if displayed are allowed
                if(isDisplayedAllowed())
                    imageView.setImageResource(R.drawable.ic_visibility_white_48dp);
                else
                    imageView.setImageResource(R.drawable.ic_done_all_white_48dp);
                imageView.setColorFilter(context.getResources().getColor(
                        R.color.chat_outbound_border));
            }else if(isReceipied()){
                imageView.setImageResource(R.drawable.ic_done_all_white_48dp);
                imageView.setColorFilter(context.getResources().getColor(
                        R.color.chat_outbound_border));
            }else if(isAcked()){
                imageView.setImageResource(R.drawable.ic_done_white_48dp);
                imageView.setColorFilter(context.getResources().getColor(
                        R.color.chat_outbound_border));
            }else {
                imageView.setImageResource(R.drawable.ic_schedule_white_48dp);
                imageView.setColorFilter(context.getResources().getColor(
                        R.color.chat_outbound_border));
            }
        }
    }

    /**
     * Text messages always qualify for notifications.
     */
    @Override
    public boolean showInNotification() {
        return true;
    }

    /**
     * Property text defaults to the secondary grey colour resource.
     */
    @Override
    public int getPropertiesDefaultColor(Context context) {
        return context.getResources().getColor(R.color.toctocapp_secondary_grey);
    }

    /**
     * Provides no compact icon (0) here, and getCompactLabelRes below provides no compact label
     * (null).
     */
    @Override
    public int getCompactIconRapresentation() {
        return 0;
    }

    @Override
    public String getCompactLabelRes(Context mContext) {
        return null;
    }

    /**
     * Click handler used by the row and, during action mode, by the message text; it holds the
     * activity, adapter and message given at construction, and a resend goes through
     * mChatActivity.getXMPPManager().
     */
    @SuppressWarnings("deprecation")
    protected static class CABClickListener implements View.OnClickListener{

        private ChatActivity mChatActivity;
        private ChatActivity.MessagesAdapter mMessagesListAdapter;
        private int position;
        private ChatMessage mChatMessage;

        public CABClickListener(ChatActivity chatActivity,ChatActivity.MessagesAdapter mMessagesListAdapter, int position, XMPPManager mXMPPManager, ChatMessage mChatMessage){
            this.mChatActivity = chatActivity;
            this.mMessagesListAdapter = mMessagesListAdapter;
            this.position = position;
            this.mChatMessage = mChatMessage;
        }

        @Override
        public void onClick(View v) {
            // In action mode every click is handed to the adapter's ActionModeAction with this
            // message; outside it, only an outbound message that failed or was cancelled reacts,
            // and any other click does nothing.
            if (mMessagesListAdapter.getActionMode() != null){
                mMessagesListAdapter.ActionModeAction(mChatMessage);
            }else{
                //offer to resend a failed or cancelled outbound message
                if(mChatMessage.isOutbound() && (mChatMessage.isDeliveryFailed() || mChatMessage.isCancelledByUser())) {
                    ZenteRaActivity.DialogCallbackHandler handler = new  ZenteRaActivity.DialogCallbackHandler () {

                        @Override
                        public void positiveAction() {
                            try {
                                // Resends the same message object; any exception is only logged
                                // under the outer class's TAG and not rethrown, so nothing else
                                // reports the failure.
                                mChatActivity.getXMPPManager().sendMessage(mChatMessage);
                            } catch (Exception ex) {
                                Log.e(TAG, "resend Exception " + ex.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void negativeAction() {

                        }

                    };
                    mChatActivity.showDialog(mChatActivity.getString(R.string.attention), mChatActivity.getString(R.string.try_send_message), handler, mChatActivity.getString(android.R.string.ok), true);
                }
            }
        }
    }

    /**
     * When isMediaExecuting reports a sender task already running for this message id, that task
     * is returned instead of building a second one; otherwise a new MessageSenderTask is made.
     */
    @Override
    public WorkerTask generateTask(Context mContext, XMPPManager mXMPPManager,
                                   LocalNotificator mLocalNotificator, TaskType type) {
        WorkerTask task = null;

        if(MessageSenderTask.isMediaExecuting(getId()))
            task = MessageSenderTask.getMessageSenderTask(getId());
        else
            task = new MessageSenderTask(mContext, mXMPPManager, this, mLocalNotificator);


        return task;

    }

    /**
     * Creates a new message with only the text carried over: uid 0, a null uid domain, both
     * timestamps set to now, ttl -1 and no TTL base, so the original's TTL is not copied.
     */
    @Override
    public ChatMessage cloneForForwarding(Context mContext,
                                          ZenteraUser interlocutorJid, ContextualizableJid contexJid,
                                          boolean canSendDisplayed) {

        long ts = System.currentTimeMillis();
        // The chat domain comes from the context JID when one is given, else from the
        // interlocutor, so interlocutorJid must be non-null whenever contexJid is null; the domain
        // fills the constructor slot passed on as userLocation.
        String s = contexJid != null?contexJid.getChatDomain():interlocutorJid.getChatDomain();

        // STATUS_NO_DISPLAYED is ORed onto the starting status only when displayed notices may not
        // be sent, leaving the other bits of that starting value unchanged.
        int status = 7;
        if(!canSendDisplayed)
            status |= ChatMessageContract.STATUS_NO_DISPLAYED;

        ChatMessageText mChatMessage = new ChatMessageText(0, null, contexJid, interlocutorJid,getText(),ts,
                ts,status,s,-1,null);
        return mChatMessage;
    }


}
