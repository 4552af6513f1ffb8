/*
 * Handles "mr" set IQs synchronously and replays their contents through the app's normal
 * message-processing listeners. Each MR extension in the request is dispatched by element name.
 * Messages are rebuilt as Smack Message stanzas and passed to the one-to-one or group chat
 * listener. Displayed acks are merged into one ack message. Deletes remove stored messages matched
 * by uid and domain. Secret settings are packed into a msg-repo IQ. Every step gives a boolean,
 * and these are ANDed into one result, so the reply IQ is a result only if every element succeeded
 * and an error otherwise. Exceptions from any step are caught per element and counted as failure.
 */
package zentera.application.chat.iqRequestHandlers;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.chat.extensions.CustomIQRequest;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.MRExtension;
import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.contract.MessageUnreadedContract;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContractGrouped;
import zentera.application.chat.packetlistener.ChatMessagePacketListener;
import zentera.application.chat.packetlistener.DisplayedAckPacketListener;
import zentera.application.chat.packetlistener.GroupChatPacketListener;
import zentera.application.chat.packetlistener.MsgRepoPacketListener;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Listeners and the notificator are supplied by the constructor and only called, never replaced;
 * each listener processes what this handler rebuilds, as if it had arrived live.
 */
public class MRHandler extends CommonIqRequestHendler {
    private final static String TAG = "MRHandler";
    private XMPPManager mXMPPMAnager;
    private ChatMessagePacketListener mChatMessagePacketListener;
    private GroupChatPacketListener mGroupChatPacketListener;
    private DisplayedAckPacketListener mDisplayedAckPacketListener;
    private MsgRepoPacketListener mMsgRepoPacketListener;
    private LocalNotificator mLocalNotificator;

    public MRHandler(
            Context context,
            ChatMessagePacketListener mChatMessagePAcketListener,
            GroupChatPacketListener mGroupChatPacketListener,
            DisplayedAckPacketListener mDisplayedAckPacketListener,
            MsgRepoPacketListener mMsgRepoPacketListener,
            XMPPManager xmppManager,
            LocalNotificator localNotificator) {

        super(context);
        mChatMessagePacketListener = mChatMessagePAcketListener;
        this.mGroupChatPacketListener = mGroupChatPacketListener;
        this.mDisplayedAckPacketListener = mDisplayedAckPacketListener;
        this.mMsgRepoPacketListener = mMsgRepoPacketListener;
        mXMPPMAnager=xmppManager;
        mLocalNotificator=localNotificator;

    }

    /**
     * Every extension of the request must be an MRExtension, because each is cast before
     * processing. The results are ANDed, so one false makes the whole reply an error while the
     * rest are still processed.
     */
    @Override
    public IQ handleIQRequest(IQ iqRequest) {
        boolean result = true;

        for(ExtensionElement extensionElement : iqRequest.getExtensions()){
            result &= processMRExtension((MRExtension) extensionElement);
        }

        // The reply swaps the request's to and from and keeps its stanza id so the sender can
        // match it.
        CustomIQRequest iqResult = new CustomIQRequest();
        iqResult.setTo(iqRequest.getFrom());
        iqResult.setStanzaId(iqRequest.getStanzaId());
        iqResult.setFrom(iqRequest.getTo());
        iqResult.setType(result? IQ.Type.result : IQ.Type.error);

        Log.d(TAG, "handleIQRequest result "+iqResult.toXML());

        return iqResult;
    }

    /**
     * Dispatches on element name: mr-m holds messages, mr-d displayed marks, mr-del deletions and
     * mr-s secret settings. An unrecognised name does nothing and returns true.
     */
    private boolean processMRExtension (MRExtension mrExtension){

        boolean result = true;
        if (mrExtension.getElementName().equals("mr-m")){
            for (ExtensionElement elementExtension : mrExtension.getExtensionElements()){
                try {
                    // Each message is processed in its own try, so a bad message (for example an
                    // image without md5) is logged and marks failure but does not stop later
                    // messages in the same extension.
                    result &= processMessage((GenericExtensionsWithAttributes)elementExtension);
                }
                catch (Exception ex){

                    Log.e(TAG, "processMRExtension Exception "+ex.getLocalizedMessage());
                    // ANDing with false forces the result to false for the rest of this call.
                    result &= false;
                }
            }
        }else if (mrExtension.getElementName().equals("mr-d")){

            try{
                result &= processDisplayed(mrExtension.getExtensionElements());

            }
            catch (Exception ex){
                Log.e(TAG, "processDisplayed Exception "+ex.getLocalizedMessage());
                result &= false;
            }
        }else if (mrExtension.getElementName().equals("mr-del")){
            try{
                result &= processDelete(mrExtension.getExtensionElements());

            }
            catch (Exception ex){
                // Failures in delete and secret handling only turn the result false; unlike the
                // other branches, they do not log.
                result &= false;
            }

        }else if (mrExtension.getElementName().equals("mr-s")) {
            try{
                result &= processSecret(mrExtension.getExtensionElements());

            }
            catch (Exception ex){
                result &= false;
            }
        }

        return result;
    }

    /**
     * Rebuilds one stored message as a Message stanza sent from this device's own full JID, then
     * lets the chat listener handle it. The id attribute is used both as the stanza id and as the
     * date written into the subject.
     */
    private boolean processMessage(GenericExtensionsWithAttributes elementExtension) {
        ExtensionElement packetExtension;
        String messageType = elementExtension.getAttribute("type");
        String to = elementExtension.getAttribute("to");
        String body =null,
                phn = elementExtension.getAttribute("phn");
        long id = elementExtension.getNumericAttribute("id");

        body = elementExtension.getValue("body");

        long timeStamp = elementExtension.getNumericAttribute("sts");

        long uid = elementExtension.getNumericAttribute("uid-id");
        String uidDomain = elementExtension.getAttribute("uid-dom");


        Message message = new Message();
        message.setTo(to);
        message.setStanzaId(String.valueOf(id));
        // The from address is built as own jabber id, "@", server domain, "/", resource.
        message.setFrom(
                        ZenteraConfigurationManager.getJabberId(mContext)+
                        "@"+
                        ZenteraConfigurationManager.getOpenfireDomain(mContext)+
                        "/"+
                        ZenteraConfigurationManager.getOpenfireResource(mContext)
        );
        // Mood messages carry their content in the mood extension, so their body is dropped even
        // when one is present.
        if (body != null && !messageType.toLowerCase().equals("mood")){
            message.setBody(body);
        }
        // The type is matched in lower case, so "Image" and "image" behave alike; a type with no
        // case here (plain text, for instance) adds no media extension.
        switch (messageType.toLowerCase()) {
            case "pdf":
                message.addExtension(getPDFExension(elementExtension));
                break;
            case "image":
                message.addExtension(getImageExtension(elementExtension));
                break;
            case "audio":
                message.addExtension(getAudioExtension(elementExtension));
                break;
            case "video":
                message.addExtension(getVideoExtension(elementExtension));
                break;
            case "mood":
                String mood = elementExtension.getAttribute("v");
                message.addExtension(new SimpleGenericExentsion("mood","jabber:client",mood));
                break;
            case "url":
                message.addExtension(getURLExtension(elementExtension));
                break;
            case "vcard":
                message.addExtension(getVcardExtension(elementExtension));
                break;
        }
        // With no phn attribute, the device's own phone number is used, so the subject always has
        // a sender part.
        if (StringUtils.isNullOrEmpty(phn)){
            phn = ZenteraConfigurationManager.getPhoneNumber(mContext);
        }
        // Subject is the phone number, a colon, then the id read as milliseconds and formatted by
        // Utils.date2string; for example phn "555" gives "555:" followed by the formatted date of
        // that id.
        message.setSubject(phn+":"+ Utils.date2string(new Date(id)));
        long ttl = elementExtension.getNumericAttribute("ttl");
        // A ttl of zero or more adds a self-des extension carrying it; a negative ttl adds none.
        if (ttl >=0){
            GenericExtensionsWithAttributes selfDesExtension = new GenericExtensionsWithAttributes("self-des","http://toctocapp.com/uid");
            selfDesExtension.addAttribute("ttl",String.valueOf(ttl));
            message.addExtension(selfDesExtension);
        }

        // A tc child, if present, is copied into the message unchanged.
        packetExtension = elementExtension.getPacketExtension("tc");
        if (packetExtension != null){
            message.addExtension(packetExtension);
        }

        GenericExtensionsWithAttributes mRestoreExtension = new GenericExtensionsWithAttributes("restore","http://toctocapp.com/uid");
        // The restore extension, which carries uid, uid domain and sts timestamp, is added only
        // when uid is positive and a uid domain is given; otherwise it is built and then dropped.
        if (uid > 0 && !StringUtils.isNullOrEmpty(uidDomain)){
            mRestoreExtension.addAttribute("uid-id",String.valueOf(uid));
            mRestoreExtension.addAttribute("uid-dom",uidDomain);
            mRestoreExtension.addAttribute("sts",String.valueOf(timeStamp));
            message.addExtension(mRestoreExtension);
        }

        Log.d(TAG, "processMessage "+message.toXML());

        // A group-domain recipient makes the message a groupchat and sends it to the group
        // listener; all others go to the one-to-one listener. Both are called with false as the
        // second argument.
        if (Utils.isGroupDomain(XmppStringUtils.parseDomain(to))){
            message.setType(Message.Type.groupchat);
            return mGroupChatPacketListener.processPacketWithResult(message,false);

        }
        else{
            return mChatMessagePacketListener.processPacketWithResult(message,false);
        }
    }

    /**
     * URL preview: title, description and base64 are each copied only when present, so any of them
     * may be missing from the result.
     */
    private ExtensionElement getURLExtension(GenericExtensionsWithAttributes elementExtension) {
        GenericExtensionsWithAttributes tcExtension = new GenericExtensionsWithAttributes("m2","http://toctocapp.com/m2");
        tcExtension.addAttribute("type","url");
        String title = elementExtension.getValue("title");
        String description = elementExtension.getValue("description");
        String base64 = elementExtension.getValue("base64");

        if (title != null){
            tcExtension.setValue("title",title);
        }
        if (description != null){
            tcExtension.setValue("description",description);
        }
        if (base64 != null){
            tcExtension.setValue("base64",base64);
        }
        return tcExtension;
    }

    /**
     * Vcard payload: base64 is copied whether or not it is present.
     */
    private ExtensionElement getVcardExtension(GenericExtensionsWithAttributes elementExtension) {
        GenericExtensionsWithAttributes tcExtension = new GenericExtensionsWithAttributes("m2","http://toctocapp.com/m2");
        tcExtension.addAttribute("type","vcard");
        tcExtension.setValue("base64",elementExtension.getValue("base64"));
        return tcExtension;
    }

    /**
     * PDF: md5 is always set, base64 only when present, and size only when it is greater than
     * zero.
     */
    private ExtensionElement getPDFExension(GenericExtensionsWithAttributes elementExtension) {
        String md5Media = elementExtension.getAttribute("md5");
        long fileSize = elementExtension.getNumericAttribute("size");
        String base64 = elementExtension.getValue("base64");
        GenericExtensionsWithAttributes m2Extension = new GenericExtensionsWithAttributes("m2","http://toctocapp.com/m2");
        m2Extension.addAttribute("type","pdf");
        m2Extension.setValue("md5",md5Media);
        if (base64 != null){
            m2Extension.setValue("base64",base64);
        }
        if (fileSize > 0){

            m2Extension.setValue("size",String.valueOf(fileSize));
        }
        return m2Extension;
    }

    /**
     * Image needs both base64 and md5. The IllegalStateException thrown otherwise is caught in
     * processMRExtension, where it turns the result false.
     */
    private ExtensionElement getImageExtension(GenericExtensionsWithAttributes elementExtension) throws IllegalStateException{
        ExtensionElement mDefaultPacketExtension;
        String base64 = elementExtension.getValue("base64");
        String md5Media = elementExtension.getAttribute("md5");
        long fileSize = elementExtension.getNumericAttribute("size");

        if (StringUtils.isNullOrEmpty(base64)||StringUtils.isNullOrEmpty(md5Media)){

            throw new IllegalStateException("Invalid params in restored message");
        }
        else {

            mDefaultPacketExtension = new DefaultExtensionElement("transferInfo","http://jabber.org/protocol/transferinfo");
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("base64",base64);
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("md5",md5Media);
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("size",String.valueOf(fileSize));
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("type","img");

            return mDefaultPacketExtension;
        }
    }

    /**
     * Audio needs only md5, and its base64 value is always the fixed string "1" whatever the input
     * holds. Size and the "lenght" attribute are copied as they are.
     */
    private ExtensionElement getAudioExtension(GenericExtensionsWithAttributes elementExtension) {
        ExtensionElement mDefaultPacketExtension;
        String md5Media = elementExtension.getAttribute("md5");
        long fileSize = elementExtension.getNumericAttribute("size");
        long lenght = elementExtension.getNumericAttribute("lenght");
        if (StringUtils.isNullOrEmpty(md5Media)){

            throw new IllegalStateException("Invalid params in restored message");
        }
        else {

            mDefaultPacketExtension = new DefaultExtensionElement("transferAudio","http://jabber.org/protocol/transferMedia");
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("base64","1");
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("md5",md5Media);
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("size",String.valueOf(fileSize));
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("type","audio");
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("lenght",String.valueOf(lenght));

            return mDefaultPacketExtension;
        }

    }

    /**
     * Video needs both base64 and md5, like image, and also copies size and "lenght".
     */
    private ExtensionElement getVideoExtension(GenericExtensionsWithAttributes elementExtension) {
        ExtensionElement mDefaultPacketExtension;
        String base64 = elementExtension.getValue("base64");
        String md5Media = elementExtension.getAttribute("md5");
        long fileSize = elementExtension.getNumericAttribute("size");
        long lenght = elementExtension.getNumericAttribute("lenght");
        if (StringUtils.isNullOrEmpty(base64)||StringUtils.isNullOrEmpty(md5Media)){

            throw new IllegalStateException("Invalid params in restored message");
        }
        else {

            mDefaultPacketExtension = new DefaultExtensionElement("transferVideo","http://jabber.org/protocol/transferMedia");
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("base64",base64);
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("md5",md5Media);
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("size",String.valueOf(fileSize));
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("lenght",String.valueOf(lenght));
            ((DefaultExtensionElement) mDefaultPacketExtension).setValue("type","video");

            return mDefaultPacketExtension;
        }

    }

    /**
     * Merges every displayed entry into a single disp-s-ack extension: one uid child per entry
     * with a positive uid and a domain. Its when attribute is the largest when seen; for example
     * whens 5, 9 and 7 give 9. With no entries, when stays -1.
     */
    private boolean processDisplayed(ExtensionElement[] extesionElements) {
        GenericExtensionsWithAttributes mGenericExtensionsWithAttributes;
        GenericExtensionsWithAttributes uidExtension;
        Message message = new Message();
        mGenericExtensionsWithAttributes = new GenericExtensionsWithAttributes("disp-s-ack","http://toctocapp.com/uid");
        long uid,
            when,
            maxWhen = -1;
        String uidDomain;
        List<String> tos = new ArrayList<String>();
        for (ExtensionElement extesionElement : extesionElements){
            GenericExtensionsWithAttributes elementExtension = (GenericExtensionsWithAttributes)extesionElement;
            uid = elementExtension.getNumericAttribute("uid-id");
            uidDomain = elementExtension.getAttribute("uid-dom");
            when = elementExtension.getNumericAttribute("when");
            // The maximum is taken over every entry, including those skipped below for a missing
            // uid.
            maxWhen = Math.max(maxWhen,when);
            
            if (uid > 0 && !StringUtils.isNullOrEmpty(uidDomain)){

                uidExtension = new GenericExtensionsWithAttributes("uid","http://toctocapp.com/uid");
                uidExtension.addAttribute("uid-id",String.valueOf(uid));
                uidExtension.addAttribute("uid-dom",uidDomain);
                
                mGenericExtensionsWithAttributes.addPacketExtension(uidExtension);

                String toName = XmppStringUtils.parseLocalpart(elementExtension.getAttribute("to"));
                if (toName != null && !tos.contains(toName)){
                    tos.add(toName);
                }

            }
            else {

                Log.w(TAG, "processDisplayed: uid not found in elementExtension ");
            }
            
            
        }
        mGenericExtensionsWithAttributes.addAttribute("when",String.valueOf(maxWhen));
        message.addExtension(mGenericExtensionsWithAttributes);

        // One message holds all the acks, so the listener's single result decides the outcome for
        // the whole mr-d extension.
        return mDisplayedAckPacketListener.processWithResult(message);
    }

    /**
     * For each entry, every stored message matching its uid and domain is deleted and a
     * replacement notification is sent with null. A uid with no match does nothing, and the method
     * returns true unless an exception escapes.
     */
    private boolean processDelete(ExtensionElement[] extesionElements) {

        for (ExtensionElement element : extesionElements){

            GenericExtensionsWithAttributes elementExtension = (GenericExtensionsWithAttributes)element;
            long uid = elementExtension.getNumericAttribute("uid-id");
            String uidDomain = elementExtension.getAttribute("uid-dom");

            ChatMessage[] messages = discoveryMessage(uid,uidDomain);

            Log.d(TAG, "processDelete uid "+uid+" found "+messages.length);
            for (ChatMessage message : messages){

                message.deleteFromDatabase(mContext);
                mLocalNotificator.sendNotificationForReplacingMessage(message,null);
            }
        }
        return true;
    }

    /**
     * Messages are matched on uid together with uid domain, so the same uid under two domains
     * counts as two different messages.
     */
    private ChatMessage[] discoveryMessage(long uid, String uidDomain) {

        String where = "uid = ? " + "AND " + "uid_domain = ? ";
        String[] whereArgs = {
                String.valueOf(uid),
                uidDomain
        };

        Cursor c = mContext.getContentResolver().query(
                MessagesWithUserAndInfoAndContactContract.CONTENT_URI,
                null,
                where,
                whereArgs,
                null
        );

        return ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
    }

    /**
     * Finds the newest message row in the grouped view. For a group domain it matches on
     * context_jid; otherwise it matches on interlocutor_jid with no context, so group messages are
     * left out. Returns null when there are no rows, and otherwise a Conversation with unread
     * counts.
     */
    private Conversation discoveryLastMessageForConversation(String userName, String domain) {
        Conversation conversation = null;

        String where ;
        if (Utils.isGroupDomain(domain)){
            where = "context_jid" +" = ? ";
        }
        else {
            where = "interlocutor_jid" +" = ?"+ " AND "+
                    "context_jid"+ " IS NULL";
        }


        String[] whereArgs = {
                userName
        };

        Cursor c = mContext.getContentResolver().query(MessagesWithUserAndInfoAndContactContractGrouped.CONTENT_URI,null,where,whereArgs,null);

        ChatMessage[] messages =  ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
        Log.d(TAG, "discoveryLastMessageForConversation count "+messages.length);
        return messages.length > 0 ? new Conversation(messages[0],
                getUnreadedMessagesCount(userName),ChatMessage.getUnreadNotificationsCount(mContext,messages[0].getMainChattable())) : conversation;

    }

    /**
     * Packs one jid child per entry into a msg-repo extension whose function is
     * set-secret-context-onclient. Each child carries secret, default-ttl, who (own jabber id)
     * and, if present, alias. It then hands the whole batch to the msg-repo listener as one set
     * IQ.
     */
    private boolean processSecret(ExtensionElement[] extesionElements) throws Exception{
        boolean result = false;
        String jid,
                phn;
        boolean secret;
        long defaultTTL;

        SimpleGenericExentsion jidExtension;
        GenericExtensionsWithAttributes msgRepoExtension = new GenericExtensionsWithAttributes("msg-repo","http://toctocapp.com/msg-repo");
        msgRepoExtension.addAttribute("function","set-secret-context-onclient");

        for (ExtensionElement extensionElement : extesionElements){
            GenericExtensionsWithAttributes elementExtension = (GenericExtensionsWithAttributes) extensionElement;
            jid = elementExtension.getAttribute("to");

            // Boolean.valueOf returns true only for "true" in any letter case; a missing or other
            // value gives false.
            secret = Boolean.valueOf(elementExtension.getAttribute("secret"));

            defaultTTL = elementExtension.getNumericAttribute("defaultttl");
            // A negative defaultttl is clamped to 0, so the attribute is never negative.
            if (defaultTTL < 0){
                defaultTTL = 0;
            }

            phn = elementExtension.getAttribute("phn");

            jidExtension = new SimpleGenericExentsion("jid",null,jid);
            jidExtension.setAttribute("secret",String.valueOf(secret));
            jidExtension.setAttribute("default-ttl",String.valueOf(defaultTTL));
            jidExtension.setAttribute("who", ZenteraConfigurationManager.getJabberId(mContext));
            if (!StringUtils.isNullOrEmpty(phn)){
                jidExtension.setAttribute("alias",phn);
            }
            msgRepoExtension.addPacketExtension(jidExtension);

        }


        // The IQ is addressed to this device's own full JID and comes from the server domain, the
        // same shape as a server-sent set, with a fixed stanza id.
        CustomIQRequest iq = new CustomIQRequest(msgRepoExtension);
        iq.setTo(ZenteraConfigurationManager.getJabberId(mContext)+"@"+ZenteraConfigurationManager.getOpenfireDomain(mContext)+"/"+ZenteraConfigurationManager.getOpenfireResource(mContext));
        iq.setFrom(ZenteraConfigurationManager.getOpenfireDomain(mContext));
        iq.setStanzaId("id-fake");
        iq.setType(IQ.Type.set);
        Log.d(TAG, "Processing secret ");

        IQ iqResult = mMsgRepoPacketListener.processChatSecretOnClinet(iq,msgRepoExtension);

        // Success means only that the listener returned some IQ; its type is not checked.
        result = iqResult != null;

        return result;
    }

    /**
     * Sync mode makes Smack run this handler on the thread that delivers the request, so the
     * database work above runs there too.
     */
    @Override
    public IQRequestHandler.Mode getMode() {
        return IQRequestHandler.Mode.sync;
    }


    /**
     * Together with getElement and getNamespace, this tells Smack to route only set IQs with an
     * "mr" child in this namespace to the handler.
     */
    @Override
    public IQ.Type getType() {
        return IQ.Type.set;
    }


    @Override
    public String getElement() {
        return "mr";
    }


    @Override
    public String getNamespace() {
        return "http://toctocapp.com/mr";
    }

    /**
     * Reads the unread count for a JID from the first row of the unread-messages view. Returns 0
     * when the cursor is null or has no rows.
     */
    protected int getUnreadedMessagesCount(String jid) {
        int unreadedCount = 0;
        String selection = "Message_unreaded_JID" + "= ?";
        String[] selectionArgs = {
                jid
        };

        Cursor cursor = mContext.getContentResolver().query(
                MessageUnreadedContract.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            while(cursor.moveToNext()) {
                unreadedCount = cursor.getInt(cursor.getColumnIndex("Message_unreaded_COUNT"));
                // Only the first row is read; the loop stops after one pass.
                break;
            }
            cursor.close();
        }

        return unreadedCount;
    }
}
