/*
 * Turns XMPP message stanzas, both received and echoed back from this account, into stored chat
 * messages and group changes, and returns a Conversation that the caller can hand on.
 * processPacketWithSingleUser and processPacketWithGroup are the entry points. They work out the
 * interlocutor or the group, then choose a handler from the stanza's extensions: one of eight
 * parsers (text, image, audio, video, mood, contact, URL, PDF), or the group-notification,
 * domain-transfer and network-join handlers. Each parser reads uid, uid domain and sorting
 * timestamp, derives a creation timestamp and asks checkIfMessageExistes for a stored row. Only
 * when none is found does it build, save, arm the self-destruct timer and wrap the message. Both
 * entry points are synchronized on the listener, so one packet's lookup and insert finish before
 * another packet starts.
 */
package zentera.application.chat.packetlistener;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.BaseApplication;
import zentera.application.R;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.GroupPacketExension;
import zentera.application.chat.extensions.MemberContainerExtension;
import zentera.application.chat.extensions.NotificationExtension;
import zentera.application.chat.extensions.PendingExtension;
import zentera.application.chat.extensions.PermissionExtension;
import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.extensions.UidExtension;
import zentera.application.chat.extensions.WhenWhoExtension;
import zentera.application.chat.extensions.WrapperExtension;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageAudio;
import zentera.application.chat.messages.ChatMessageContact;
import zentera.application.chat.messages.ChatMessageDomainTransfer;
import zentera.application.chat.messages.ChatMessageImage;
import zentera.application.chat.messages.ChatMessageMood;
import zentera.application.chat.messages.ChatMessagePDF;
import zentera.application.chat.messages.ChatMessageSignalation;
import zentera.application.chat.messages.ChatMessageText;
import zentera.application.chat.messages.ChatMessageURL;
import zentera.application.chat.messages.ChatMessageVideo;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.ContextualizableJid;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.ConversationsSet;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.service.GroupChatService;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ContextProperty;
import zentera.application.contacts.Info;
import zentera.application.contacts.ShipUser;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.ZenteraUserStaff;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.GroupChatMember;
import zentera.application.contacts.groups.GroupChatPermission;
import zentera.application.contacts.groups.contract.GroupWithCreatorContract;
import zentera.application.contacts.groups.contract.MembersWithUsersContract;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Abstract base for the concrete listeners, which supply the stanza filter and call the protected
 * process methods. Database access goes through the ContentResolver of the inherited mContext, and
 * all sending goes through the inherited mXMPPManager. getUnreadedMessagesCount and
 * parseSubjectForUsername also come from CustomPacketListener.
 */
public abstract class CommonChatMessagePacketListener extends CustomPacketListener {

    private static final String TAG = "CommonChatMessagePacketListener";
    /**
     * Reads the self-destruct ttl from the stanza again instead of using the ttl the caller passed
     * to the message constructor. Only a positive value is stored: the message is saved a second
     * time and XMPPManager is asked to arm the deletion timer. The save comes first, so the stored
     * row already holds the ttl when the timer is created. A missing self-des extension, or a ttl
     * of 0 or below, only logs a warning, so ordinary messages pass through unchanged.
     */
    private void setupTimer(Message message, ChatMessage chatMessage) throws Exception {
        GenericExtensionsWithAttributes selfDestExtension = (GenericExtensionsWithAttributes) message
                .getExtension("self-des", "http://toctocapp.com/uid");
        if (selfDestExtension == null) {
            Log.w(TAG,"setupTimer self-des extension not found");
            return;
        }
        long ttl = selfDestExtension.getNumericAttribute("ttl");
        if (ttl <= 0) {
            Log.w(TAG,"setupTimer invalid ttl " + ttl);
            return;
        }
        chatMessage.setTTL(ttl);
        chatMessage.saveInDatabase(mContext);
        mXMPPManager.setupDeletingTimer(chatMessage);
    }
    /**
     * Decides the displayed-flag policy that every parser folds into the status bits. A nodisp
     * child inside the tc wrapper turns displays off in both directions. For inbound messages, the
     * global default-displayed-enabled preference must also be on (it counts as true when unset),
     * and the sender must have no key_hide_display context property. Outbound messages without
     * nodisp are allowed.
     */
    private boolean areDisplayedAllowed(Message message, boolean outbound) {
        WrapperExtension tcExtension = (WrapperExtension) message
                .getExtension("tc", "http://toctocapp.com/tc");
        if (tcExtension != null) {
            SimpleGenericExentsion noDispExtension = (SimpleGenericExentsion) tcExtension
                    .getPacketExtension("nodisp");
            if (noDispExtension != null) {
                return false;
            }
        }
        if (!outbound) {
            // The sender's local part, without domain or resource, is the jid key that context
            // properties are stored under.
            String sender = XmppStringUtils.parseLocalpart(message.getFrom());
            boolean allow = ZenteraConfigurationManager.getPreferenceBooleanValue(mContext, "default-displayed-enabled",true);
            // Only the number of matching rows is checked, so any stored key_hide_display entry
            // for this sender turns displays off, whatever its value.
            allow = allow && getPropiertyByKey(mContext,sender,new String[]{"key_hide_display"}).length ==0;
            return allow;
        }
        return true;
    }

    /**
     * Builds a parameterised IN query over the given keys for one jid. For keys
     * {"key_hide_display"} and jid "abc" the selection becomes key IN( ?,"0") AND jid = ?, with
     * args ["key_hide_display", "abc"].
     */
    private ContextProperty[] getPropiertyByKey(Context context,String jidname, String[] keys) {
        String selection = "key IN( ";
        List<String> selectionArgs = new ArrayList<>();
        for (String key : keys) {
            selection += "?,";
            selectionArgs.add(key);
        }
        // The literal "0" follows the trailing comma left by the loop. With an empty keys array it
        // still gives a valid key IN( "0"), which can only match a key stored as that literal.
        selection += "\"0\") AND ";
        selection += "jid = ? ";
        selectionArgs.add(jidname);
        // The raw cursor goes straight to ContextProperty.createFromCursor, and the resulting
        // array's length is all that areDisplayedAllowed looks at.
        Cursor c = context.getContentResolver().query(
                ContextPropriertiesContract.CONTENT_URI, null, selection,
                selectionArgs.toArray(new String[selectionArgs.size()]), null);
        return ContextProperty.createFromCursor(c);
    }

    /**
     * Kept for group notification handling, which uses it to push chattable updates and
     * group-notification events after a group changes.
     */
    protected LocalNotificator mLocalNotificator;
    /**
     * Passes the context, filter and manager to CustomPacketListener. The notificator is stored
     * here because only this class uses it.
     */
    protected CommonChatMessagePacketListener(Context context,
                                              StanzaFilter packetFilter, XMPPManager mXMPPManager,
                                              LocalNotificator localNotificator) {
        super(context, packetFilter, mXMPPManager);
        mLocalNotificator = localNotificator;

    }

    /**
     * Looks for an already stored copy of the message so a resent or echoed stanza is not inserted
     * twice. When found, the match is the conversation entry for jid in the result set, so a row
     * stored under another interlocutor or group does not count. A null return tells every parser
     * to create a new row.
     */
    protected Conversation checkIfMessageExistes(long uid, String uidDomain,
                                                 long creationTimestamp, String jid, boolean read, boolean allowDisp) {
        Conversation conv = null;
        String selection = "uid = ? AND uid_domain = ? ";
        String[] selectionArgs = new String[] { String.valueOf(uid), uidDomain };
        Cursor c = mContext.getContentResolver().query(
                MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null,
                selection, selectionArgs, null);
        // The cursor is turned into a ConversationsSet keyed by chattable jid, which is why the
        // lookup below is done per jid.
        ConversationsSet conversationSet = ChatMessage
                .createChatMessagesWithUsersAndUnreadedMessages(c);
        // The first attempt matches the server-assigned uid and uid domain exactly. It is the
        // usual hit for a stanza delivered a second time, for example during restore.
        if (conversationSet.size() > 0) {
            conv = conversationSet.get(jid);
            Log.d(TAG,"checkIfMessageExistes found conversation for uid  "
                    + uid + " uid_dom " + uidDomain);
        } else {
            // fall back to outbound messages with the same creation timestamp
            selection = "creationTimestamp = ? AND (ChatMessage_STATUS & 1 <> 0)";
            // For outbound messages the parsers pass the timestamp parsed from the stanza id. This
            // lets an own message that was stored locally before its uid existed be matched by its
            // creation time.
            selectionArgs = new String[] { String.valueOf(creationTimestamp) };
            conversationSet = ChatMessage
                    .createChatMessagesWithUsersAndUnreadedMessages(mContext
                            .getContentResolver().query(
                                    MessagesWithUserAndInfoAndContactContract.CONTENT_URI,
                                    null, selection, selectionArgs, null));
            if (conversationSet.size() > 0) {
                conv = conversationSet.get(jid);
                Log.d(TAG,"checkIfMessageExistes found conversation for creationTimestamp "
                        + creationTimestamp);
            }
        }
        // The found message receives the uid and uid domain in memory. Only the outbound branch
        // below writes them back, so later lookups for that message can match on uid directly.
        if (conv != null) {
            ChatMessage cm = conv.getChatMessage();
            cm.setUid(uid);
            cm.setUidDomain(uidDomain);
            // Only outbound matches are rewritten. Their status becomes 11 whatever read says,
            // NO_DISPLAYED is added when displays are not allowed and removed when they are, and
            // the row is saved with the new uid.
            if (cm.isOutbound()) {

                int status = read ? ChatMessageContract.STATUS_READED : 0;
                status = cm.isOutbound() ? 11 : status;
                if (!allowDisp) {
                    status |= ChatMessageContract.STATUS_NO_DISPLAYED;
                    if (!cm.isOutbound()) {
                        status |= ChatMessageContract.STATUS_DISPLAYED_ACK;
                    }
                } else {
                    status &= ~ChatMessageContract.STATUS_NO_DISPLAYED;
                }

                cm.setStatus(status);
                // A failed save turns the result into null, so the calling parser inserts a fresh
                // row instead of returning a half-updated one.
                try {
                    cm.saveInDatabase(mContext);
                } catch (Exception e) {
                    conv = null;
                }
            }
        }
        return conv;
    }

    /**
     * Parses a video transfer extension into a ChatMessageVideo. Required attributes are md5,
     * size, lenght (spelled that way on the wire) and a base64 preview. An existing row for the
     * same uid short-circuits all media handling and returns that conversation as it is.
     */
    protected Conversation parseForVideoMessage(ContextualizableJid contextJid, ZenteraUser zenteraUser,
                                                Message message, String fromDomain,
                                                DefaultExtensionElement imageExtension,
                                                boolean outbound, GenericExtensionsWithAttributes uidInfoContainer,
                                                boolean readed, long ttl)
            throws Exception {

        // Group messages are looked up under the group jid and one-to-one messages under the user
        // jid. For an outbound group message zenteraUser is null, so contextJid must be set.
        String searchJid = contextJid != null ? contextJid.getJidName() : zenteraUser.getJidName();
        // Inbound messages are stamped with the local receive time. Only outbound ones reuse the
        // time carried in the stanza id.
        long creationTimestamp = System.currentTimeMillis();
        // Without the uid container there is no uid or sorting timestamp to deduplicate or order
        // by, so the message is rejected.
        if (uidInfoContainer == null)
            throw new IllegalStateException("mUidExension is null");
        long uid = uidInfoContainer.getNumericAttribute("uid-id");
        String uidDomain = uidInfoContainer.getAttribute("uid-dom");
        long sortingTimestamp = uidInfoContainer.getNumericAttribute("sts");
        // Double parsing accepts ids such as "12345" or "12345.0", both giving 12345. Any failure,
        // including a null id, falls back to the sorting timestamp, so the value stays comparable
        // with what checkIfMessageExistes searches for.
        if (outbound) {
            try {
                creationTimestamp = Double.valueOf(message
                        .getStanzaId()).longValue();
            } catch (Exception e) {
                creationTimestamp = sortingTimestamp;
            }
        }
        String body = message.getBody();


        // Computed before the existence check because checkIfMessageExistes also needs it to
        // refresh the flags of an already stored outbound row.
        boolean allowDisp = areDisplayedAllowed(message, outbound);
        Conversation conversation = checkIfMessageExistes(uid,
                uidDomain, creationTimestamp, searchJid, readed, allowDisp);
        if (conversation == null) {
            String md5 = imageExtension.getValue("md5");
            String fileSizeStr = imageExtension.getValue("size");
            String fileLenghtStr = imageExtension.getValue("lenght");
            int fileSize = 0;
            long videoLenght = 0;
            // A missing or unreadable size or length stays 0, and the check below rejects 0. For
            // example, size "4096.0" gives 4096, while size "abc" gives 0 and an
            // IllegalArgumentException.
            try {
                fileSize = Double.valueOf(fileSizeStr).intValue();
            } catch (Exception e) {

            }
            try {
                videoLenght = Double.valueOf(fileLenghtStr).longValue();
            } catch (Exception e) {

            }
            String base64 = imageExtension.getValue("base64");
            // The md5 names the local file and the base64 text becomes the thumbnail, so the
            // message cannot be built without either. A zero size or length counts as missing too.
            if ((md5 == null) || (fileSize == 0) || (base64 == null)
                    || (videoLenght == 0))
                throw new IllegalArgumentException(
                        "Tags for image wrong md5 " + md5 + " fileSize "
                                + fileSize
                                + " base64 is null ("
                                + (base64 == null) + ") videoLenght "
                                + videoLenght);
            // A base64 string that does not decode to a Bitmap is reported separately from missing
            // attributes.
            Bitmap preview = ImageManager.String2Bitmap(base64);
            if (preview == null)
                throw new IllegalStateException(
                        "Base 64 generated corrupted preview");
            // Only inbound self-destructing videos go to the secret folder. An outbound video with
            // a ttl uses the normal folder, just like one without a ttl.
            boolean secret = (ttl > 0 && !outbound);
            Uri uri = FileSystemUtils.getMediaFileUri(mContext,
                    secret ? "ZenteRaVideoSecret" : "ZenteRaVideo", md5 + ".mp4");
            // mediaServer is 1 when a file named after the md5 already exists at the target uri,
            // and 0 otherwise.
            short mediaServer = (short) (FileSystemUtils.fileExtistes(mContext, uri) ?
                    1 : 0);
            // The thumbnail bytes are taken from the preview before recycle, because a recycled
            // Bitmap can no longer be read.
            byte[] thumb = ImageManager.getThumbForChatMessageImage(mContext, ImageManager.Bitmap2Bytes(preview));
            preview.recycle();
            // Status bits, for example: inbound, read, displays off gives STATUS_READED |
            // STATUS_NO_DISPLAYED | STATUS_DISPLAYED_ACK. Inbound and unread with displays on
            // gives 0. Outbound is 11, with NO_DISPLAYED added when displays are off, and never
            // gets DISPLAYED_ACK.
            int status = readed ? ChatMessageContract.STATUS_READED : 0;
            status = outbound ? 11 : status;
            if (!allowDisp) {
                status |= ChatMessageContract.STATUS_NO_DISPLAYED;
                if (!outbound) {
                    status |= ChatMessageContract.STATUS_DISPLAYED_ACK;
                }
            }

            // The trailing argument is creationTimestamp only when ttl is positive and null
            // otherwise, so non-expiring messages carry no timestamp there. The zeros and -1
            // values are passed as they stand.
            ChatMessageVideo chatMessageVideo = new ChatMessageVideo(uid,
                    uidDomain,
                    contextJid,
                    zenteraUser,
                    body,
                    creationTimestamp,
                    sortingTimestamp,
                    status,
                    fromDomain,
                    md5,
                    uri,
                    fileSize,
                    mediaServer,
                    0,0,thumb,videoLenght,-1,-1, ttl,ttl > 0 ? creationTimestamp : null);

            // Insert first, then setupTimer, which may save again with the ttl. The unread counts
            // for the Conversation are read only after both have run.
            chatMessageVideo.saveInDatabase(mContext);
            setupTimer(message, chatMessageVideo);
            conversation = new Conversation(chatMessageVideo, getUnreadedMessagesCount(searchJid),
                    ChatMessage.getUnreadNotificationsCount(mContext,chatMessageVideo.getMainChattable()));
        }
        return conversation;
    }

    /**
     * Same flow as the video parser, with three differences: there is no base64 preview, the body
     * is stored as an empty string, and the file always goes to the audio folder as md5.3gp, even
     * for self-destructing inbound audio.
     */
    protected Conversation parseForAudioMessage(ContextualizableJid contextJid, ZenteraUser zenteraUser,
                                                Message message, String fromDomain,
                                                DefaultExtensionElement imageExtension, boolean outbound,
                                                GenericExtensionsWithAttributes uidInfoContainer, boolean readed, long ttl)
            throws NullPointerException, Exception {

        String searchJid = contextJid != null ? contextJid.getJidName() : zenteraUser.getJidName();

        long creationTimestamp = System.currentTimeMillis();
        if (uidInfoContainer == null)
            throw new IllegalStateException("mUidExension is null");
        long uid = uidInfoContainer.getNumericAttribute("uid-id");
        String uidDomain = uidInfoContainer.getAttribute("uid-dom");
        // The sorting timestamp comes from the sender side, while the creation timestamp of an
        // inbound message is local. Ordering and dedup therefore rely on different values.
        long sortingTimestamp = uidInfoContainer.getNumericAttribute("sts");
        if (outbound) {
            try {
                creationTimestamp = Double.valueOf(message
                        .getStanzaId()).longValue();
            } catch (Exception e) {
                creationTimestamp = sortingTimestamp;
            }
        }

        boolean allowedDisp = areDisplayedAllowed(message, outbound);
        Conversation conversation = checkIfMessageExistes(uid,
                uidDomain, creationTimestamp, searchJid, readed, allowedDisp);
        if (conversation == null) {
            String md5 = imageExtension.getValue("md5");
            String fileSizeStr = imageExtension.getValue("size");
            String mediaLenghtStr = imageExtension.getValue("lenght");
            int fileSize = 0;
            long lenght = 0;
            try {
                fileSize = Double.valueOf(fileSizeStr).intValue();
            } catch (Exception e) {

            }
            try {
                lenght = Double.valueOf(mediaLenghtStr).longValue();
            } catch (Exception e) {

            }

            // Unlike video, no preview is required. Only md5, a non-zero size and a non-zero
            // length must be present.
            if ((md5 == null) || (fileSize == 0) || (lenght == 0))
                throw new IllegalArgumentException(
                        "Tags for audio wrong md5 " + md5 + " fileSize "
                                + fileSize + " lenght " + lenght);
            Uri uri = FileSystemUtils.getMediaFileUri(mContext,
                    "audio", md5 + ".3gp");
            // Checked at parse time, so audio already on disk with the same md5 is marked as
            // present.
            short mediaServer = (short) (FileSystemUtils.fileExtistes(mContext, uri) ?
                    1 : 0);
            // Same bit rules as in every parser: READED for read inbound messages, 11 for
            // outbound, plus the NO_DISPLAYED and DISPLAYED_ACK bits when displays are disallowed.
            int status = readed ? ChatMessageContract.STATUS_READED : 0;
            status = outbound ? 11 : status;
            if (!allowedDisp) {
                status |= ChatMessageContract.STATUS_NO_DISPLAYED;
                if (!outbound) {
                    status |= ChatMessageContract.STATUS_DISPLAYED_ACK;
                }
            }
            // The text argument is "" and the length in lenght is passed as its own argument,
            // ahead of ttl.
            ChatMessageAudio mChatMessageAudio = new ChatMessageAudio(uid,
                    uidDomain,
                    contextJid,
                    zenteraUser,
                    "",
                    creationTimestamp,
                    sortingTimestamp,
                    status,
                    fromDomain,
                    md5,
                    uri,
                    fileSize,
                    mediaServer,lenght, ttl,ttl > 0 ? creationTimestamp : null);
            mChatMessageAudio.saveInDatabase(mContext);
            setupTimer(message, mChatMessageAudio);
            conversation = new Conversation(mChatMessageAudio, getUnreadedMessagesCount(searchJid),
                    ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageAudio.getMainChattable()));

        }
        return conversation;
    }

    /**
     * Parses an image transfer extension into a ChatMessageImage. md5, a non-zero size and a
     * base64 preview are required. The message body is kept as the caption, and an existing uid
     * match returns early, as in the other parsers.
     */
    protected Conversation parseForImageMessage(ContextualizableJid contextJid, ZenteraUser zenteraUser,
                                                Message message, String fromDomain,
                                                DefaultExtensionElement imageExtension,
                                                boolean outbound, GenericExtensionsWithAttributes uidInfoContainer,
                                                boolean readed,
                                                long ttl) throws NullPointerException, Exception {

        String searchJid = contextJid != null ? contextJid.getJidName() : zenteraUser.getJidName();

        long creationTimestamp = System.currentTimeMillis();
        if (uidInfoContainer == null)
            throw new IllegalStateException("mUidExension is null");
        long uid = uidInfoContainer.getNumericAttribute("uid-id");
        String uidDomain = uidInfoContainer.getAttribute("uid-dom");
        long sortingTimestamp = uidInfoContainer.getNumericAttribute("sts");
        if (outbound) {
            try {
                creationTimestamp = Double.valueOf(message
                        .getStanzaId()).longValue();
            } catch (Exception e) {
                creationTimestamp = sortingTimestamp;
            }

        }
        String body = message.getBody();
        boolean allowdDisp = areDisplayedAllowed(message, outbound);
        Conversation conversation = checkIfMessageExistes(uid,
                uidDomain, creationTimestamp, searchJid, readed, allowdDisp);
        if (conversation == null) {
            String md5 = imageExtension.getValue("md5");
            String fileSizeStr = imageExtension.getValue("size");
            int fileSize = 0;
            try {
                // A size such as "2048.5" is cut to 2048. Text that does not parse leaves 0, which
                // the next check rejects.
                fileSize = Double.valueOf(fileSizeStr).intValue();
            } catch (Exception e) {

            }
            String base64 = imageExtension.getValue("base64");
            if ((md5 == null) || (fileSize == 0) || (base64 == null))
                throw new IllegalArgumentException(
                        "Tags for image wrong md5 " + md5 + " fileSize "
                                + fileSize
                                + " base64 is null ("
                                + (base64 == null) + ")");
            Bitmap preview = ImageManager.String2Bitmap(base64);
            if (preview == null)
                throw new IllegalStateException(
                        "Base 64 generated corrupted preview");
            // Only inbound images with a positive ttl go to the secret picture folder. Outbound
            // images and non-expiring ones share the normal folder, named md5.jpg.
            boolean secret = (ttl > 0 && !outbound);
            Uri uri = FileSystemUtils.getMediaFileUri(mContext, secret ?
                    "ZenteRaPictureSecret" : "ZenteRaPicture", md5 + ".jpg");
            short mediaServer = (short) (FileSystemUtils.fileExtistes(mContext, uri) ?
                    1 : 0);
            // The thumbnail comes from the decoded preview re-encoded to bytes. The preview is
            // recycled only afterwards.
            byte[] thumb = ImageManager.getThumbForChatMessageImage(mContext, ImageManager.Bitmap2Bytes(preview));
            preview.recycle();
            int status = readed ? ChatMessageContract.STATUS_READED : 0;
            status = outbound ? 11 : status;
            if (!allowdDisp) {
                status |= ChatMessageContract.STATUS_NO_DISPLAYED;
                if (!outbound) {
                    status |= ChatMessageContract.STATUS_DISPLAYED_ACK;
                }
            }
            // The two zeros are passed as they stand, and the trailing argument is
            // creationTimestamp only for self-destructing images.
            ChatMessageImage chatMessageImage = new ChatMessageImage(uid,
                    uidDomain,
                    contextJid,
                    zenteraUser,
                    body,
                    creationTimestamp,
                    sortingTimestamp,
                    status,
                    fromDomain,
                    md5,
                    uri,
                    fileSize,
                    mediaServer,
                    0,
                    0,
                    thumb,
                    ttl,ttl > 0 ? creationTimestamp : null);

            chatMessageImage.saveInDatabase(mContext);
            setupTimer(message, chatMessageImage);
            conversation = new Conversation(chatMessageImage, getUnreadedMessagesCount(searchJid),
                    ChatMessage.getUnreadNotificationsCount(mContext,chatMessageImage.getMainChattable()));

        }
        return conversation;
    }

    /**
     * Builds a ChatMessageMood whose content is the mood extension's value. moodExtension must not
     * be null, because its value is read without a check when the message is new.
     */
    protected Conversation parseForMoodMessage(ContextualizableJid contextJid, ZenteraUser zenteraUser,
                                               Message message, String fromDomain, boolean outbound,
                                               GenericExtensionsWithAttributes uidInfoContainer,
                                               boolean readed, SimpleGenericExentsion moodExtension,
                                               long ttl)
            throws IllegalStateException, NullPointerException, Exception {

        String searchJid = contextJid != null ? contextJid.getJidName() : zenteraUser.getJidName();

        long creationTimestamp = System.currentTimeMillis();
        if (uidInfoContainer == null)
            throw new IllegalStateException("mUidExension is null");
        long uid = uidInfoContainer.getNumericAttribute("uid-id");
        String uidDomain = uidInfoContainer.getAttribute("uid-dom");
        long sortingTimestamp = uidInfoContainer.getNumericAttribute("sts");
        if (outbound) {
            try {
                creationTimestamp = Double.valueOf(message
                        .getStanzaId()).longValue();
            } catch (Exception e) {
                creationTimestamp = sortingTimestamp;
            }
        }

        // A duplicate mood returns the stored conversation, and only outbound matches get their
        // status refreshed.
        boolean allowedDisp = areDisplayedAllowed(message, outbound);
        Conversation conversation = checkIfMessageExistes(uid,
                uidDomain, creationTimestamp, searchJid, readed, allowedDisp);
        if (conversation == null) {
            int status = readed ? ChatMessageContract.STATUS_READED : 0;
            status = outbound ? 11 : status;
            if (!allowedDisp) {
                status |= ChatMessageContract.STATUS_NO_DISPLAYED;
                if (!outbound) {
                    status |= ChatMessageContract.STATUS_DISPLAYED_ACK;
                }
            }
            // Unlike the media parsers there is no file or preview, so nothing is checked before
            // the insert apart from the uid container.
            ChatMessageMood mChatMessageMood = new ChatMessageMood(uid,
                    uidDomain,
                    contextJid,
                    zenteraUser,
                    moodExtension.getValue(),
                    creationTimestamp,
                    sortingTimestamp,
                    status,
                    fromDomain,
                    ttl,ttl > 0 ? creationTimestamp : null);
            mChatMessageMood.saveInDatabase(mContext);
            setupTimer(message, mChatMessageMood);
            conversation = new Conversation(mChatMessageMood, getUnreadedMessagesCount(searchJid),
                    ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageMood.getMainChattable()));

        }
        return conversation;
    }

    /**
     * Fallback parser for any stanza without a recognised content extension. The plain body, which
     * may be null, becomes the text.
     */
    protected Conversation parseForTextMessage(ContextualizableJid contextJid, ZenteraUser zenteraUser,
                                               Message message, String fromDomain, boolean outbound,
                                               GenericExtensionsWithAttributes uidInfoContainer,
                                               boolean readed, long ttl) throws IllegalStateException,
            NullPointerException, Exception {

        String searchJid = contextJid != null ? contextJid.getJidName() : zenteraUser.getJidName();

        long creationTimestamp = System.currentTimeMillis();
        if (uidInfoContainer == null)
            throw new IllegalStateException("mUidExension is null");
        long uid = uidInfoContainer.getNumericAttribute("uid-id");
        String uidDomain = uidInfoContainer.getAttribute("uid-dom");
        long sortingTimestamp = uidInfoContainer.getNumericAttribute("sts");
        if (outbound) {
            try {
                creationTimestamp = Double.valueOf(message
                        .getStanzaId()).longValue();
            } catch (Exception e) {
                creationTimestamp = sortingTimestamp;
            }
        }
        // The body is read before the duplicate check but used only when a new row is created.
        String body = message.getBody();
        boolean allowdDisp = areDisplayedAllowed(message, outbound);
        Conversation conv = checkIfMessageExistes(uid,
                uidDomain, creationTimestamp, searchJid, readed, allowdDisp);
        if (conv == null) {
            int status = readed ? ChatMessageContract.STATUS_READED : 0;
            status = outbound ? 11 : status;
            if (!allowdDisp) {
                status |= ChatMessageContract.STATUS_NO_DISPLAYED;
                if (!outbound) {
                    status |= ChatMessageContract.STATUS_DISPLAYED_ACK;
                }
            }
            // The log includes the full body text of each new text message.
            Log.d(TAG,"parseForTextMessage ttl " + ttl + " text " + body);
            // Same constructor pattern as the other parsers: the trailing argument is
            // creationTimestamp only when ttl is positive.
            ChatMessageText chatMessageText = new ChatMessageText(uid,
                    uidDomain,
                    contextJid,
                    zenteraUser,
                    body,
                    creationTimestamp,
                    sortingTimestamp,
                    status,
                    fromDomain,
                    ttl,ttl > 0 ? creationTimestamp : null);
            chatMessageText.saveInDatabase(mContext);
            setupTimer(message, chatMessageText);
            conv = new Conversation(chatMessageText, getUnreadedMessagesCount(searchJid),
                    ChatMessage.getUnreadNotificationsCount(mContext,chatMessageText.getMainChattable()));
        }
        return conv;
    }

    /**
     * Looks up the user row under the fixed jid string in selectionArgs and returns the first
     * match, or null. prepareUserForMessage creates and saves that row when null comes back.
     */
    private ZenteraUserStaff discoveryUserStaff() {
        String selection = "jid = ?";
        String[] selectionArgs = new String[]{"ffffffffffffffffffffffffffffffff"};
        Cursor c = mContext.getContentResolver().query(ZenteraUserContract.CONTENT_URI,
                null, selection, selectionArgs, null);
        ZenteraUserStaff[] zenteraUserStaffList = ZenteraUserStaff.createToctcoUsers(c);
        return zenteraUserStaffList.length > 0 ? zenteraUserStaffList[0] : null;

    }

    /**
     * Marks a just-parsed message as negatively acknowledged when the restore extension carries a
     * delivery-failed attribute. Only the attribute's presence matters, not its value. Both
     * callers ignore exceptions from it, so a failure here does not discard the conversation.
     */
    protected void checkForDeliveryFailed(ChatMessage chatMessage,GenericExtensionsWithAttributes restoreExtension) throws Exception {
        if (chatMessage != null
                &&
                restoreExtension != null &&
                restoreExtension.getAttribute("delivery-failed") != null) {
            chatMessage.setNegativeAck();
            chatMessage.saveInDatabase(mContext);
        } else {
            Log.i(TAG,"checkForDeliveryFailed not found");
        }
    }

    /**
     * Same lookup as discoveryUserStaff with a different fixed jid string, producing ShipUser
     * objects. The first match is returned, or null.
     */
    private ShipUser discoveryShipUser() {
        String selection = "jid = ?";
        String[] selectionArgs = new String[]{"eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee"};
        Cursor c = mContext.getContentResolver().query(ZenteraUserContract.CONTENT_URI,
                null, selection, selectionArgs, null);
        ShipUser[] shipUsers = ShipUser.createShipUsers(c);
        return shipUsers.length > 0 ? shipUsers[0] : null;

    }


    /**
     * Returns the stored ZenteraUser for a jid, creating it when needed. Staff and ship jids map
     * to one row each, created on first use with fromDomain. Any other jid is looked up with its
     * associated infos and contacts, and an unknown jid needs a usable username to be created.
     */
    protected ZenteraUser prepareUserForMessage(String jidName, String fromDomain, String username)
            throws IllegalStateException, NullPointerException, Exception {
        ZenteraUser zenteraUser;

        // Staff and ship jids ignore username completely, so these branches never throw for a
        // missing subject.
        if (Utils.isStaffJabberId(jidName)) {
            zenteraUser = discoveryUserStaff();
            if (zenteraUser == null) {
                zenteraUser = new ZenteraUserStaff(fromDomain);
                zenteraUser.saveInDatabase(mContext);
            }
        } else if (Utils.isShipUserJabberId(jidName)) {
            zenteraUser = discoveryShipUser();
            if (zenteraUser == null) {
                zenteraUser = new ShipUser(fromDomain);
                zenteraUser.saveInDatabase(mContext);
            }
        } else {
            // This joined view returns the user together with associated infos and contacts, so
            // the caller gets aliases and contact data in one object.
            String selection = "zenteraUser_with_info_JID = ? ";
            String[] selectionArgs = new String[]{jidName};
            Cursor c = mContext.getContentResolver().query(
                    ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI,
                    null, selection, selectionArgs, null);
            ZenteraUser[] zenteraUsers = ZenteraUser
                    .createZenteraUserWithAssociatedInfosAndContacts(c);

            if (zenteraUsers.length > 0)
                zenteraUser = zenteraUsers[0];
            else {

                // An unknown sender must carry a username, and it must not be this device's own
                // phone number. A null or own-number username gives a NullPointerException and no
                // user is created.
                if (username == null || Utils.isMyPhoneNumber(username))
                    throw new NullPointerException("username not valid for non staff message " + username);
                // The new user takes username both as the fourth-from-last and as the
                // second-from-last constructor argument. The other constant arguments are passed
                // as they stand.
                zenteraUser = new ZenteraUser(jidName, fromDomain, null,
                        "none", null, 3, username, username, 0);
                zenteraUser.saveInDatabase(mContext);
                // Info rows whose value equals the username are re-pointed to the new user. This
                // links existing address-book entries to the jid.
                selection = "value = ?";
                selectionArgs = new String[]{username};
                Info[] infos = Info.createInfos(mContext.getContentResolver().query(
                        InfoContract.CONTENT_URI,
                        null, selection, selectionArgs, null));
                if (infos.length > 0) {
                    for (Info info : infos) {
                        info.setJabberId(zenteraUser);
                        info.saveInDatabase(mContext);
                    }

                    // Re-reads through the joined view so the returned user includes the infos
                    // just linked. If the re-read finds nothing, the freshly created object is
                    // returned.
                    selection = "zenteraUser_with_info_JID = ? ";
                    selectionArgs = new String[]{jidName};
                    c = mContext.getContentResolver().query(
                            ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI,
                            null, selection, selectionArgs, null);
                    zenteraUsers = ZenteraUser
                            .createZenteraUserWithAssociatedInfosAndContacts(c);
                    if (zenteraUsers.length > 0) {
                        zenteraUser = zenteraUsers[0];
                    }
                }
            }

        }

        return zenteraUser;
    }



    /**
     * Works out which group a stanza belongs to. It returns the stored GroupChat with its creator,
     * or a new unsaved GroupChat when none is stored. Callers tell the two apart with extists().
     */
    protected GroupChat discoveryGroupChat(Stanza packet) {
        GroupChat groupChat;
        String nameJid = XmppStringUtils.parseLocalpart(packet.getFrom());
        // A stanza sent by this account, such as an own message echoed back, names the group in
        // its to address instead of its from address.
        if (nameJid.equalsIgnoreCase(ZenteraConfigurationManager.getJabberId(mContext))) {
            nameJid = XmppStringUtils.parseLocalpart(packet.getTo());
        }
        // The domain is always taken from the from address, even when the name was taken from the
        // to address.
        String domain = XmppStringUtils.parseDomain(packet.getFrom());
        String selection = "Group_JABBERID = ?";
        String[] selectionArgs = new String[]{
                nameJid
        };
        Cursor c = mContext
                .getContentResolver().query(
                        GroupWithCreatorContract.CONTENT_URI, null,
                        selection, selectionArgs, null);
        GroupChat[] groupChats = GroupChat
                .createGroupChatsWithCreator(c);
        if (groupChats.length > 0) {
            groupChat = groupChats[0];
        } else {
            // This object is not saved here. processPacketWithGroup either recovers and saves it,
            // or manageNotification saves it.
            groupChat = new GroupChat(nameJid, domain);
        }

        return groupChat;

    }

    /**
     * Rebuilds an unknown group by asking the server through GroupChatService: name, image,
     * creation info, member list, permissions and admin. Name and image are optional. Each of the
     * other four missing throws a NullPointerException, and processPacketWithGroup then deletes
     * any group row already saved.
     */
    protected void recoveryGroup(GroupChat chatGroup) throws Exception {
        GroupChatService groupChatService = new GroupChatService(mXMPPManager,
                chatGroup);
        // One timestamp, taken before any query, is shared by the member, permission and admin
        // rows of this recovery.
        long sortingTs = System.currentTimeMillis();
        String name = groupChatService
                .discoverName();
        if (name != null) {
            Log.d(TAG,"recoveryGroup discoverName " + name);
            chatGroup.setName(name);
        }
        // A discovered image md5 marks the image as not downloaded and starts the download
        // straight away, before the group is saved.
        String md5Image = groupChatService.discoverImage();
        if (md5Image != null) {
            chatGroup.setMd5Image(md5Image);
            chatGroup.setLastImageUndownloaded();
            chatGroup.startImageDownload(mContext);
        }
        WhenWhoExtension whenWhoExtension = groupChatService
                .discoverCreationInfo();
        if (whenWhoExtension == null)
            throw new NullPointerException(
                    "In recoveryGroup whenWhoExtension is null");
        // Creator and creation time are applied before the save so they are stored with the group.
        // The member, permission and admin rows after the save all refer to the group's jid.
        manageWhenWho(chatGroup, whenWhoExtension);
        if (!chatGroup.extists())
            chatGroup.saveInDatabase(mContext);
        else
            chatGroup.saveInDatabase(mContext);
        MemberContainerExtension membersListExtension = groupChatService
                .discoverMemberList();
        if (membersListExtension == null)
            throw new NullPointerException(
                    "In recoveryGroup membersListExtension is null");
        // Membership is loaded before permissions and admin, because the later steps update member
        // rows for users in the group.
        manageMembersList(chatGroup, membersListExtension, sortingTs);
        // The same three permission labels that managePermissions reads, requested in a different
        // order.
        String[] permissions = {"perm-name",
                "perm-image",
                "perm-invite"};
        PermissionExtension permissionExtension = groupChatService
                .discoverPermission(permissions);
        if (permissionExtension == null)
            throw new NullPointerException(
                    "In recoveryGroup permissionExtension is null");
        managePermissions(chatGroup, permissionExtension, sortingTs);
        String fullAdmin = groupChatService.discoverAdmin();
        if (fullAdmin == null)
            throw new NullPointerException(
                    "In recoveryGroup fullAdmin is null");
        Log.d(TAG,"recoveryGroup fullAdmin " + fullAdmin);
        // The admin is applied last, so the admin flag and permission set there are written onto
        // rows that the member and permission steps already produced.
        manageAdmin(chatGroup, fullAdmin, sortingTs);

    }

    /**
     * Applies a group notification (name, image, creation info, member list, membership changes,
     * permissions, admin) to groupChat and saves it. Visible changes get signalation messages.
     * Every sub-step failure is rethrown as an IllegalStateException. The returned Conversation is
     * the last one produced, and it can be null.
     */
    protected Conversation manageNotification(Stanza packet,
                                              GroupChat groupChat,
                                              NotificationExtension notificationExtension)
            throws Exception {
        Conversation conversation = null;
        ChatMessageSignalation mChatMessageSignalation;
        GroupPacketExension mGroupPacketExension = (GroupPacketExension) notificationExtension
                .getPacketExtension("group");
        // The sorting timestamp comes from the uid extension when present. Otherwise the stanza id
        // is parsed as a number, and a non-numeric id makes the notification fail with a
        // NumberFormatException.
        UidExtension mUidExension = (UidExtension) packet.getExtension("uid",
                "http://toctocapp.com/uid");
        long sortingTs = 0;
        if (mUidExension != null) {
            mUidExension.getUid();
            mUidExension.getUidDomain();
            sortingTs = mUidExension.getSts();
        } else {
            sortingTs = Double.valueOf(packet.getStanzaId()).longValue();
        }
        // Everything below reads from the group child, so a notification without one is rejected
        // before the group is touched.
        if (mGroupPacketExension == null) {
            Log.w(TAG,"mGroupPacketExension is null");
            throw new IllegalStateException(
                    "mGroupPacketExension is null");
        }
        {
            // A name counts as changed only when the group already existed, had a non-empty name,
            // and its trimmed name differs from the new one. For example, stored "Team " and new
            // "Team" is not a change, and the first name a new group receives never produces a
            // message.
            String name = mGroupPacketExension.getValue("name");
            if (name != null) {
                boolean nameChanged = groupChat.extists()
                        && !StringUtils.isNullOrEmpty(groupChat.getName())
                        && !groupChat.getName().trim().equals(name);
                // The name is always taken over, even when no change message is produced.
                groupChat.setName(name);
                if (nameChanged) {
                    // The second-to-last number is a status passed as it stands. Name changes use
                    // 0, while image, membership and creation messages use 2.
                    mChatMessageSignalation = new ChatMessageSignalation(
                            0,
                            null,
                            groupChat,
                            null,
                            mContext.getString(R.string.name_changed),
                            System.currentTimeMillis(), sortingTs, 0,
                            null);

                    try {
                        mChatMessageSignalation
                                .saveInDatabase(mContext);
                    } catch (Exception e) {
                        Log.e(TAG,
                                "Saving chatMessageSegnalation for name Exception "
                                        + e.getLocalizedMessage());
                        throw new IllegalStateException(
                                "Saving chatMessageSegnalation for name Exception ");
                    }
                    // Unread counts are taken for the group's jid right after the signalation is
                    // saved.
                    conversation = new Conversation(
                            mChatMessageSignalation,
                            getUnreadedMessagesCount(groupChat
                                    .getJidName()),
                            ChatMessage.getUnreadNotificationsCount(mContext,groupChat));
                    if (groupChat.extists()) {
                        mLocalNotificator
                                .sendNotificationForUpdateChattables(new Chattable[]{groupChat});
                    }

                }
            }
        }
        // Any image md5 in the notification, even an unchanged one, marks the image as not
        // downloaded and starts the download again.
        String md5Image = mGroupPacketExension.getValue("image");
        Log.d(TAG,"manageNotification md5Image " + md5Image);
        if (md5Image != null) {
            String oldMd5 = groupChat.getMd5Image();
            groupChat.setMd5Image(md5Image);
            groupChat.setLastImageUndownloaded();
            groupChat.startImageDownload(mContext);

            // An image-changed message needs an existing group with a non-empty previous md5 that
            // differs from the new one. The first image set on a group is therefore silent.
            if (groupChat.extists()) {
                if (!StringUtils.isNullOrEmpty(oldMd5)
                        && !oldMd5.trim().equals(md5Image)) {
                    mChatMessageSignalation = new ChatMessageSignalation(
                            0,
                            null,
                            groupChat,
                            null,
                            mContext.getString(R.string.image_changed),
                            System.currentTimeMillis(), sortingTs, 2,
                            null);

                    try {
                        mChatMessageSignalation
                                .saveInDatabase(mContext);
                    } catch (Exception e) {
                        Log.e(TAG,
                                "Saving chatMessageSegnalation for image Exception "
                                        + e.getLocalizedMessage());
                        throw new IllegalStateException(
                                "\"Saving chatMessageSegnalation for image Exception");
                    }
                    conversation = new Conversation(
                            mChatMessageSignalation,
                            getUnreadedMessagesCount(groupChat
                                    .getJidName()),
                            ChatMessage.getUnreadNotificationsCount(mContext,groupChat));
                }
            }
        }
        Log.d(TAG,"manageNotification after md5 " + conversation);

        // Creation info is applied before the group save so creator and creation time are stored
        // with it.
        WhenWhoExtension whenWhoExtension = (WhenWhoExtension) mGroupPacketExension
                .getPacketExtension("whenwho");
        if (whenWhoExtension != null) {
            Log.d(TAG,"manageNotification found whenwho ");
            try {
                manageWhenWho(groupChat, whenWhoExtension);
            } catch (Exception e) {
                Log.e(TAG, "manageWhenWho Exception "
                        + e.getLocalizedMessage());
                throw new IllegalStateException("manageWhenWho Exception");
            }
        }
        // These two flags record the state before this notification's member changes. hasMySelf
        // stays false for a group saved now, so joining a new group can still produce the
        // you-joined message below.
        boolean whasInDataBase = false;
        boolean hasMySelf = false;
        if (!groupChat.extists())
            try {
                groupChat.saveInDatabase(mContext);
            } catch (Exception e) {
                Log.e(TAG,
                        "saveInDatabase for groupChat exception "
                                + e.getLocalizedMessage());
                throw new IllegalStateException(
                        "saveInDatabase for groupChat exception");
            }
        else {
            whasInDataBase = true;
            // Own membership is read before any member list or membership change is applied, so
            // the later check can detect a transition from non-member to member.
            hasMySelf = groupChat.ImAMember(mContext);
            try {
                groupChat.saveInDatabase(mContext);
            } catch (Exception e) {
                Log.e(TAG,
                        "saveInDatabase for groupChat exception "
                                + e.getLocalizedMessage());
                throw new IllegalStateException(
                        "saveInDatabase for groupChat exception");
            }
        }
        // The created-by message is produced only for a group first saved by this notification, so
        // resending creation info to a known group adds nothing. Its result is not kept as the
        // returned conversation.
        if (whenWhoExtension != null && !whasInDataBase) {
            try {
                CreateChatMessageForWhenWho(groupChat, sortingTs);
            } catch (Exception e) {
                Log.e(TAG,
                        "CreamanageNotificationteChatMessageForWhenWho Exception "
                                + e.getLocalizedMessage());
                throw new IllegalStateException(
                        "CreamanageNotificationteChatMessageForWhenWho Exception");
            }

        }

        // A full member list replaces the group's members through manageMembersList, using the
        // notification's sorting timestamp.
        MemberContainerExtension membersListExtension = (MemberContainerExtension) mGroupPacketExension
                .getPacketExtension("memberslist");
        if (membersListExtension != null) {
            Log.d(TAG,"manageNotification found membersList extension");
            try {
                manageMembersList(groupChat, membersListExtension,
                        sortingTs);
            } catch (Exception e) {
                Log.e(TAG,
                        "manageMembersList Exception "
                                + e.getLocalizedMessage());
                throw new IllegalStateException(
                        "manageMembersList Exceptio");
            }
        }
        WrapperExtension membersExtesion = (WrapperExtension) mGroupPacketExension
                .getPacketExtension("members");
        if (membersExtesion != null) {
            Log.d(TAG,"manageNotification found members extension");
            try {
                // The membership result replaces any earlier conversation, including a name or
                // image change, even when it is null.
                conversation = manageMembership(groupChat,
                        membersExtesion, sortingTs, whenWhoExtension,
                        false);
            } catch (Exception e) {
                Log.e(TAG,
                        "manageMembership Exception "
                                + e.getLocalizedMessage());
                throw new IllegalStateException(
                        "manageMembership Exception ");
            }
        } else {
            Log.d(TAG,"manageNotification NOT found members extension");
            // Without a members child, the only join signal is a change in own membership, for
            // example one made by the member list above.
            if (!hasMySelf && groupChat.ImAMember(mContext)) {

                String message = mContext
                        .getString(R.string.you_joined_the_group);
                ChatMessageSignalation chatMessageSegnalation = new ChatMessageSignalation(
                        0, null, groupChat, null, message,
                        System.currentTimeMillis(), sortingTs, 0,
                        null);
                try {
                    chatMessageSegnalation.saveInDatabase(mContext);
                } catch (Exception e) {
                    Log.e(TAG,
                            "saveInDatabase exception "
                                    + e.getLocalizedMessage());
                    throw new IllegalStateException(
                            "saveInDatabase exception ");
                }
                conversation = new Conversation(
                        chatMessageSegnalation,
                        getUnreadedMessagesCount(groupChat
                                .getJidName()),
                        ChatMessage.getUnreadNotificationsCount(mContext,chatMessageSegnalation.getMainChattable()));
            }
        }
        // Permission rows are rebuilt after the membership updates, so they apply to the members
        // as they now stand.
        PermissionExtension permissionExtension = (PermissionExtension) mGroupPacketExension
                .getPacketExtension("perms");
        if (permissionExtension != null) {
            Log.d(TAG,"manageNotification found PermissionExtension");
            try {
                managePermissions(groupChat, permissionExtension,
                        sortingTs);
            } catch (Exception e) {
                Log.e(TAG,
                        "managePermissions exception "
                                + e.getLocalizedMessage());
                throw new IllegalStateException(
                        "managePermissions exception ");
            }
        }
        // The admin value is a full jid. An empty value skips the step, so the admin stays as
        // stored.
        String fullAdmin = mGroupPacketExension.getValue("admin");
        if (!StringUtils.isNullOrEmpty(fullAdmin)) {
            try {
                manageAdmin(groupChat, fullAdmin, sortingTs);
            } catch (Exception e) {
                Log.e(TAG,
                        "manageAdmin exception " + e.getLocalizedMessage());
                throw new IllegalStateException("manageAdmin exception ");
            }
        }
        Log.d(TAG,"manageNotification returning conversation " + conversation);
        return conversation;
    }

    /**
     * Collects the three permission types present in the extension, each with its allowed users
     * resolved to stored users. It then clears the group's existing permissions and writes the new
     * set. A permission type missing from the notification is dropped by the clear. Only failures
     * in the write are logged and swallowed.
     */
    private void managePermissions(GroupChat groupChat,
                                   PermissionExtension permissionExtension, long timestamp)
            throws Exception {
        Log.d(TAG,"managePermissions start");
        String[] permissionLabels = {
                "perm-invite",
                "perm-name",
                "perm-image"};
        List<GroupChatPermission> permissionsList = new ArrayList<>();
        for (String permissionLabel : permissionLabels) {
            MemberContainerExtension permissionTypeExtension = (MemberContainerExtension) permissionExtension
                    .getPacketExtension(permissionLabel);
            if (permissionTypeExtension != null) {
                GroupChatPermission permission = new GroupChatPermission(
                        permissionLabel);
                for (ZenteraUser member : permissionTypeExtension
                        .getMembersList()) {
                    // parseJabberId saves any user not yet stored, so listing a jid in a
                    // permission also creates its user row.
                    permission.addAllowedUser(parseJabberId(member));
                }
                permissionsList.add(permission);
            }
        }
        // The clear must run before the write. Otherwise permissions removed on the server would
        // stay on the local members.
        GroupChatMember.ClearPermissionsForGroup(mContext, groupChat);
        try {
            GroupChatMember.setMembershipWhitPermission(mContext, groupChat,
                    permissionsList.toArray(new GroupChatPermission[permissionsList
                            .size()]), timestamp);
        } catch (Exception ex) {
            Log.e(TAG,
                    "managePermissions " + "Exception "
                            + ex.getLocalizedMessage());
        }
    }


    /**
     * Processes the new, banned and quit children in that order. It saves one signalation per
     * affected member and updates the membership rows for each list. conv ends up as the
     * conversation of the last signalation saved across all three lists, or null when none was
     * saved.
     */
    private Conversation manageMembership(GroupChat groupChat,
                                          WrapperExtension membersExtension, long sortingTs,
                                          WhenWhoExtension whenWhooExtension, boolean isFromRecovery)
            throws Exception {
        MemberContainerExtension newMemberExension = (MemberContainerExtension) membersExtension
                .getPacketExtension("new");
        Conversation conv = null;
        if (newMemberExension != null) {
            List<ZenteraUser> newMembers = new ArrayList<ZenteraUser>();
            for (ZenteraUser member : newMemberExension
                    .getMembersList()) {
                // A new member who is also the whenwho sender is skipped, so the group creator
                // gets no separate joined message and no member row from this list.
                if (whenWhooExtension == null
                        || whenWhooExtension.getWho() == null
                        || !whenWhooExtension.getWho().getJidName()
                        .equals(member.getJidName())) {
                    ZenteraUser parsedUser = parseJabberId(member);
                    newMembers.add(parsedUser);

                    // Own joins are stored with status 0 unless isFromRecovery is set. Joins of
                    // other members, bans and quits use 2.
                    int status = 0;
                    String message;
                    if (parsedUser.isMySelf(BaseApplication.application)) {
                        message = mContext
                                .getString(R.string.you_joined_the_group);
                        if (isFromRecovery)
                            status = 2;
                    } else {
                        // Other members are named by their alias, taken from the user resolved
                        // just above.
                        message = mContext.getString(
                                R.string.joined_the_group,
                                parsedUser.getAlias(mContext));
                        status = 2;
                    }
                    ChatMessageSignalation chatMessageSegnalation = new ChatMessageSignalation(
                            0, null, groupChat, null, message,
                            System.currentTimeMillis(), sortingTs,
                            status, null);
                    chatMessageSegnalation.saveInDatabase(mContext);
                    conv = new Conversation(
                            chatMessageSegnalation,
                            getUnreadedMessagesCount(groupChat
                                    .getJidName()),
                            ChatMessage.getUnreadNotificationsCount(mContext,chatMessageSegnalation.getMainChattable()));

                }
            }

            // Membership rows are written after all signalations are saved. A failure is only
            // logged, so the messages remain even if the rows were not updated.
            try {
                GroupChatMember.SetNewMembers(mContext, groupChat,
                        newMembers.toArray(new ZenteraUser[newMembers
                                .size()]), sortingTs);
            } catch (Exception e) {
                Log.e(TAG,
                        "manageMembership " + "new members exception ");
            }
        }

        // Banned and quit members are removed through the same RemoveMembers call. Only the
        // message text differs, chosen by whether the member is this account.
        MemberContainerExtension bannedMembertension = (MemberContainerExtension) membersExtension
                .getPacketExtension("banned");
        if (bannedMembertension != null) {
            List<ZenteraUser> bannedMembers = new ArrayList<ZenteraUser>();
            for (ZenteraUser member : bannedMembertension
                    .getMembersList()) {
                ZenteraUser parsedUser = parseJabberId(member);
                bannedMembers.add(parsedUser);
                String message;
                if (parsedUser.isMySelf(BaseApplication.application)) {
                    message = mContext
                            .getString(R.string.you_banned_from_gruppo);
                } else {
                    message = mContext
                            .getString(
                                    R.string.banned_from_gruppo,
                                    parsedUser.getAlias(mContext));
                }
                ChatMessageSignalation chatMessageSegnalation = new ChatMessageSignalation(
                        0, null, groupChat, null, message,
                        System.currentTimeMillis(), sortingTs, 2,
                        null);
                chatMessageSegnalation.saveInDatabase(mContext);
                conv = new Conversation(
                        chatMessageSegnalation,
                        getUnreadedMessagesCount(groupChat
                                .getJidName()),
                        ChatMessage.getUnreadNotificationsCount(mContext,chatMessageSegnalation.getMainChattable()));

            }

            try {
                GroupChatMember.RemoveMembers(mContext, groupChat,
                        bannedMembers.toArray(new ZenteraUser[bannedMembers
                                .size()]));
            } catch (Exception e) {
                Log.e(TAG,
                        "manageMembership "
                                + "RemoveMembers exception ");
            }
        }

        // Quit handling mirrors the banned branch. It runs after it, so when both are present the
        // conversation returned comes from the last quit message.
        MemberContainerExtension quitMembertension = (MemberContainerExtension) membersExtension
                .getPacketExtension("quit");
        if (quitMembertension != null) {
            List<ZenteraUser> quittedMembers = new ArrayList<ZenteraUser>();
            for (ZenteraUser member : quitMembertension
                    .getMembersList()) {
                ZenteraUser parsedUser = parseJabberId(member);
                quittedMembers.add(parsedUser);
                String message;
                if (parsedUser.isMySelf(BaseApplication.application)) {
                    message = mContext
                            .getString(R.string.you_exit_the_group);
                } else {
                    message = mContext.getString(
                            R.string.exit_the_group,
                            parsedUser.getAlias(mContext));
                }
                ChatMessageSignalation chatMessageSegnalation = new ChatMessageSignalation(
                        0, null, groupChat, null, message,
                        System.currentTimeMillis(), sortingTs, 2,
                        null);
                chatMessageSegnalation.saveInDatabase(mContext);
                conv = new Conversation(
                        chatMessageSegnalation,
                        getUnreadedMessagesCount(groupChat
                                .getJidName()),
                        ChatMessage.getUnreadNotificationsCount(mContext,chatMessageSegnalation.getMainChattable()));

            }

            try {
                GroupChatMember.RemoveMembers(mContext, groupChat,
                        quittedMembers.toArray(new ZenteraUser[quittedMembers
                                .size()]));
            } catch (Exception e) {
                Log.e(TAG,
                        "manageMembership "
                                + "RemoveMembers banned exception ");
            }

        }
        return conv;

    }

    /**
     * Replaces the group's members with the given list, using ts on every new row. RemoveMembers
     * runs first with an empty array, then each listed user is resolved, and saved if needed,
     * before SetNewMembers. A failure in SetNewMembers is only logged.
     */
    private void manageMembersList(GroupChat groupChat,
                                   MemberContainerExtension membersListExtension, long ts)
            throws IllegalStateException, NullPointerException, Exception {

        GroupChatMember.RemoveMembers(mContext, groupChat, new ZenteraUser[]{});
        List<ZenteraUser> newMembers = new ArrayList<ZenteraUser>();
        for (ZenteraUser member : membersListExtension.getMembersList()) {
            newMembers.add(parseJabberId(member));
        }
        try {
            GroupChatMember.SetNewMembers(mContext, groupChat,
                    newMembers
                            .toArray(new ZenteraUser[newMembers
                                    .size()]), ts);
        } catch (Exception e) {
            Log.e(TAG,
                    "manageMembersList SetNewMembers Exception");
        }
    }


    /**
     * Produces the group-created message naming the creator's alias, sorted at millsec. No message
     * is created when the creator is unknown or is this account, and null is returned.
     */
    private Conversation CreateChatMessageForWhenWho(GroupChat groupChat,
                                                     long millsec) throws IllegalStateException,
            NullPointerException, Exception {
        Conversation conv;
        ZenteraUser userCreator = groupChat.getUserCreator();
        if (userCreator == null || userCreator.isMySelf(BaseApplication.application))
            conv = null;
        else {
            String message = mContext.getString(
                    R.string.groups_created_from,
                    userCreator.getAlias(mContext));
            ChatMessageSignalation mChatMessageSignalation = new ChatMessageSignalation(
                    0,
                    null,
                    groupChat,
                    null,
                    message,
                    System.currentTimeMillis(),
                    millsec,
                    2,
                    null);
            mChatMessageSignalation.saveInDatabase(mContext);
            conv = new Conversation(mChatMessageSignalation,
                    getUnreadedMessagesCount(groupChat.getJidName()),
                    ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageSignalation.getMainChattable()));
        }
        return conv;
    }

    /**
     * Returns the stored version of the user with the same jid, which includes infos and contacts.
     * If none is stored, the given object is saved and returned. Repeated calls for one jid
     * therefore resolve to the same row instead of inserting duplicates.
     */
    private ZenteraUser parseJabberId(ZenteraUser zenteraUser) throws Exception {
        String selection = "zenteraUser_with_info_JID =  ?";
        String[] selectionArgs = new String[]{zenteraUser.getJidName()};
        Cursor c = mContext.getContentResolver().query(
                ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI,
                null, selection, selectionArgs, null);

        ZenteraUser[] users = ZenteraUser
                .createZenteraUserWithAssociatedInfosAndContacts(c);
        if (users.length > 0) {
            zenteraUser = users[0];
        } else {
            zenteraUser.saveInDatabase(mContext);
        }
        return zenteraUser;
    }

    /**
     * Copies creator and creation time onto the group without saving it. The creator is set only
     * when the extension names one, and the time only when it is positive, so a partial extension
     * leaves the other field as it was.
     */
    private void manageWhenWho(GroupChat groupChat,
                               WhenWhoExtension whenWhoExtension) throws IllegalStateException,
            NullPointerException, Exception {
        ZenteraUser who = whenWhoExtension.getWho();
        if (who != null) {
            ZenteraUser jabberIdAdmin = parseJabberId(who);
            groupChat.setUserCreator(jabberIdAdmin);
        }
        if (whenWhoExtension.getWhen() > 0)
            groupChat.setCreationTimestamp(whenWhoExtension.getWhen());

    }

    /**
     * Resolves the full admin jid to a stored user and marks that user's membership row for this
     * group as admin. The row gets the group jid, the given timestamp and permission value 7, and
     * is saved. A jid such as name@domain/res gives local part "name" and domain "domain".
     */
    private void manageAdmin(GroupChat chatGroup, String fullAdminJid, long timestamp)
            throws Exception {
        if (!StringUtils.isNullOrEmpty(fullAdminJid)) {
            String adminName = XmppStringUtils.parseLocalpart(fullAdminJid);
            String domainAdmin = XmppStringUtils.parseDomain(fullAdminJid);
            ZenteraUser userAdmin = new ZenteraUser(adminName, domainAdmin);

            userAdmin = parseJabberId(userAdmin);
            // The existing membership row is reused when there is one. Otherwise a new row is
            // filled in here, and setGroupJid supplies the group it was created without.
            GroupChatMember adminMember = getGroupChatMember(userAdmin,
                    chatGroup);
            adminMember.setAdminRole();
            adminMember.setGroupJid(chatGroup.getJidName());
            adminMember.setTimestamp(timestamp);
            adminMember.setPermission((short) 7);

            adminMember.saveInDatabase(mContext);

        }
    }

    /**
     * Returns the membership row for this user and group, or a new unsaved one with no group, zero
     * permission and zero timestamp. The caller has to set the group jid before saving.
     */
    private GroupChatMember getGroupChatMember(ZenteraUser user,
                                               GroupChat groupChat) {
        String selection = "Membership_USER_JID = ? AND Membership_GROUP_JID = ?";
        String[] selectionArgs = new String[]{user.getJidName(),
                groupChat.getJidName()};
        Cursor c = mContext.getContentResolver().query(
                MembersWithUsersContract.CONTENT_URI, null, selection,
                selectionArgs, null, null);
        GroupChatMember[] members = GroupChatMember
                .createGroupChatMemberWithUserCursor(c);
        return members.length > 0 ? members[0] : new GroupChatMember(null, user,
                (short) 0, 0L, (short) 0);
    }

    /**
     * Entry point for one-to-one stanzas. It works out the interlocutor and direction, dispatches
     * to the matching parser and returns its Conversation. A null result means nothing was
     * created: a message from self to self, a delivery-failed report, or a notification that
     * produced nothing. Being synchronized keeps one packet's duplicate check and insert together.
     */
    protected synchronized Conversation processPacketWithSingleUser(Stanza packet, GenericExtensionsWithAttributes uidInfoExt,
                                                                    GenericExtensionsWithAttributes restoreExtension) throws Exception {
        Conversation conv;
        Message message = (Message) packet;
        String fromJid = XmppStringUtils.parseLocalpart(packet.getFrom());
        String fromDomain = XmppStringUtils.parseDomain(packet.getFrom());
        String toJid = XmppStringUtils.parseLocalpart(packet.getTo());
        String toDomain = XmppStringUtils.parseDomain(packet.getTo());

        // When this account sent the stanza, the interlocutor is the recipient. Otherwise it is
        // the sender, and the domain is chosen the same way.
        String interlocutorJid = Utils.isMySelf(fromJid) ?
                toJid : fromJid;
        String interlocutorDomai = Utils.isMySelf(fromJid) ?
                toDomain : fromDomain;

        boolean outbound = Utils.isMySelf(fromJid);
        // A stanza addressed from this account to itself is logged and ignored.
        if (Utils.isMySelf(fromJid) && Utils.isMySelf(toJid)) {
            Log.w(TAG,"Received message from myself " + packet.toXML());
            conv = null;

        } else if (packet.getExtension(
                "notification",
                "http://toctocapp.com/notifications") != null) {
            // Notification stanzas bypass user preparation and content parsing entirely.
            conv = processNotificationMessage((Message) packet,uidInfoExt);

        } else {
            conv = null;
            // The subject carries the sender's username. prepareUserForMessage needs it only when
            // the interlocutor is not yet stored.
            String username = parseSubjectForUsername(message.getSubject());
            ZenteraUser zenteraUser = prepareUserForMessage(interlocutorJid, interlocutorDomai, username);
            boolean readed;
            // A restored message counts as read when its restore extension holds a displayed
            // child. Live messages are always unread at this point.
            if (restoreExtension != null) {
                readed = (restoreExtension.getPacketExtension("displayed") != null);
            } else
                readed = false;
            // The ttl passed to the parsers comes from here. setupTimer reads the same extension
            // again after the save.
            GenericExtensionsWithAttributes selfDestExt = (GenericExtensionsWithAttributes) message
                    .getExtension("self-des", "http://toctocapp.com/uid");
            long ttl = 0;
            if (selfDestExt != null) {
                ttl = selfDestExt.getNumericAttribute("ttl");
            }
            // A delivery-failed report updates the stored message and sends an acknowledgement,
            // but creates no message, so conv stays null.
            if (packet.getExtension("delivery-failed", "http://toctocapp.com/uid") != null) {
                processDeliveryFailedExtension(message, (GenericExtensionsWithAttributes) packet
                        .getExtension("delivery-failed", "http://toctocapp.com/uid"));

            } else if (packet.getExtension("transferInfo",
                    "http://jabber.org/protocol/transferinfo") != null) {
                conv = parseForImageMessage(null, zenteraUser, message,
                        interlocutorDomai, (DefaultExtensionElement) packet
                                .getExtension("transferInfo",
                                        "http://jabber.org/protocol/transferinfo"),
                        outbound, uidInfoExt, readed, ttl);

            } else if (packet.getExtension("transferAudio",
                    "http://jabber.org/protocol/transferMedia") != null) {
                conv = parseForAudioMessage(null, zenteraUser, message,
                        interlocutorDomai, (DefaultExtensionElement) packet
                                .getExtension("transferAudio",
                                        "http://jabber.org/protocol/transferMedia"),
                        outbound, uidInfoExt, readed, ttl);

            } else if (packet.getExtension("transferVideo",
                    "http://jabber.org/protocol/transferMedia") != null) {
                conv = parseForVideoMessage(null, zenteraUser, message,
                        interlocutorDomai, (DefaultExtensionElement) packet
                                .getExtension("transferVideo",
                                        "http://jabber.org/protocol/transferMedia"),
                        outbound, uidInfoExt, readed, ttl);
            } else if (packet.getExtension("mood", "") != null ||
                    packet.getExtension("mood", "jabber:client") != null ||
                    packet.getExtension("mood", "http://toctocapp.com/mood") != null) {
                // The mood may arrive in any of three namespaces. The empty-namespace element is
                // used only if it has the expected type, and otherwise the other two are tried in
                // order. If none is a SimpleGenericExentsion, no mood is parsed and conv stays
                // null.
                SimpleGenericExentsion moodExt = null;
                ExtensionElement mExt = packet.getExtension("mood", "");
                if (mExt != null &&
                        mExt instanceof SimpleGenericExentsion) {
                    moodExt = (SimpleGenericExentsion)mExt;
                }
                if (moodExt == null) {
                    moodExt = (SimpleGenericExentsion) packet
                            .getExtension("mood", "jabber:client");
                }
                if (moodExt == null) {
                    moodExt = (SimpleGenericExentsion) packet
                            .getExtension("mood",
                                    "http://toctocapp.com/mood");
                }
                if (moodExt != null) {
                    conv = parseForMoodMessage(null, zenteraUser, message,
                            interlocutorDomai, outbound, uidInfoExt, readed,
                            moodExt, ttl);
                }

            } else if (packet.getExtension("m2","http://toctocapp.com/m2") != null) {
                conv = processM2Message(null,
                        zenteraUser,
                        message,
                        interlocutorDomai,
                        outbound,
                        uidInfoExt,
                        readed,
                        ttl);
            } else {
                // Any stanza without a recognised extension is stored as text, including one that
                // has only a body.
                conv = parseForTextMessage(null, zenteraUser, message,
                        interlocutorDomai, outbound, uidInfoExt, readed, ttl);
            }
            // The delivery-failed mark of the restore extension is applied to the message just
            // parsed or found. Exceptions from it are ignored so the conversation is still
            // returned.
            if (conv != null) {
                try {
                    checkForDeliveryFailed(conv.getChatMessage(),restoreExtension);
                } catch (Exception e) {
                }
            }
        }
        return conv;
    }

    /**
     * Dispatches an m2 extension on its type attribute: vcard, url or pdf, each with its own
     * payload attributes. A missing extension or empty type gives a NullPointerException, and an
     * unknown type an IllegalStateException.
     */
    private Conversation processM2Message(ContextualizableJid contextJid, ZenteraUser zenteraUser,
                                          Message message, String fromDomain, boolean outbound,
                                          GenericExtensionsWithAttributes uidInfoContainer,
                                          boolean readed, long ttl)
            throws IllegalStateException, NullPointerException, Exception {
        Conversation conversation;
        GenericExtensionsWithAttributes m2Extension = (GenericExtensionsWithAttributes) message
                .getExtension("m2", "http://toctocapp.com/m2");
        if (m2Extension == null)
            throw new NullPointerException("m2Extension not found");
        String type = m2Extension.getAttribute("type");
        if (StringUtils.isNullOrEmpty(type))
            throw new NullPointerException("m2 type null or empty");
        switch (type) {
            case "vcard":
                // The contact payload is the base64 attribute, stored as the message content.
                conversation = processContactMessage(contextJid, zenteraUser, message, fromDomain, outbound,
                        uidInfoContainer, readed, ttl, m2Extension.getValue("base64"));
                break;
            case "url":
                // For url the link is the message body, while title, description and a base64
                // thumbnail come from the extension.
                conversation = processUrlMessage(contextJid,
                        zenteraUser,
                        message,
                        fromDomain,
                        outbound,
                        uidInfoContainer,
                        readed,
                        ttl,
                        message.getBody(),
                        m2Extension.getValue("title"),
                        m2Extension.getValue("description"),
                        m2Extension.getValue("base64"));
                break;
            case "pdf":
                // Unlike the media parsers, the PDF size is parsed as a long integer, so "1.5" or
                // a missing size fails and leaves 0. The message is still created with size 0.
                long size = 0;
                try {
                    size = Long.valueOf(m2Extension.getValue("size"));
                }  catch (Exception e) {

                }
                // The message body is the PDF's file name. processPDFMessage keeps only its last
                // path segment for the local file.
                conversation = processPDFMessage(contextJid,
                        zenteraUser,
                        message,
                        fromDomain,
                        outbound,
                        uidInfoContainer,
                        readed,
                        ttl,
                        message.getBody(),
                        size,
                        m2Extension.getValue("md5"),
                        m2Extension.getValue("base64"));
                break;
            default:
                throw new IllegalStateException("m2 type (" + type
                        + ")not supported ");
        }
        return conversation;
    }

    /**
     * Stores a contact card message whose content is the base64 payload. The payload must be
     * non-empty before anything else is read. Otherwise the flow matches the other parsers: uid,
     * timestamps, duplicate check, status bits, save, timer.
     */
    private Conversation processContactMessage(ContextualizableJid contextJid, ZenteraUser zenteraUser,
                                               Message message, String fromDomain, boolean outbound,
                                               GenericExtensionsWithAttributes uidInfoContainer,
                                               boolean readed, long ttl, String base64) throws IllegalStateException,
            NullPointerException, Exception {
        if (StringUtils.isNullOrEmpty(base64))
            throw new NullPointerException("base64 is null or empty");

        Conversation conv;
        String searchJid = contextJid != null ? contextJid.getJidName() : zenteraUser.getJidName();

        long creationTimestamp = System.currentTimeMillis();
        if (uidInfoContainer == null)
            throw new IllegalStateException("mUidExension is null");
        long uid = uidInfoContainer.getNumericAttribute("uid-id");
        String uidDomain = uidInfoContainer.getAttribute("uid-dom");
        long sortingTimestamp = uidInfoContainer.getNumericAttribute("sts");
        if (outbound) {
            try {
                creationTimestamp = Double.valueOf(message
                        .getStanzaId()).longValue();
            } catch (Exception e) {
                creationTimestamp = sortingTimestamp;
            }

        }
        boolean allowdDisp = areDisplayedAllowed(message, outbound);
        conv = checkIfMessageExistes(uid,
                uidDomain, creationTimestamp, searchJid, readed, allowdDisp);
        if (conv == null) {
            int status = readed ? ChatMessageContract.STATUS_READED : 0;
            status = outbound ? 11 : status;
            if (!allowdDisp) {
                status |= ChatMessageContract.STATUS_NO_DISPLAYED;
                if (!outbound) {
                    status |= ChatMessageContract.STATUS_DISPLAYED_ACK;
                }
            }
            // The base64 text is passed as the message content without decoding.
            ChatMessageContact mChatMessageContact = new ChatMessageContact(uid,
                    uidDomain,
                    contextJid,
                    zenteraUser,
                    base64,
                    creationTimestamp,
                    sortingTimestamp,
                    status,
                    fromDomain, ttl,ttl > 0 ? creationTimestamp : null);
            mChatMessageContact.saveInDatabase(mContext);
            setupTimer(message, mChatMessageContact);
            conv = new Conversation(mChatMessageContact, getUnreadedMessagesCount(searchJid),
                    ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageContact.getMainChattable()));
        }
        return conv;
    }

    /**
     * Stores a link message. url is required, while title, description and thumbnail are optional.
     * A thumbnail that fails to decode is dropped quietly and the message is stored without one.
     */
    private Conversation processUrlMessage(ContextualizableJid contextJid, ZenteraUser zenteraUser,
                                           Message message, String fromDomain, boolean outbound,
                                           GenericExtensionsWithAttributes uidInfoContainer,
                                           boolean readed, long ttl, String url, String title,
                                           String description, String base64) throws IllegalStateException,
            NullPointerException, Exception {
        if (StringUtils.isNullOrEmpty(url))
            throw new NullPointerException("url is null or empty");

        Conversation conv;
        String searchJid = contextJid != null ? contextJid.getJidName() : zenteraUser.getJidName();

        long creationTimestamp = System.currentTimeMillis();
        if (uidInfoContainer == null)
            throw new IllegalStateException("mUidExension is null");
        long uid = uidInfoContainer.getNumericAttribute("uid-id");
        String uidDomain = uidInfoContainer.getAttribute("uid-dom");
        long sortingTimestamp = uidInfoContainer.getNumericAttribute("sts");
        if (outbound) {
            try {
                creationTimestamp = Double.valueOf(message
                        .getStanzaId()).longValue();
            } catch (Exception e) {
                creationTimestamp = sortingTimestamp;
            }

        }
        boolean allowdDisp = areDisplayedAllowed(message, outbound);
        conv = checkIfMessageExistes(uid,
                uidDomain, creationTimestamp, searchJid, readed, allowdDisp);
        if (conv == null) {
            int status = readed ? ChatMessageContract.STATUS_READED : 0;
            status = outbound ? 11 : status;
            if (!allowdDisp) {
                status |= ChatMessageContract.STATUS_NO_DISPLAYED;
                if (!outbound) {
                    status |= ChatMessageContract.STATUS_DISPLAYED_ACK;
                }
            }
            // A null or undecodable base64 leaves thumb null, which the constructor receives as it
            // is.
            byte[] thumb = null;
            if (base64 != null) {
                try {
                    thumb = Utils.string642byte(base64);
                } catch (Exception ex) {

                }
            }
            ChatMessageURL mChatMessageUrl = new ChatMessageURL(uid,
                    uidDomain,
                    contextJid,
                    zenteraUser,
                    url,
                    creationTimestamp,
                    sortingTimestamp,
                    status,
                    fromDomain,
                    ttl,ttl > 0 ? creationTimestamp : null,
                    thumb, title, description);
            mChatMessageUrl.saveInDatabase(mContext);
            setupTimer(message, mChatMessageUrl);
            conv = new Conversation(mChatMessageUrl, getUnreadedMessagesCount(searchJid),
                    ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageUrl.getMainChattable()));
        }
        return conv;
    }

    /**
     * Stores a PDF message. File name and md5 are required. The local uri is built in the Document
     * folder from the last segment of the file name, and mediaServer records whether that file
     * already exists.
     */
    private Conversation processPDFMessage(ContextualizableJid contextJid, ZenteraUser zenteraUser,
                                           Message message, String fromDomain, boolean outbound,
                                           GenericExtensionsWithAttributes uidInfoContainer,
                                           boolean readed, long ttl, String fileName, long fileSize,
                                           String md5, String base64)
            throws IllegalStateException, NullPointerException, Exception {
        if (StringUtils.isNullOrEmpty(fileName) || StringUtils.isNullOrEmpty(md5))
            throw new NullPointerException("filename or md5 is null or empty");

        Conversation conv;
        String searchJid = contextJid != null ? contextJid.getJidName() : zenteraUser.getJidName();

        long creationTimestamp = System.currentTimeMillis();
        if (uidInfoContainer == null)
            throw new IllegalStateException("mUidExension is null");
        long uid = uidInfoContainer.getNumericAttribute("uid-id");
        String uidDomain = uidInfoContainer.getAttribute("uid-dom");
        long sortingTimestamp = uidInfoContainer.getNumericAttribute("sts");
        if (outbound) {
            try {
                creationTimestamp = Double.valueOf(message
                        .getStanzaId()).longValue();
            } catch (Exception e) {
                creationTimestamp = sortingTimestamp;
            }

        }
        boolean allowdDisp = areDisplayedAllowed(message, outbound);
        conv = checkIfMessageExistes(uid,
                uidDomain, creationTimestamp, searchJid, readed, allowdDisp);
        if (conv == null) {
            int status = readed ? ChatMessageContract.STATUS_READED : 0;
            status = outbound ? 11 : status;
            if (!allowdDisp) {
                status |= ChatMessageContract.STATUS_NO_DISPLAYED;
                if (!outbound) {
                    status |= ChatMessageContract.STATUS_DISPLAYED_ACK;
                }
            }
            // documentFileName throws for a name that reduces to empty, "." or "..". Such a
            // message fails here, after the duplicate check but before anything is saved.
            Uri documentUri = FileSystemUtils
                    .getMediaFileUri(mContext, "Document", documentFileName(fileName));
            short mediaServer = (short) (FileSystemUtils.fileExtistes(mContext, documentUri) ?
                    1 : 0);
            // A thumbnail decode failure is logged and the PDF is stored without one.
            byte[] thumb = null;
            if (base64 != null) {
                try {
                    thumb = Utils.string642byte(base64);
                } catch (Exception ex) {
                    Log.e(TAG,"processPDFMessage base64 Exception " + ex.getLocalizedMessage());
                }
            }
            ChatMessagePDF mChatMessagePDF = new ChatMessagePDF(uid,
                    uidDomain,
                    contextJid,
                    zenteraUser,
                    fileName,
                    creationTimestamp,
                    sortingTimestamp,
                    status,
                    fromDomain,
                    md5,
                    documentUri,
                    fileSize,
                    thumb,
                    mediaServer, ttl,ttl > 0 ? creationTimestamp : null);
            mChatMessagePDF.saveInDatabase(mContext);
            setupTimer(message, mChatMessagePDF);
            conv = new Conversation(mChatMessagePDF, getUnreadedMessagesCount(searchJid),
                    ChatMessage.getUnreadNotificationsCount(mContext,mChatMessagePDF.getMainChattable()));
        }
        return conv;
    }

    /**
     * Reduces a sender-supplied name to its last path segment, for example "docs/report.pdf" gives
     * "report.pdf". A result that is empty, "." or ".." raises an IllegalArgumentException.
     */
    private static String documentFileName(String fileName) {
        String name = new File(fileName).getName();
        if (StringUtils.isNullOrEmpty(name) || name.equals(".") || name.equals(".."))
            throw new IllegalArgumentException("invalid document file name " + fileName);
        return name;
    }

    /**
     * Handles one-to-one notification stanzas. A pending child leads to a domain-transfer message
     * and the join child to a network-join message. Any other notification returns null and stores
     * nothing.
     */
    private Conversation processNotificationMessage(Message message, GenericExtensionsWithAttributes uidInfoExt) throws Exception {
        Conversation conversation = null;
        NotificationExtension mNotificationExtension = (NotificationExtension) message.getExtension("notification", "http://toctocapp.com/notifications");
        if (mNotificationExtension == null) {
            throw new NullPointerException("NotificationExtension is null");
        }
        if (mNotificationExtension.getPacketExtension("pending") != null) {
            conversation = processDomainTransfer(message,
                    (PendingExtension) mNotificationExtension
                            .getPacketExtension("pending"), uidInfoExt);
        } else if (mNotificationExtension.getPacketExtension("toctocnetjoined") != null) {
            conversation = processZenteraJoin(message,
                    (GenericExtensionsWithAttributes) mNotificationExtension.getPacketExtension("toctocnetjoined"), uidInfoExt);
        }
        return conversation;
    }

    /**
     * Stores a domain-transfer message from the sender, named by the pending extension's alias,
     * and keeps one such row per sender on this path. Its creation time is the id attribute of the
     * uid container, or the sorting timestamp when that is not positive. The status is always 0.
     */
    private Conversation processDomainTransfer(Message message, PendingExtension mPendingExtension, GenericExtensionsWithAttributes uidInfoContainer) throws Exception {
        Conversation conversation;
        String jidName = XmppStringUtils.parseLocalpart(message.getFrom());
        String username = mPendingExtension.getAlias();
        // The user is prepared with a fixed domain rather than the stanza's, while the message
        // itself records the sender's real domain below.
        ZenteraUser user = prepareUserForMessage(jidName, "messenger.example", username);
        if (user == null) {
            conversation = null;
        } else {
            if (uidInfoContainer == null)
                throw new IllegalStateException("mUidExension is null");
            long uid = uidInfoContainer.getNumericAttribute("uid-id");
            String uidDomain = uidInfoContainer.getAttribute("uid-dom");
            long sortingTimestamp = uidInfoContainer.getNumericAttribute("sts");
            long creationTimestamp = uidInfoContainer.getNumericAttribute("id");
            if (creationTimestamp <= 0) {
                creationTimestamp = sortingTimestamp;
            }
            // drop any previous domain transfer message from this sender
            String where = "type = ? AND interlocutor_jid = ?";
            String[] selectionArgs = new String[]{
                    String.valueOf(ChatMessageContract.TYPE_DOMAIN_TRANSFER),
                    jidName
            };
            // Rows are matched only by type and interlocutor jid, so older transfer messages from
            // this sender are removed whatever their uid. The new row is inserted afterwards.
            mContext.getContentResolver().delete(ChatMessageContract.CONTENT_URI, where, selectionArgs);

            ChatMessageDomainTransfer mChatMessageDomainTransfer = new ChatMessageDomainTransfer(
                    uid,
                    uidDomain,
                    null,
                    user,
                    message.getBody(),
                    creationTimestamp,
                    sortingTimestamp,
                    0,
                    XmppStringUtils.parseDomain(message.getFrom()));
            mChatMessageDomainTransfer.saveInDatabase(mContext);
            conversation = new Conversation(mChatMessageDomainTransfer,
                    getUnreadedMessagesCount(jidName),
                    ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageDomainTransfer.getMainChattable()));
        }
        return conversation;

    }

    /**
     * Handles a notice that a contact joined the network. It deduplicates by uid, creates or
     * resolves the user from the phone attribute, and links Info rows for that phone to the jid.
     * XMPPManager's contacts and users are refreshed. A joined message is created only when
     * newuser is true; otherwise a receipt goes back and null is returned.
     */
    private Conversation processZenteraJoin(Message message, GenericExtensionsWithAttributes zenteraJoinExtension, GenericExtensionsWithAttributes uidInfoContainer) throws Exception {
        Conversation conversation;
        String nameJid = XmppStringUtils.parseLocalpart(XmppStringUtils.parseBareJid(message.getFrom()));
        String domain = zenteraJoinExtension.getAttribute("domain");
        // An empty domain, or the chat subdomain, is replaced by the base domain so the user is
        // stored under the one-to-one domain.
        if (StringUtils.isNullOrEmpty(domain) ||
                domain.equalsIgnoreCase("chat.messenger.example"))
            domain = "messenger.example";
        String phone = zenteraJoinExtension.getAttribute("phone");
        if (uidInfoContainer == null)
            throw new IllegalStateException("mUidExension is null");
        long uid = uidInfoContainer.getNumericAttribute("uid-id");
        String uidDomain = uidInfoContainer.getAttribute("uid-dom");
        long sortingTimestamp = uidInfoContainer.getNumericAttribute("sts");
        // The creation time comes from the id attribute, falling back to the sorting timestamp
        // when it is 0 or negative.
        long creationTimestamp = uidInfoContainer.getNumericAttribute("id");
        if (creationTimestamp <= 0) {
            creationTimestamp = sortingTimestamp;
        }
        String selection = "uid = ? AND uid_domain = ? ";
        String[] selectionArgs = new String[]{String.valueOf(uid), uidDomain};
        Cursor c = mContext.getContentResolver().query(
                MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null,
                selection, selectionArgs, null);
        ConversationsSet conversationSet = ChatMessage
                .createChatMessagesWithUsersAndUnreadedMessages(c);
        // A join already stored under this uid returns that conversation without any user, contact
        // or receipt work.
        if (conversationSet.size() > 0) {
            Log.i(TAG,
                    "Message with id " + message.getStanzaId()
                            + " already in database");
            conversation = conversationSet.get(nameJid);
        } else {
            // The phone acts as the username, so an unknown jid with a missing phone gives a
            // NullPointerException before any Info row is changed.
            ZenteraUser user = prepareUserForMessage(nameJid, domain, phone);
            Log.d(TAG,"processZenteraJoin trovato utente con jid " + nameJid + "@" + domain);
            ContentValues cv = new ContentValues();
            cv.put("jabberid", nameJid);
            String where = "value = ? ";
            String[] selectionArgs1 = new String[]{phone};
            // Every Info row whose value is this phone is pointed at the new jid, so address-book
            // entries for the number resolve to the user.
            mContext.getContentResolver().update(InfoContract.CONTENT_URI, cv, where, selectionArgs1);

            ChatMessageSignalation mChatMessageSignalation = null;
            // Boolean.valueOf is true only for "true" in any letter case. A missing or other value
            // gives false, and no message is created.
            boolean newUser = Boolean.valueOf(zenteraJoinExtension.getAttribute("newuser"));
            if (newUser) {
                mChatMessageSignalation = new ChatMessageSignalation(
                        uid,
                        uidDomain,
                        null,
                        user,
                        mContext.getString(R.string.user_joined_the_network,
                                user.getAlias(mContext)),
                        creationTimestamp,
                        sortingTimestamp,
                        0,
                        domain);
                mChatMessageSignalation.saveInDatabase(mContext);
            }
            where = "Info_JABBERID = ?";
            selectionArgs1 = new String[]{nameJid};

            // Active contacts now linked to the jid are re-read and passed to XMPPManager, so its
            // contact state reflects the Info update above.
            Cursor cursor = mContext.getContentResolver().query(ContactWithInfosActiveContract.CONTENT_URI,
                    null, where, selectionArgs1, null);

            Contact[] contacts = Contact.createContactsWithInfosArray(cursor);
            mXMPPManager.updateContacts(contacts);


            selection = "zenteraUser_with_info_JID = ? ";
            selectionArgs = new String[]{nameJid};
            c = mContext.getContentResolver().query(
                    ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI,
                    null, selection, selectionArgs, null);
            ZenteraUser[] users = ZenteraUser
                    .createZenteraUserWithAssociatedInfosAndContacts(c);
            // The refreshed users are passed with false as the second argument.
            mXMPPManager.updateZenteraUsers(users, false);


            if (mChatMessageSignalation != null)
                conversation = new Conversation(mChatMessageSignalation,
                        getUnreadedMessagesCount(nameJid),
                        ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageSignalation.getMainChattable()));
            else {
                // When no message was stored, the only reply to the sender is an n-received
                // receipt built from the uid extension.
                sendReceipt(message);
                conversation = null;
            }
        }
        return conversation;
    }

    /**
     * Entry point for group stanzas. Group notifications update the group and raise a
     * group-notification event. Other stanzas need the group to be known or recoverable, otherwise
     * an IllegalStateException is thrown. Content parsing errors are logged and give null instead
     * of propagating. It is synchronized like the one-to-one entry point.
     */
    protected synchronized Conversation processPacketWithGroup(Stanza packet) throws Exception {
        Log.d(TAG,"processPacketWithGroup start " + packet.toXML());
        Conversation conversation;
        GroupChat groupChat = discoveryGroupChat(packet);
        NotificationExtension notificationExtension = (NotificationExtension) packet
                .getExtension("notification",
                        "http://toctocapp.com/group");
        if (notificationExtension != null) {
            conversation = manageNotification(packet, groupChat,
                    notificationExtension);
            // The event is raised for the group jid after manageNotification returns, whether or
            // not a conversation was produced.
            mLocalNotificator
                    .sendNotificationForGroupNotification(groupChat
                            .getJidName());
        } else {
            // An unknown group is rebuilt from the server first. If recovery fails after the group
            // was already saved, that partial row is deleted so the group still counts as unknown.
            if (!groupChat.extists()) {
                try {
                    recoveryGroup(groupChat);
                } catch (Exception e) {
                    if (groupChat.extists())
                        groupChat.DeleteFromDatabase(mContext);
                }
            }
            if (!groupChat.extists()) {
                Log.w(TAG,"processPacket received message a group that not existes");
                throw new IllegalStateException(
                        "received message a group that not existes");
            }

            try {
                // The uid extension is preferred. A restored message may carry its uid data only
                // in the restore extension, which then serves both roles.
                GenericExtensionsWithAttributes uidInfoExt = (GenericExtensionsWithAttributes) packet.getExtension("uid", "http://toctocapp.com/uid");
                if (uidInfoExt == null)
                    uidInfoExt = (GenericExtensionsWithAttributes) packet.getExtension("restore", "http://toctocapp.com/uid");
                conversation = processReceivedGroupMessage(groupChat, (Message) packet,
                        uidInfoExt, (GenericExtensionsWithAttributes) packet.getExtension("restore", "http://toctocapp.com/uid"));
            } catch (Exception e) {
                Log.e(TAG,"processMessage Exception " + e.getLocalizedMessage());
                e.printStackTrace();
                conversation = null;
            }

        }
        return conversation;
    }


    /**
     * Parses one group content message. The sender comes from the who attribute of the uid
     * container, while the chattable is the group, so lookups and unread counts are keyed by the
     * group jid. Dispatch order and fallbacks match the one-to-one path, except that
     * delivery-failed reports are not handled here.
     */
    private Conversation processReceivedGroupMessage(GroupChat groupChat, Message message,
                                                     GenericExtensionsWithAttributes uidInfoExt,
                                                     GenericExtensionsWithAttributes restoreExtension)
            throws Exception {
        Conversation conv;

        // A non-empty who must be a valid jabber id, otherwise the message is rejected. A null or
        // empty who is accepted and only logged when null.
        String who = uidInfoExt.getAttribute("who");
        if (!StringUtils.isNullOrEmpty(who)) {
            if (!Utils.isJabberId(who))
                throw new IllegalStateException("Message sender illegal ("
                        + who + ")!");
        }
        if (who == null)
            Log.d(TAG,"processReceivedGroupMessage who null " + uidInfoExt.toXML());
        String fromJid = XmppStringUtils.parseLocalpart(message.getFrom());
        boolean isOutbound = Utils.isMySelf(fromJid);
        ZenteraUser zenteraUser = null;
        // Own messages get no user: zenteraUser stays null and the group jid supplied as
        // contextJid identifies the conversation.
        if (!isOutbound) {
            String username = parseSubjectForUsername(message.getSubject());
            Log.d(TAG,"processReceivedGroupMessage who " + who);
            zenteraUser = prepareUserForMessage(who, "chat.messenger.example", username);
        }
        // Group messages always record the chat subdomain as their domain, whatever the stanza's
        // from domain is.
        String fromDomain = "chat.messenger.example";

        boolean readed;
        if (restoreExtension != null) {
            readed = (restoreExtension.getPacketExtension("displayed") != null);
        } else
            readed = false;

        long ttl = 0;
        GenericExtensionsWithAttributes selfDestExt = (GenericExtensionsWithAttributes) message
                .getExtension("self-des", "http://toctocapp.com/uid");
        if (selfDestExt != null) {
            ttl = selfDestExt.getNumericAttribute("ttl");
        }
        if (message.getExtension("transferInfo",
                "http://jabber.org/protocol/transferinfo") != null) {

            conv = parseForImageMessage(groupChat, zenteraUser, message,
                    fromDomain, (DefaultExtensionElement) message
                            .getExtension("transferInfo",
                                    "http://jabber.org/protocol/transferinfo"),
                    isOutbound, uidInfoExt, readed, ttl);

        } else if (message.getExtension("transferAudio",
                "http://jabber.org/protocol/transferMedia") != null) {
            conv = parseForAudioMessage(groupChat, zenteraUser, message,
                    fromDomain, (DefaultExtensionElement) message
                            .getExtension("transferAudio",
                                    "http://jabber.org/protocol/transferMedia"),
                    isOutbound, uidInfoExt, readed, ttl);

        } else if (message.getExtension("transferVideo",
                "http://jabber.org/protocol/transferMedia") != null) {

            conv = parseForVideoMessage(groupChat, zenteraUser, message,
                    fromDomain, (DefaultExtensionElement) message
                            .getExtension("transferVideo",
                                    "http://jabber.org/protocol/transferMedia"),
                    isOutbound, uidInfoExt, readed, ttl);

        } else if (message.getExtension("mood", "") != null ||
                message.getExtension("mood", "jabber:client") != null ||
                message.getExtension("mood", "http://toctocapp.com/mood") != null) {
            SimpleGenericExentsion moodExt = null;
            ExtensionElement mExt = message.getExtension("mood", "");
            if (mExt != null &&
                    mExt instanceof SimpleGenericExentsion) {
                moodExt = (SimpleGenericExentsion)mExt;
            }
            if (moodExt == null) {
                moodExt = (SimpleGenericExentsion) message
                        .getExtension("mood", "jabber:client");
            }
            if (moodExt == null) {
                moodExt = (SimpleGenericExentsion) message
                        .getExtension("mood",
                                "http://toctocapp.com/mood");
            }
            // Unlike the one-to-one path, the mood parser is called even when no mood element had
            // the expected type, and moodExt can then be null.
            conv = parseForMoodMessage(groupChat, zenteraUser, message,
                    fromDomain, isOutbound, uidInfoExt, readed,
                    moodExt, ttl);

        } else if (message.getExtension("m2",
                "http://toctocapp.com/m2") != null) {
            conv = processM2Message(groupChat,
                    zenteraUser,
                    message,
                    fromDomain,
                    isOutbound,
                    uidInfoExt,
                    readed,
                    ttl);

        } else {
            conv = parseForTextMessage(groupChat, zenteraUser, message,
                    fromDomain, isOutbound, uidInfoExt, readed, ttl);
        }
        // The restore extension's delivery-failed mark is applied after parsing. Exceptions from
        // it are ignored so the conversation is still returned.
        if (conv != null) {
            try {
                checkForDeliveryFailed(conv.getChatMessage(),restoreExtension);
            } catch (Exception e) {
            }
        }
        return conv;
    }

    /**
     * Sends an n-received receipt back to the stanza's sender, with from and to swapped and
     * carrying the uid and uid domain from the uid extension. A stanza without that extension gets
     * no receipt. Send failures are only printed.
     */
    protected void sendReceipt(Stanza packet) {
        String msgFrom = packet.getFrom();
        String msgTo = packet.getTo();
        Message rcpt = new Message();
        rcpt.setFrom(msgTo);
        rcpt.setTo(msgFrom);
        UidExtension mUidExension;
        ExtensionElement ansExt = null;
        if (packet.getExtension("uid", "http://toctocapp.com/uid") != null) {
            mUidExension = (UidExtension) packet.getExtension("uid", "http://toctocapp.com/uid");
            GenericExtensionsWithAttributes nReceivedExtension = new GenericExtensionsWithAttributes("n-received", "http://toctocapp.com/uid");
            nReceivedExtension.addAttribute("uid-id", String.valueOf(mUidExension.getUid()));
            nReceivedExtension.addAttribute("uid-dom", mUidExension.getUidDomain());
            ansExt = nReceivedExtension;
        }
        if (ansExt != null) {
            rcpt.addExtension(ansExt);
            try {
                mXMPPManager.sendPacket(rcpt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles a report that an earlier message could not be delivered. Every stored message with
     * that uid and domain is marked negatively acknowledged and saved, and XMPPManager receives
     * the updated conversations. An acknowledgement always goes back to the reporter, even when no
     * stored message matched.
     */
    protected void processDeliveryFailedExtension(Message message,
                                                  GenericExtensionsWithAttributes deliveryFailedExtension) throws Exception {
        String nameJid = XmppStringUtils.parseLocalpart(message.getFrom());
        long uid = deliveryFailedExtension.getNumericAttribute("uid-id");
        String uidDomain = deliveryFailedExtension.getAttribute("uid-dom");
        // A uid of 0 or below, or an empty uid domain, cannot identify a message, so the report is
        // rejected before anything is changed or acknowledged.
        if (uid <= 0 || StringUtils.isNullOrEmpty(uidDomain))
            throw new IllegalStateException("processDeliveryFailed with uid " + uid + " and uidDomain " + uidDomain);
        String selection = "uid = ? AND uid_domain = ? ";
        String[] selectionArgs = new String[]{String.valueOf(uid), uidDomain};
        Cursor c = mContext.getContentResolver().query(
                MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null,
                selection, selectionArgs, null);
        ChatMessage[] messages = ChatMessage
                .createChatMessagesArrayWithUsersAndUnreadedMessages(c);
        // Unread counts are taken for the reporter's jid for every match, even if a matching row
        // belongs to another chattable.
        if (messages.length > 0) {
            List<Conversation> convs = new ArrayList<>();
            for (ChatMessage chatMessage : messages) {
                chatMessage.setNegativeAck();
                chatMessage.saveInDatabase(mContext);
                convs.add(new Conversation(chatMessage,
                        getUnreadedMessagesCount(nameJid),
                        ChatMessage.getUnreadNotificationsCount(mContext,chatMessage.getMainChattable())));
            }
            mXMPPManager.updateConversations(convs.toArray(new Conversation[convs.size()]));
        }
        // The acknowledgement is sent last, after all matches are saved. A save error leaves the
        // report unacknowledged, because the exception propagates first.
        sendReceiptForDeliveryFailed(message.getFrom(), uid, uidDomain);
    }

    /**
     * Builds a delivery-failed-ack message from this account's full jid to the reporter, carrying
     * the same uid and uid domain. Send failures propagate to processDeliveryFailedExtension's
     * caller.
     */
    private void sendReceiptForDeliveryFailed(String to, long uid, String uidDomain) throws Exception {
        Message message = new Message();
        message.setFrom(ZenteraConfigurationManager.getJabberId(mContext) + "@" +
                ZenteraConfigurationManager.getOpenfireDomain(mContext));
        message.setTo(to);
        GenericExtensionsWithAttributes mExtension =
                new GenericExtensionsWithAttributes("delivery-failed-ack",
                "http://toctocapp.com/uid");
        mExtension.addAttribute("uid-id", String.valueOf(uid));
        mExtension.addAttribute("uid-dom", uidDomain);
        message.addExtension(mExtension);
        mXMPPManager.sendPacket(message);

    }


}
