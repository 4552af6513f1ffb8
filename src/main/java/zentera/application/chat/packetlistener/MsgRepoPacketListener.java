/*
 * Handles stanzas that carry the msg-repo extension and chooses one of three paths from its
 * "function" attribute: deleting messages on this device, applying a chat self-destruct timer, or
 * syncing a batch of stored messages. For a batch, it gathers sync timestamps, then either hands
 * them to a dump download or applies them and releases the offline request queue, then turns each
 * message into conversations and applies delivered and displayed receipts. Messages that fail to
 * convert are listed back to the server under a "faileds" child of the result IQ. Built
 * conversations are deduplicated per chat, refreshed, and pushed to the XMPPManager, along the
 * restore path when the incoming type is result and the live path otherwise.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.BaseApplication;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.chat.extensions.CustomIQRequest;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.MessagesListExtension;
import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.extensions.UidExtension;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageDeleted;
import zentera.application.chat.messages.ChatMessageSignalationForTimer;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.ContextualizableJid;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.messages.tasks.MediaSenderTask;
import zentera.application.chat.service.DumpDownloader;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.contract.GroupWithCreatorContract;
import zentera.application.notifications.ZenteraNotificationManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class MsgRepoPacketListener extends CommonChatMessagePacketListener {

    private static final String TAG = "MsgRepoPacketListener";

    /**
     * The listener only sees stanzas that contain a msg-repo child in that exact namespace.
     */
    public MsgRepoPacketListener(Context mContext, XMPPManager baseXMPPManager, LocalNotificator mLocalNotificator) {
        super(mContext, new StanzaExtensionFilter("msg-repo", "http://toctocapp.com/msg-repo"), baseXMPPManager, mLocalNotificator);
    }

    /**
     * Live entry point: it always asks for the built result IQ to be sent back.
     */
    @Override
    public void processPacket(Stanza iq) throws SmackException.NotConnectedException {
        processPacketWithResult(iq, true);
    }

    /**
     * Synchronized, so one listener instance works through a single msg-repo stanza at a time. The
     * result IQ is returned so that callers passing sendResult false can decide for themselves
     * whether to send it. Null is returned when nothing was built: on a result type, when the
     * extension or list is missing, or when a function handler threw.
     */
    public synchronized IQ processPacketWithResult(Stanza iq, boolean sendResult) throws SmackException.NotConnectedException {
        super.PacketReceived(iq);

        Log.d(TAG, "processPacket " + iq.toXML());
        // Non-IQ stanzas, such as a Message carrying the extension, have no type of their own and
        // are handled as if they were a set.
        IQ.Type type = IQ.Type.set;
        if(iq instanceof IQ){
            IQ mIq = (IQ)iq;
            type = mIq.getType();
        }
        // Only the result type stops here. Error and get types carry on through the same dispatch.
        if(type.equals(IQ.Type.result)){
            Log.w(TAG, "Received iq type result or type error");
            return null;
        }
        IQ iqPacket = null;
        GenericExtensionsWithAttributes msgRepoExtension;
        // A CustomIQRequest keeps the extension as its child element generator, while other
        // stanzas carry it as an ordinary extension. Both casts expect the object to be a
        // GenericExtensionsWithAttributes.
        if(iq instanceof CustomIQRequest){
            CustomIQRequest customIQRequest = (CustomIQRequest)iq;
            msgRepoExtension = (GenericExtensionsWithAttributes) customIQRequest.getIQChildElementXMLGenerator();
        }else{
            msgRepoExtension = (GenericExtensionsWithAttributes) iq.getExtension("msg-repo", "http://toctocapp.com/msg-repo");
        }

        if (msgRepoExtension == null) {
            Log.e(TAG, "Msg-repo extension not found");
            return null;
        }

        String function = msgRepoExtension.getAttribute("function");

        // The function is trimmed before comparing, so surrounding whitespace still matches. If a
        // handler throws, the exception is logged, iqPacket stays null, and no reply is sent.
        if (!StringUtils.isNullOrEmpty(function) && function.trim().equals("delete-onclient")) {
            try {
                iqPacket = processDeleteOnClient((IQ) iq, msgRepoExtension);
            } catch (Exception e) {
                Log.e(TAG, "processDeleteOnClient Exception " + e.getLocalizedMessage());
            }
        } else  if (!StringUtils.isNullOrEmpty(function) && function.trim().equals("set-secret-context-onclient")) {
            try {
                iqPacket = processChatSecretOnClinet((IQ)iq, msgRepoExtension);
            }catch (Exception e){
                Log.e(TAG, "processChatSecretOnClinet Exception " + e.getLocalizedMessage(), e);
            }
        }else {

            // With no function given, or one that matches neither name, the stanza is read as a
            // message batch and must hold a "list" child.
            MessagesListExtension mMessageListExtension = (MessagesListExtension) msgRepoExtension.getPacketExtension("list");
            if (mMessageListExtension == null) {
                Log.e(TAG, "MessagesListExtension not found");
                return null;
            }

            // Keys in this map are read downstream by DumpDownloader and sanitazzeTS. The "i"
            // attribute is stored under the "-s" keys.
            Map<String, Long> stsMap = new HashMap<>();

            GenericExtensionsWithAttributes tsExtension = (GenericExtensionsWithAttributes) msgRepoExtension.getPacketExtension("ts");

            if (tsExtension != null) {
                stsMap.put("previous-last-sync-ts-r", tsExtension.getNumericAttribute("r"));
                stsMap.put("previous-last-sync-ts-s", tsExtension.getNumericAttribute("i"));
            }

            GenericExtensionsWithAttributes tsExtension1 = (GenericExtensionsWithAttributes) msgRepoExtension.getPacketExtension("newts");
            if (tsExtension1 != null) {
                stsMap.put("last-sync-ts-r", tsExtension1.getNumericAttribute("r"));
                stsMap.put("last-sync-ts-s", tsExtension1.getNumericAttribute("i"));
            }

            // Long.valueOf throws on a missing or non-numeric value. The exception is swallowed,
            // so the value stays -1 and no key is written.
            long previusTS = -1;
            try {
                previusTS = Long.valueOf(msgRepoExtension.getValue("previous-last-sync-ts"));
            } catch (Exception e) {
            }

            // The single-value elements are written after the ts/newts children, so they overwrite
            // them with one value for both keys. Example: ts r=100 i=200 together with
            // previous-last-sync-ts "50" leaves previous-last-sync-ts-r and
            // previous-last-sync-ts-s both set to 50.
            if (previusTS > -1) {
                stsMap.put("previous-last-sync-ts-r", previusTS);
                stsMap.put("previous-last-sync-ts-s", previusTS);
            }

            long ts = -1;
            try {
                ts = Long.valueOf(msgRepoExtension.getValue("last-sync-ts"));
            } catch (Exception e) {
            }

            if (ts > -1) {
                stsMap.put("last-sync-ts-r", ts);
                stsMap.put("last-sync-ts-s", ts);
            }

            // An empty list ends the offline sync. If a dump reference is present, the timestamps
            // go with it to DumpDownloader on DUMP_EXECUTOR. Otherwise they are applied at once.
            // Any exception in this block is ignored, and the list is still parsed below.
            if (mMessageListExtension.getNumericAttribute("count") == 0) {
                try {
                    if (!StringUtils.isNullOrEmpty(msgRepoExtension.getValue("dump"))) {
                        new DumpDownloader(mContext, msgRepoExtension.getValue("dump"), mXMPPManager, stsMap).executeOnExecutor(BaseApplication.DUMP_EXECUTOR, (Void[])null);
                    } else {
                        ZenteraConfigurationManager.sanitazzeTS(mContext, stsMap);
                        // Locking the shared queue keeps the flag reset and the removal of the
                        // head request in one step for other users of the same lock. Online
                        // presence is sent only while the activity is in the foreground.
                        synchronized (ServiceMessages.offlineRequestList) {
                            ServiceMessages.offlineProcess = false;
                            if (!ServiceMessages.offlineRequestList.isEmpty()) {
                                ServiceMessages.offlineRequestList.remove(0);
                            }
                            if(ZenteRaActivity.foreground){
                                mXMPPManager.sendOnlinePresence();
                            }
                        }
                    }
                } catch (Exception e) {
                }

            }
            // This runs even when count is 0, so an empty batch still produces a result IQ with
            // the incoming stanza id.
            iqPacket = parseMessageListExtension(iq, mMessageListExtension, type);

        }

        // A failed send is only printed. The IQ is still returned to the caller.
        if (iqPacket != null && sendResult) {
            try {
                Log.d(TAG, "MsgRepo response " + iqPacket.toXML());
                mXMPPManager.sendPacket(iqPacket);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return iqPacket;
    }

    /**
     * Builds the result IQ for a batch, addressed to the configured domain and reusing the
     * incoming stanza id. Conversations are grouped in a map keyed by the main chattable's jid
     * name, so each chat ends up with one entry per chat message id.
     */
    private IQ parseMessageListExtension(Stanza iq, MessagesListExtension mMessageListExtension, IQ.Type type) {
        Map<String, List<Conversation>> conversations = new HashMap<>();
        Message[] messages = mMessageListExtension.getMessages();
        IQ mIq =  new CustomIQRequest(ZenteraConfigurationManager.getOpenfireDomain(mContext), iq.getStanzaId(), IQ.Type.result, null);
        if (messages.length != 0) {
            List<ExtensionElement> errorExtensions = new ArrayList<>();
            for (int i = 0; i < messages.length; i++) {
                Conversation[] mConversations = null;
                try {
                    // processMessage always returns an array when it succeeds, possibly an empty
                    // one. mConversations is null only when it threw, and only that case leads to
                    // the error branch below.
                    mConversations = processMessage(messages[i]);
                }  catch (Exception e) {
                    Log.e(TAG, "parseMessageListExtension processMessage Exception " + e.getLocalizedMessage(), e);
                }
                if(mConversations != null){
                    // On the restore path, each message's conversations are passed to
                    // addNewConversationsFromRestore here as they come. The merged list is passed
                    // again after the loop.
                    if(type == IQ.Type.result){
                        mXMPPManager.addNewConversationsFromRestore(mConversations);
                    }
                    for (Conversation mConversation : mConversations) {
                        Chattable mUser = mConversation.getChatMessage().getMainChattable();
                        // Conversations without a main chattable are left out of the merged list.
                        if (mUser != null) {
                            Conversation localConv = null;
                            List<Conversation> mTmpList = conversations.get(mUser.getJidName());
                            if (mTmpList == null) {
                                mTmpList = new ArrayList<>();
                            }
                            // A later conversation whose chat message id equals an earlier one in
                            // the same chat replaces it. Example: two receipts touching message 7
                            // in one chat leave only the second conversation.
                            for (Conversation tmpConv : mTmpList) {
                                if (tmpConv.getChatMessage().getId() == mConversation.getChatMessage().getId()) {
                                    localConv = tmpConv;
                                }
                            }
                            if (localConv != null) {
                                mTmpList.remove(localConv);
                            }
                            mTmpList.add(mConversation);
                            conversations.put(mUser.getJidName(), mTmpList);
                        }
                    }
                }else{
                    //If no conversation was produced and the message is not a notification we add an error extension
                    if (messages[i].getExtension("notification", "http://toctocapp.com/notifications") == null
                            && messages[i].getExtension("delivery-failed", "http://toctocapp.com/uid") == null) {
                        // May return null or an empty array when there is nothing to report, which
                        // the check below allows for.
                        GenericExtensionsWithAttributes[] errorExtensionsArray = getErrorMessageExention(messages[i]);
                        if (errorExtensionsArray != null && errorExtensionsArray.length > 0) {
                            for (ExtensionElement errorExtension : errorExtensionsArray) {
                                errorExtensions.add(errorExtension);
                            }
                        }
                    }
                }
            }
            Log.d(TAG, "parseMessageListExtension errorExtensions size " + errorExtensions.size());
            // The plain result IQ is replaced only when at least one failure entry exists. It
            // keeps the same domain and stanza id and adds a msg-repo/faileds payload.
            if(errorExtensions.size() > 0){
                GenericExtensionsWithAttributes extElem = getErrorRepoExtension(errorExtensions.toArray(new ExtensionElement[errorExtensions.size()]));
                mIq =  new CustomIQRequest(ZenteraConfigurationManager.getOpenfireDomain(mContext), iq.getStanzaId(), IQ.Type.result, extElem);
            }
        }

        List<Conversation> mConversationsList = new ArrayList<>();
        // Keys are iterated in HashMap order, so the order across chats is not defined. Within
        // each chat, insertion order is kept.
        for (String convKey : conversations.keySet()) {
            List<Conversation> tmpConversationsList = conversations.get(convKey);
            for (Conversation mConversation : tmpConversationsList) {
                try {
                    // A status refresh that fails for one conversation is ignored, and that
                    // conversation is still pushed.
                    mConversation.getChatMessage().updateStatus(mContext);
                } catch (Exception e) {
                }
            }
            mConversationsList.addAll(tmpConversationsList);
        }


        ZenteraNotificationManager.showNotifications(mContext);
        // The result type marks a restore batch and goes through the restore method. Any other
        // type goes to addNewConversations with true.
        if(type == IQ.Type.result) {
            mXMPPManager.addNewConversationsFromRestore(mConversationsList.toArray(new Conversation[mConversationsList.size()]));
        }else{
            mXMPPManager.addNewConversations(mConversationsList.toArray(new Conversation[mConversationsList.size()]), true);
        }
        return mIq;
    }

    /**
     * Wraps the failure entries as msg-repo (in its namespace) containing a "faileds" element with
     * no namespace, which holds one child per failure.
     */
    private GenericExtensionsWithAttributes getErrorRepoExtension(ExtensionElement[] errorExtensions) {
        GenericExtensionsWithAttributes msgRepoExtension = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
        GenericExtensionsWithAttributes failedsExtension = new GenericExtensionsWithAttributes("faileds", null);
        for (ExtensionElement errorExtension : errorExtensions) {
            failedsExtension.addPacketExtension(errorExtension);
        }
        msgRepoExtension.addPacketExtension(failedsExtension);
        return msgRepoExtension;
    }

    /**
     * Builds the failure entries for one message. A message with a uid extension yields one "m"
     * entry with uid-id and uid-dom and no status. Otherwise a status from its n-received receipt
     * is used, and if there is none, one entry is built per displayed receipt. The result can be
     * null or empty.
     */
    private GenericExtensionsWithAttributes[] getErrorMessageExention(Message message) {
        GenericExtensionsWithAttributes mGenericExtensionsWithAttributes = new GenericExtensionsWithAttributes("m", null);
        GenericExtensionsWithAttributes uidInfoExt = (GenericExtensionsWithAttributes) message.getExtension("uid", "http://toctocapp.com/uid");
        if (uidInfoExt == null) {
            Log.e(TAG, "GenericExtensionsWithAttributes UID not found");
            mGenericExtensionsWithAttributes = getErrorForNReceived(message);
            // When the n-received path yields nothing, whether because the extension is missing or
            // because no status was found, the displayed receipts are tried instead.
            if(mGenericExtensionsWithAttributes == null) {
                return getErrorForDisplayed(message);
            }else{
                return new GenericExtensionsWithAttributes[]{mGenericExtensionsWithAttributes};
            }
        }

        long uid = uidInfoExt.getNumericAttribute("uid-id");
        String uidDomain = uidInfoExt.getAttribute("uid-dom");
        mGenericExtensionsWithAttributes.addAttribute("uid-id", String.valueOf(uid));
        mGenericExtensionsWithAttributes.addAttribute("uid-dom", uidDomain);
        return new GenericExtensionsWithAttributes[]{mGenericExtensionsWithAttributes};
    }

    /**
     * Returns null when the message has no n-received extension, or when getStatusOfMessage gives
     * a null or empty string for that uid. Otherwise it returns an "m" entry holding the uid and
     * that status.
     */
    private GenericExtensionsWithAttributes getErrorForNReceived(Message message) {
        GenericExtensionsWithAttributes nReceivedExtension = (GenericExtensionsWithAttributes) message.getExtension("n-received", "http://toctocapp.com/uid");
        GenericExtensionsWithAttributes mGenericExtensionsWithAttributes = null;
        if (nReceivedExtension == null) {
            Log.w(TAG, "NReceived not found in message ");
            return null;
        }
        mGenericExtensionsWithAttributes = new GenericExtensionsWithAttributes("m", null);

        long uId = nReceivedExtension.getNumericAttribute("uid-id");
        String uidDomain = nReceivedExtension.getAttribute("uid-dom");
        String error = getStatusOfMessage(uId, uidDomain);
        if (StringUtils.isNullOrEmpty(error)) {
            mGenericExtensionsWithAttributes = null;
        } else {
            mGenericExtensionsWithAttributes.addAttribute("uid-id", String.valueOf(uId));
            mGenericExtensionsWithAttributes.addAttribute("uid-dom", uidDomain);
            mGenericExtensionsWithAttributes.addAttribute("status", error);
        }
        return mGenericExtensionsWithAttributes;
    }

    /**
     * Returns null when there is no displayed extension. Otherwise it returns an array, possibly
     * empty, holding only the children for which getStatusOfMessage gave a non-empty status.
     */
    private GenericExtensionsWithAttributes[] getErrorForDisplayed(Message message) {
        List<GenericExtensionsWithAttributes> mOutList = new ArrayList<>();
        GenericExtensionsWithAttributes mDisplayedExtension = (GenericExtensionsWithAttributes) message.getExtension("displayed", "http://toctocapp.com/uid");
        GenericExtensionsWithAttributes[] mOutArray = null;
        if (mDisplayedExtension == null) {
            Log.w(TAG, "Displayed not found in message ");
        } else {
            long uId;
            String uidDomain;
            String error;
            GenericExtensionsWithAttributes mGenericExtensionsWithAttributes;
            for (ExtensionElement extension : mDisplayedExtension.getPacketExtensions()) {
                // Each child is cast to GenericExtensionsWithAttributes. The numeric uid-id is
                // used for the status lookup, but the raw attribute strings are copied into the
                // entry.
                GenericExtensionsWithAttributes uidExtension = (GenericExtensionsWithAttributes) extension;
                uId = uidExtension.getNumericAttribute("uid-id");
                uidDomain = uidExtension.getAttribute("uid-dom");
                error = getStatusOfMessage(uId, uidDomain);
                if (StringUtils.isNullOrEmpty(error)) {
                } else {
                    mGenericExtensionsWithAttributes = new GenericExtensionsWithAttributes("m", null);
                    mGenericExtensionsWithAttributes.addAttribute("uid-id", uidExtension.getAttribute("uid-id"));
                    mGenericExtensionsWithAttributes.addAttribute("uid-dom", uidExtension.getAttribute("uid-dom"));
                    mGenericExtensionsWithAttributes.addAttribute("status", error);
                    mOutList.add(mGenericExtensionsWithAttributes);
                }
            }
            mOutArray = mOutList.toArray(new GenericExtensionsWithAttributes[mOutList.size()]);
        }
        return mOutArray;
    }



    /**
     * Turns one stored message into conversations. Receipt conversations are collected first, then
     * the message itself is handled for a group or for one user, and finally the restore receipt
     * data it carries is applied. An exception from the restore step escapes, so the conversations
     * collected so far are lost and the caller treats the message as failed.
     */
    private Conversation[] processMessage(Message packet) throws Exception {
        String fromDomain = XmppStringUtils.parseDomain(packet.getFrom());
        String toDomain = XmppStringUtils.parseDomain(packet.getTo());
        GenericExtensionsWithAttributes uidExtension = (GenericExtensionsWithAttributes) packet.getExtension("uid", "http://toctocapp.com/uid");
        GenericExtensionsWithAttributes restoreExtension = (GenericExtensionsWithAttributes) packet.getExtension("restore", "http://toctocapp.com/uid");
        List<Conversation> conversations = new ArrayList<>();
        //Network received
        try {
            // checkReceived and checkDisplayed throw when their extension is missing. That
            // exception is swallowed here, so a message without receipts just adds nothing.
            conversations.addAll(Arrays.asList(checkReceived(packet)));
            Log.d(TAG, "processMessage after checkReceive " + conversations.size());
        } catch (Exception e) {
        }
        //Network displayed
        try {
            conversations.addAll(Arrays.asList(checkDisplayed(packet)));
        } catch (Exception e) {
        }

        // A group domain on either the sender or the recipient sends the message down the group
        // path.
        if (Utils.isGroupDomain(fromDomain) || Utils.isGroupDomain(toDomain)) {
            String toJid = XmppStringUtils.parseLocalpart(packet.getTo());
            String s = XmppStringUtils.parseLocalpart(packet.getFrom());
            Conversation conv = null;

            // Group messages are always passed to processPacketWithGroup, even when receipts have
            // already produced conversations.
            conv = processPacketWithGroup(packet);
            if (conv != null) {
                conversations.add(conv);
            }

            //Update received info in group
            updateRestoreInfoForGroup(!Utils.isMySelf(toJid) ? toJid : s, uidExtension, restoreExtension);

            //Update received info for send of n-received, displayed to single packet mainuser
            updateRestoInfoSingleForGroup(packet, uidExtension, restoreExtension);
        } else {

            // A one-to-one message is processed as a normal message only when no receipt
            // conversations were produced. A receipt stanza is therefore not also stored as a
            // message.
            if (conversations.isEmpty()) {
                Conversation conv = processPacketWithSingleUser(packet, uidExtension, restoreExtension);
                if (conv != null) {
                    conversations.add(conv);
                }
            }

            //now i want to process eventual restore informations...
            updateRestoInfoSingle(packet, uidExtension, restoreExtension);
        }
        return conversations.toArray(new Conversation[conversations.size()]);
    }

    /**
     * Applies an n-received receipt. A group sender with a "who" attribute updates per-member
     * delivery and returns no conversations. Any other case updates the one-to-one message from
     * the sender localpart and returns its conversations. Throws NullPointerException when the
     * extension is absent, which processMessage expects.
     */
    private Conversation[] checkReceived(Stanza packet) throws Exception {
        List<Conversation> convs = new ArrayList<>();
        GenericExtensionsWithAttributes nReceivedExtension = (GenericExtensionsWithAttributes)
                packet.getExtension("n-received", "http://toctocapp.com/uid");
        if (nReceivedExtension == null)
            throw new java.lang.NullPointerException("N-Received Extension not found");

        long uId = nReceivedExtension.getNumericAttribute("uid-id");
        String uidDomain = nReceivedExtension.getAttribute("uid-dom");
        long when = nReceivedExtension.getNumericAttribute("when");
        String who = nReceivedExtension.getAttribute("who");
        String fromName = XmppStringUtils.parseLocalpart(packet.getFrom());
        boolean isFromGroup = Utils.isGroupDomain(XmppStringUtils.parseDomain(packet.getFrom()));
        if (isFromGroup && !StringUtils.isNullOrEmpty(who)) {
            processNReceivedForGroup(who, uId, uidDomain, when);
        } else {
            // The true flag here differs from the restore paths, which pass false for the same
            // call.
            convs.addAll(Arrays.asList(processNReceivedSingle(fromName, uId, uidDomain, when, true)));
        }
        return convs.toArray(new Conversation[convs.size()]);
    }


    /**
     * Applies every uid child of a displayed receipt. A child with a "who" attribute takes the
     * group path whatever the sender's domain, and only one-to-one children add conversations to
     * the result. Throws NullPointerException when the extension is absent.
     */
    private Conversation[] checkDisplayed(Stanza packet) throws Exception {
        GenericExtensionsWithAttributes displayedExtension =
                (GenericExtensionsWithAttributes) packet.getExtension("displayed", "http://toctocapp.com/uid");
        if (displayedExtension == null) {
            throw new java.lang.NullPointerException("Displayed Extension not found");
        }
        String fromName = XmppStringUtils.parseLocalpart(packet.getFrom());
        List<Conversation> convs = new ArrayList<>();
        for (ExtensionElement extension : displayedExtension.getPacketExtensions()) {
            GenericExtensionsWithAttributes uidExtension = (GenericExtensionsWithAttributes) extension;
            String who = uidExtension.getAttribute("who");
            long uId = uidExtension.getNumericAttribute("uid-id");
            String uidDomain = uidExtension.getAttribute("uid-dom");
            long when = uidExtension.getNumericAttribute("when");
            if (!StringUtils.isNullOrEmpty(who)) {
                processDisplayedForGroup(uId, uidDomain, when, who);
            } else {
                convs.addAll(Arrays.asList(processDisplayedForSingle(fromName, uId, uidDomain, when, true)));
            }
        }
        return convs.toArray(new Conversation[convs.size()]);
    }


    /**
     * Applies the per-member restore data of a group message: each "received" and "displayed"
     * child names a member jid and a time. Entries with a time of 0 or below are skipped. Nothing
     * happens when either the restore or the uid extension is missing.
     */
    private void updateRestoInfoSingleForGroup(Stanza packet, GenericExtensionsWithAttributes uidExtension, GenericExtensionsWithAttributes restoreExtension) throws Exception {
        String toName = XmppStringUtils.parseLocalpart(packet.getTo());
        if (restoreExtension != null) {
            if (uidExtension != null) {
                long uId = uidExtension.getNumericAttribute("uid-id");
                String uidDomain = uidExtension.getAttribute("uid-dom");

                // A uid-id of 0 or below, or an empty uid domain, aborts with
                // IllegalStateException before any entry is applied.
                if (uId <= 0 || StringUtils.isNullOrEmpty(uidDomain)) {
                    throw new java.lang.IllegalStateException("uid (" + uId + ") or uid domain (" + uidDomain + ") not valid");
                }

                Message message = (Message) packet;
                String fromName;
                GenericExtensionsWithAttributes receivedExtension = (GenericExtensionsWithAttributes) restoreExtension.getPacketExtension("received");
                if (receivedExtension != null) {
                    for (ExtensionElement messageExtensionP : (receivedExtension).getPacketExtensions()) {
                        GenericExtensionsWithAttributes messageExtension = (GenericExtensionsWithAttributes) messageExtensionP;
                        fromName = messageExtension.getAttribute("jid");
                        long when = messageExtension.getNumericAttribute("when");
                        if (when > 0) {
                            // Exceptions are not caught here, so one failing member entry stops
                            // the entries after it.
                            processNReceivedForGroup(fromName, uId, uidDomain, when);
                        }
                    }
                }
                GenericExtensionsWithAttributes displayedExtension = (GenericExtensionsWithAttributes) restoreExtension.getPacketExtension("displayed");
                if (displayedExtension != null) {
                    for (ExtensionElement messageExtensionP : displayedExtension.getPacketExtensions()) {
                        GenericExtensionsWithAttributes messageExtension = (GenericExtensionsWithAttributes) messageExtensionP;
                        fromName = messageExtension.getAttribute("jid");
                        long when = messageExtension.getNumericAttribute("when");
                        if (when > 0) {
                            processDisplayedForGroup(uId, uidDomain, when, fromName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same layout as the group variant, but for one-to-one messages. Each entry is attempted even
     * when an earlier one failed, and the last failure is rethrown at the end. Example: three
     * received entries where the second throws leaves the first and third applied, and then the
     * second's exception surfaces.
     */
    private void updateRestoInfoSingle(Stanza packet, GenericExtensionsWithAttributes uidExtension, GenericExtensionsWithAttributes restoreExtension) throws NullPointerException, Exception {
        Exception sendException = null;
        String toName = XmppStringUtils.parseLocalpart(packet.getTo());
        if (restoreExtension == null) {
            Log.w(TAG, "updateRestoInfoSingle restoreExtension is null");
            return;
        }
        if (uidExtension == null) {
            Log.w(TAG, "updateRestoInfoSingle uidExtension is null");
            return;
        }
        long uId = uidExtension.getNumericAttribute("uid-id");
        String uidDomain = uidExtension.getAttribute("uid-dom");

        if (uId <= 0 || StringUtils.isNullOrEmpty(uidDomain)) {
            throw new java.lang.IllegalStateException("uid (" + uId + ") or uid domain (" + uidDomain + ") not valid");
        }

        Message message = (Message) packet;
        String fromName;
        GenericExtensionsWithAttributes receivedExtension = (GenericExtensionsWithAttributes) restoreExtension.getPacketExtension("received");
        if (receivedExtension != null) {
            for (ExtensionElement messageExtensionP : (receivedExtension).getPacketExtensions()) {
                GenericExtensionsWithAttributes messageExtension = (GenericExtensionsWithAttributes) messageExtensionP;
                fromName = messageExtension.getAttribute("jid");
                long when = messageExtension.getNumericAttribute("when");
                if (when > 0) {
                    try {
                        processNReceivedSingle(fromName, uId, uidDomain, when, false);
                    } catch (Exception ex) {
                        sendException = ex;
                    }
                }
            }
        }
        GenericExtensionsWithAttributes displayedExtension = (GenericExtensionsWithAttributes) restoreExtension.getPacketExtension("displayed");
        if (displayedExtension != null) {
            for (ExtensionElement messageExtensionP : displayedExtension.getPacketExtensions()) {
                GenericExtensionsWithAttributes messageExtension = (GenericExtensionsWithAttributes) messageExtensionP;
                fromName = messageExtension.getAttribute("jid");
                long when = messageExtension.getNumericAttribute("when");
                if (when > 0) {
                    try {
                        processDisplayedForSingle(fromName, uId, uidDomain, when, false);
                    } catch (Exception ex) {
                        sendException = ex;
                    }
                }
            }
        }
        if (sendException != null) {
            throw sendException;
        }
    }

    /**
     * Applies chat-level restore times for a group, taken as received and displayed attributes on
     * the restore element, through the single-target methods with the group jid. The uid is
     * checked before the restore extension, so an invalid uid throws even when there is nothing to
     * restore.
     */
    private void updateRestoreInfoForGroup(String groupJid, GenericExtensionsWithAttributes uidExtension, GenericExtensionsWithAttributes restoreExtension) throws NullPointerException, Exception {
        long uId = uidExtension.getNumericAttribute("uid-id");
        String uidDomain = uidExtension.getAttribute("uid-dom");

        if (uId <= 0 || StringUtils.isNullOrEmpty(uidDomain)) {
            throw new java.lang.IllegalStateException("uid (" + uId + ") or uid domain (" + uidDomain + ") not valid");
        }

        if (restoreExtension != null) {
            long whenReceived = restoreExtension.getNumericAttribute("received");
            long whenDisplayed = restoreExtension.getNumericAttribute("displayed");
            if (whenReceived > 0) {
                processNReceivedSingle(groupJid, uId, uidDomain, whenReceived, false);
            }
            if (whenDisplayed > 0) {
                processDisplayedForSingle(groupJid, uId, uidDomain, whenDisplayed, false);
            }
        }
    }

    /**
     * Every child names one chat, whose TTL is set to default-ttl. A group that is not found
     * throws out of the loop. Chats handled before it are already saved and pushed to the manager,
     * but no result is returned, because the caller logs and drops the exception.
     */
    public IQ processChatSecretOnClinet(IQ iq, GenericExtensionsWithAttributes msgRepoExtension) throws Exception {
        // The two resource arrays are read as parallel arrays: the index where the ttl is found in
        // the values array picks the label for it.
        int[] values = mContext.getResources().getIntArray(R.array.self_dest_values);
        String[] valuesString = mContext.getResources().getStringArray(R.array.self_dest_labels);
        List<ZenteraUser> updateUsers = new ArrayList<>();
        List<Chattable> updatedContext = new ArrayList<>();
        Chattable secretChattable;
        List<Chattable> chattables = new ArrayList<>();
        long ttl;
        String jidName;
        String fromDomain;
        String username;
        String messageText;
        long sts = System.currentTimeMillis();
        int ttlPosition;
        SimpleGenericExentsion jidExtension;
        // Boolean.valueOf gives false for null or any text other than "true" (case ignored), so
        // reinstall defaults to false.
        boolean reinstall = Boolean.valueOf(msgRepoExtension.getAttribute("reinstall"));
        try {
        for (ExtensionElement packetExtension : msgRepoExtension.getPacketExtensions()) {
            ChatMessageSignalationForTimer mChatMessageSignalationForTimer;
            ContextualizableJid contextJid = null;
            ZenteraUser interlocuroJid = null;
            jidExtension = (SimpleGenericExentsion) packetExtension;
            ttl = jidExtension.getNumericAttribute("default-ttl");
            jidName = XmppStringUtils.parseLocalpart(jidExtension.getValue());
            fromDomain = XmppStringUtils.parseDomain(jidExtension.getValue());
            username = jidExtension.getAttribute("alias");
            String who = jidExtension.getAttribute("who");
            boolean isFromMe = false;
            // isFromMe picks between the "you" and "he" wording. It is true only when "who" equals
            // this device's jabber id, ignoring case.
            if (!StringUtils.isNullOrEmpty(who) && who.equalsIgnoreCase(ZenteraConfigurationManager.getJabberId(mContext))) {
                isFromMe = true;
            }
            if (username == null) {
                username = "";
            }
            // Group chats are looked up locally and their type-10 rows for the context are
            // deleted. One-to-one chats are prepared as users, and only type-10 rows with no
            // context for that interlocutor are deleted.
            if (Utils.isGroupDomain(fromDomain)) {
                contextJid = findGroupByJid(jidName);
                if (contextJid == null) {
                    throw new java.lang.IllegalStateException("group with jid " + jidName + " not found");
                }
                secretChattable = contextJid;
                updatedContext.add(contextJid);
                mContext.getContentResolver().delete(ChatMessageContract.CONTENT_URI,
                        "context_jid = ? AND type =  10", new String[]{contextJid.getJidName()});
            } else {
                interlocuroJid = prepareUserForMessage(jidName, fromDomain, username);
                secretChattable = interlocuroJid;
                updateUsers.add(interlocuroJid);
                mContext.getContentResolver().delete(ChatMessageContract.CONTENT_URI,
                        "context_jid IS NULL AND interlocutor_jid = ? AND type =  10",
                        new String[]{interlocuroJid.getJidName()});
            }
            // The old TTL is read before it is overwritten, so the code can tell below whether the
            // timer is being turned on from off.
            long lastTTL = secretChattable.getTTL(mContext);
            secretChattable.setTTL(ttl);
            secretChattable.saveInDatabase(mContext);
            chattables.add(secretChattable);

            // ttlPosition stays 0 when the ttl is not in the values array, and it then gets the
            // same "disabled" wording as index 0. Example: a ttl at index 3 uses the label at
            // index 3. A ttl missing from the array reads as the timer being disabled.
            ttlPosition = 0;
            for (int i = 0; i < values.length; i++) {
                if (values[i] == ttl) {
                    ttlPosition = i;
                    break;
                }
            }

            if (ttlPosition == 0) {
                if (isFromMe) {
                    messageText = mContext.getString(R.string.you_disabled_timer);
                } else {
                    messageText = mContext.getString(R.string.he_disabled_timer, secretChattable.getAlias(mContext));
                }
            } else {
                if (isFromMe) {
                    messageText = mContext.getString(R.string.you_set_timer, valuesString[ttlPosition]);
                } else {
                    messageText = mContext.getString(R.string.he_set_timer, secretChattable.getAlias(mContext), valuesString[ttlPosition]);
                }
            }

            try {
                // During a reinstall the new TTL is still saved, but no timer message is stored or
                // pushed.
                if(!reinstall) {
                    // The timer instructions are appended only when a timer is set on a chat whose
                    // previous TTL was 0 or below, and only once, because the preference flag is
                    // then set.
                    if (ttlPosition != 0 && lastTTL <= 0) {
                        boolean hasBeenShowed = ZenteraConfigurationManager.getPreferenceBooleanValue(mContext, "self-destructor-instructions-showed", false);
                        if (!hasBeenShowed) {
                            messageText += "\n\n" + mContext.getString(R.string.timer_instructions);
                            ZenteraConfigurationManager.setPreferenceBooleanValue(mContext, "self-destructor-instructions-showed", true);
                        }
                    }


                    mChatMessageSignalationForTimer = new ChatMessageSignalationForTimer(0, null,
                            contextJid, interlocuroJid, messageText,
                            System.currentTimeMillis(), sts, 2, fromDomain);

                    mChatMessageSignalationForTimer.saveInDatabase(mContext);
                    List<Conversation> conversations = new ArrayList<>();
                    conversations.add(new Conversation(mChatMessageSignalationForTimer, getUnreadedMessagesCount(jidName), ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageSignalationForTimer.getMainChattable())));
                    mXMPPManager.addNewConversations(conversations.toArray(new Conversation[conversations.size()]));
                }
                // A TTL of 0 or below clears pending media sender tasks for this chat.
                if(secretChattable != null && ttl <= 0){
                    MediaSenderTask.clearTaskForChattable(mContext, secretChattable);
                }
            } catch (Exception ex) {
                Log.e(TAG, "processChatSecretOnClinet Exception " + ex.getLocalizedMessage());
            }
        }
        } finally {
            if (updateUsers.size() > 0) {
                mXMPPManager.updateZenteraUsers(updateUsers.toArray(new ZenteraUser[updateUsers.size()]), false);
            }
            if (updatedContext.size() > 0) {
                mXMPPManager.updateChattables(updatedContext.toArray(new Chattable[updatedContext.size()]));
            }
        }
        // The reply goes back to the IQ sender, unlike the batch result, which is addressed to the
        // configured domain.
        return new CustomIQRequest(iq.getFrom(), iq.getStanzaId(), IQ.Type.result, null);
    }

    /**
     * Each child must be a UidExtension. Every stored message matching its uid and domain is
     * deleted, and the notificator is told about each one. An exception stops the remaining
     * children and no reply is built.
     */
    private IQ processDeleteOnClient(IQ iq, GenericExtensionsWithAttributes msgRepoExtension) throws Exception {
        Log.d(TAG, "processDeleteOnClient iq " + iq.toXML());

        ChatMessageDeleted mChatMessageDeleted;
        String selection = "uid = ? AND uid_domain = ? ";

        long start = System.currentTimeMillis();
        long end = 0;
        Cursor c;
        for (ExtensionElement packetExtension : msgRepoExtension.getPacketExtensions()) {
            UidExtension mUidExtension = (UidExtension) packetExtension;
            start = System.currentTimeMillis();
            c = mContext.getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null, selection, new String[]{String.valueOf(mUidExtension.getUid()), mUidExtension.getUidDomain()}, null);
            end = System.currentTimeMillis();
            for (ChatMessage mMessage : ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c)) {
                mMessage.deleteFromDatabase(mContext);
                // Only inbound messages leave a ChatMessageDeleted row behind. It copies the
                // original's context, interlocutor, sorting timestamp and location, so it takes
                // the deleted message's place in the list. Outbound messages are replaced with
                // null.
                if (!mMessage.isOutbound()) {
                    mChatMessageDeleted = new ChatMessageDeleted(0, null, mMessage.getContextJid(),
                            mMessage.getInterlocutorJid(),
                            System.currentTimeMillis(),
                            mMessage.getSortingTimestamp(),
                            66, mMessage.getUserLocation());
                    mChatMessageDeleted.saveInDatabase(mContext);
                } else {
                    mChatMessageDeleted = null;
                }
                mLocalNotificator.sendNotificationForReplacingMessage(mMessage, mChatMessageDeleted);
            }
        }
        return new CustomIQRequest(iq.getFrom(), iq.getStanzaId(), IQ.Type.result, null);
    }

    /**
     * Returns the first group matching the jabber id, or null when there is none.
     */
    private GroupChat findGroupByJid(String jid) {
        String selection = "Group_JABBERID = ? ";
        String[] selectionArgs = new String[]{jid};
        Cursor c = mContext.getContentResolver().query(GroupWithCreatorContract.CONTENT_URI, null, selection, selectionArgs, null);
        GroupChat[] groups = GroupChat.createGroupChatsWithCreator(c);
        return groups.length > 0 ? groups[0] : null;
    }

}
