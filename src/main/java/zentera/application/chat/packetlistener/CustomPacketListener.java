/*
 * Base class for the XMPP stanza listeners. It holds the Android Context, the stanza filter and
 * the XMPPManager, and it supplies helpers that turn delivery receipts and displayed markers into
 * database changes. The single-message handlers look up messages by uid and uid_domain through a
 * content provider. They update each outbound ChatMessage, store a ReceiptProperty or
 * DisplayedProperty, and pass the resulting Conversation objects to
 * XMPPManager.updateConversations. The batch handlers instead build INSERT OR IGNORE ... UNION ALL
 * statements, run them on the DatabaseHelper database directly, and then call notifyChange on the
 * ChatMessage URI. The processing methods are synchronized on the listener, so on one instance
 * they run one at a time, and processDisplayedForGroup re-enters processDisplayedForSingle under
 * the same lock.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.DeletedMessageContract;
import zentera.application.chat.messages.contract.MessageUnreadedContract;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.messages.properties.DisplayedProperty;
import zentera.application.chat.messages.properties.Property;
import zentera.application.chat.messages.properties.ReceiptProperty;
import zentera.application.chat.service.XMPPManager;
import zentera.application.database.DatabaseHelper;
import zentera.application.utilis.Log;

/**
 * Abstract because StanzaListener.processPacket is left to subclasses;
 * DeliveryFailedPacketListener, for one, calls PacketReceived before its own handling.
 */
public abstract class CustomPacketListener implements StanzaListener {

    private static final String TAG = "CustomPacketListener";
    protected Context mContext;
    protected StanzaFilter mPacketFilter;
    protected XMPPManager mXMPPManager;

    protected CustomPacketListener(Context context, StanzaFilter packetFilter, XMPPManager mXMPPManager) {
        mContext = context;
        mPacketFilter = packetFilter;
        this.mXMPPManager = mXMPPManager;
    }

    public StanzaFilter getPacketFilter() {
        return mPacketFilter;
    }


    /**
     * Any stanza that arrives counts as connection activity, so the reconnection timer is reset. A
     * failure there is only logged, so the caller still goes on to process the stanza.
     */
    protected void PacketReceived(Stanza packet) {
        try{
            mXMPPManager.ResetReconnectionTimer();
        } catch(Exception ex) {
            Log.e(TAG, "PacketReceived Exception " + ex.getLocalizedMessage());
        }
    }
    
    /**
     * Reads the stored unread count for one JID from the unread-messages provider. Only the first
     * matching row is used, and a null cursor or a query with no rows yields 0.
     */
    protected int getUnreadedMessagesCount(String jid) {
        String selection = "Message_unreaded_JID" + "= ?";
        String[] selectionArgs = {jid};
        int count = 0;
        Cursor c = mContext.getContentResolver().query(MessageUnreadedContract.CONTENT_URI, null, selection, selectionArgs, null);
        if(c != null) {
            if(c.moveToNext()) {
                count = c.getInt(c.getColumnIndex("Message_unreaded_COUNT"));
            }
            c.close();
        }
        return count;
    }
    

    /**
     * Returns the text before the first colon, so "user1:hello" gives "user1" and a subject with
     * no colon is returned whole. A null subject throws inside the try and yields null.
     */
    protected String parseSubjectForUsername(String subject) {
        String s = null;
        try{
        String[] splitted = subject.split(":");
                if(splitted.length > 0) {
                    s = splitted[0];
                }
        } catch(Exception ex) {
    }
        return s;
    }

    // Doubles embedded quotes so a value can be placed inside a double-quoted SQL literal
    private static String escapeSqlValue(String value) {
        // String.valueOf turns a null value into the text "null". Each double quote is doubled, so
        // a"b becomes a""b and the quote stays inside the surrounding double-quoted literal.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * Handles a delivery receipt for a one-to-one message. Every message row matching uId and
     * uidDomain must be outbound; each one is marked receipted, saved, and given a ReceiptProperty
     * from fromName at time when. An inbound match throws IllegalStateException, which ends the
     * loop with earlier rows already saved and updateConversations not called. Conversations are
     * collected only when sendNotification is true, but updateConversations otherwise runs even
     * when the array is empty.
     */
    protected synchronized Conversation[] processNReceivedSingle(String fromName, long uId, String uidDomain, long when, boolean sendNotification) throws IllegalStateException, NullPointerException, Exception {
        // A blank sender or a non-positive timestamp is rejected before any query runs.
        if(StringUtils.isNullOrEmpty(fromName) || when <= 0) {
            throw new IllegalArgumentException(" fromName " + fromName + " wheren " + when);
        }
        
        String[] selectionArgs;
        String selection;
        selection = "uid" + " = ? AND " + "uid_domain" + " = ? ";
        selectionArgs = new String[]{String.valueOf(uId), uidDomain};

        Cursor c = mContext.getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null, selection, selectionArgs, null);
        ChatMessage[] chatMessages = ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
        List<Conversation> conversations = new ArrayList<Conversation>();
        for(ChatMessage chatMessage : chatMessages) {
            if (!chatMessage.isOutbound()) {
                throw new IllegalStateException("N received for incoming message");
            } else {
                chatMessage.setReceipted();
                chatMessage.saveInDatabase(mContext);

                Property property;
                property = new ReceiptProperty(uId, uidDomain, fromName, when, 0);
                // A failed property save is ignored, so the message update above still stands and
                // the loop continues with the next row.
                try{
                    property.saveInDatabase(mContext);
                }catch(Exception ex) {

                }
                if(sendNotification) {
                    // The unread count is looked up by fromName, the sender of the receipt, while
                    // the notification count uses the message's main chattable.
                    conversations.add(new Conversation(chatMessage, getUnreadedMessagesCount(fromName), ChatMessage.getUnreadNotificationsCount(mContext, chatMessage.getMainChattable())));
                }
            }
        }
        mXMPPManager.updateConversations(conversations.toArray(new Conversation[conversations.size()]));
        return conversations.toArray(new Conversation[conversations.size()]);
    } 
    
    /**
     * Group receipts only record a ReceiptProperty. Message rows are not touched and no
     * conversations are updated. Save errors are discarded once the argument checks have passed.
     */
    protected synchronized void processNReceivedForGroup(String fromName, long uId, String uidDomain, long when) throws IllegalStateException, NullPointerException, Exception {
        if(StringUtils.isNullOrEmpty(fromName) || when <= 0) {
            throw new IllegalArgumentException("processNReceivedForGroup fromName " + fromName + " when " + when);
        }
        
        Property property;
        property = new ReceiptProperty(uId, uidDomain, fromName, when, 0);
        try{
            property.saveInDatabase(mContext);
        }catch(Exception ex) {

        }
    }
    
    /**
     * Stores displayed markers for group messages from a list of uid extensions. Entries without a
     * who attribute are sent one by one to processDisplayedForSingle, and its errors are printed.
     * The other entries become rows in INSERT OR IGNORE ... UNION ALL statements run directly on
     * the database, and notifyChange runs once at the end so observers refresh. A when value of
     * zero or less throws IllegalArgumentException and stops the loop, leaving batches that were
     * already flushed in place.
     */
    protected synchronized void processDisplayedForGroup(String fromName, GenericExtensionsWithAttributes[] uidExtensions) {
        if(StringUtils.isNullOrEmpty(fromName)) {
                throw new IllegalArgumentException("fromName is null");
            }
            String sqlJoin;
            int i = 0;
            StringBuilder sb = new StringBuilder();

            
                 // Rows are written in batches of 50 per INSERT ... UNION ALL statement
                 for (GenericExtensionsWithAttributes uidExtension : uidExtensions) {
                     long uId = uidExtension.getNumericAttribute("uid-id");
                     String uidDomain = uidExtension.getAttribute("uid-dom");
                     long when = uidExtension.getNumericAttribute("when");
                     String who = uidExtension.getAttribute("who");
                     if(when <= 0) {
                        throw new IllegalArgumentException("when is " + when);
                     } else {
                        if(StringUtils.isNullOrEmpty(who)) {
                            try{
                                processDisplayedForSingle(fromName, new GenericExtensionsWithAttributes[] {uidExtension});
                            }catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // An empty builder means a new statement. Its first SELECT carries the
                            // column aliases, and later rows are appended as UNION ALL SELECT with
                            // their values in the same column order.
                            if(sb.length() == 0) {
                                sqlJoin = " INSERT OR IGNORE INTO ";
                                sb.append(sqlJoin).append("Properties").append(" SELECT ")
                                .append("NULL").append(" AS ").append("_ID").append(", ")
                                .append(uId).append(" AS ").append("uidMessage").append(", ")
                                .append("\"").append(escapeSqlValue(uidDomain)).append("\"").append(" AS ").append("uid_domain").append(", ")
                                .append("\"").append(escapeSqlValue(who)).append("\"").append(" AS ").append("jabberid").append(", ")
                                .append("\"").append("displayed").append("\"").append(" AS ").append("propertyKey").append(", ")
                                .append("NULL").append(" AS ").append("properyValue").append(", ")
                                .append(when).append(" AS ").append("timestamp").append(", ")
                                .append("0").append(" AS ").append("client_timestamp").append(" ");
                            } else {
                                sb.append(" UNION ALL SELECT ")
                                .append("NULL").append(", ").append(uId).append(", ")
                                .append("\"").append(escapeSqlValue(uidDomain)).append("\"").append(", ")
                                .append("\"").append(escapeSqlValue(who)).append("\"").append(", ")
                                .append("\"").append("displayed").append("\"").append(", ")
                                .append("NULL").append(", ")
                                .append(when).append(", ")
                                .append("0").append(" ");
                            }
                        }
                        // i counts every entry, including those sent to processDisplayedForSingle,
                        // so a batch can hold fewer than 50 rows. For example, with 120 entries
                        // the flushes happen at i = 50, 100 and 120.
                        i++;
                        // The length check skips execSQL when every entry since the last flush
                        // went through the single path and the builder is still empty.
                        if(sb.length() > 0 && (i % 50 == 0 || i == uidExtensions.length)) {
                            String query = sb.toString();
                            DatabaseHelper.getInstance(mContext).getDatabase().execSQL(query);
                            // A fresh builder makes the next row open a new INSERT statement with
                            // aliases.
                            sb = new StringBuilder();
                        }
                     }
                 }
                 mContext.getContentResolver().notifyChange(ChatMessageContract.CONTENT_URI, null);
            }
    
    
    /**
     * Writes a DisplayedProperty credited to who for each message row that matches uId and
     * uidDomain, using the uid values read back from the row. Unlike the other handlers, a failing
     * save propagates, and the finally block still closes the cursor in that case.
     */
    protected synchronized void processDisplayedForGroup(long uId, String uidDomain, long when, String who) throws IllegalStateException, NullPointerException, Exception {
        String[] selectionArgs;
        String selection;
        selection = "uid" + " = ? AND " + "uid_domain" + " = ? ";
        selectionArgs = new String[]{String.valueOf(uId), uidDomain};
        Cursor c = mContext.getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null, selection, selectionArgs, null);
        if(c != null) {
            try {
                final int uIdIndex  = c.getColumnIndex("uid");
                final int uIdDomainIndex  = c.getColumnIndex("uid_domain");
                while(c.moveToNext()) {
                    long uIdDb = c.getLong(uIdIndex);
                    String uIdDomainDb = c.getString(uIdDomainIndex);
                    Property property;
                    property = new DisplayedProperty(uIdDb, uIdDomainDb, who, when, 0);
                    property.saveInDatabase(mContext);
                }
            } finally {
                c.close();
            }
        }
    }
    
    /**
     * Handles a displayed marker for a one-to-one message in the same way as
     * processNReceivedSingle. The differences are that each outbound match is also marked as read
     * by the other user before it is saved, and the stored property is a DisplayedProperty. An
     * inbound match throws IllegalStateException.
     */
    protected synchronized Conversation[] processDisplayedForSingle(String fromName, long uId, String uidDomain, long when, boolean sendNotification) throws IllegalStateException, NullPointerException, Exception {
        String selection = "uid" + " = ? AND " + "uid_domain" + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(uId), uidDomain};
        Cursor c = mContext.getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null, selection, selectionArgs, null);

        ChatMessage[] chatMessages = ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
        ArrayList<Conversation> convs = new ArrayList<Conversation>();
        for(ChatMessage chatMessage : chatMessages) {
            if (!chatMessage.isOutbound()) {
                throw new IllegalStateException("Received displayed for incoming message");
            } else {
                chatMessage.setReadedFromUser();
                chatMessage.setReceipted();
                chatMessage.saveInDatabase(mContext);

                Property property;
                property = new DisplayedProperty(uId, uidDomain, fromName, when, 0);
                try{
                    property.saveInDatabase(mContext);
                }catch(Exception ex) {

                }
                if(sendNotification) {
                    convs.add(new Conversation(chatMessage, getUnreadedMessagesCount(fromName), ChatMessage.getUnreadNotificationsCount(mContext, chatMessage.getMainChattable())));
                }
            }
        }

        mXMPPManager.updateConversations(convs.toArray(new Conversation[convs.size()]));
        return convs.toArray(new Conversation[convs.size()]);
    }
    
    /**
     * Batch form of the one-to-one displayed handling. For every 50 extensions, and for the
     * remainder, it runs three steps: one INSERT OR IGNORE ... UNION ALL of displayed properties
     * from fromName, one UPDATE of the matching ChatMessage statuses, and one provider query that
     * turns the matched messages into Conversation objects. After the loop it notifies observers
     * of the ChatMessage URI and passes all the conversations to updateConversations.
     */
    protected synchronized Conversation[] processDisplayedForSingle(String fromName, GenericExtensionsWithAttributes[] uidExtensions) throws IllegalStateException, NullPointerException, Exception {
        if(StringUtils.isNullOrEmpty(fromName)) {
            throw new IllegalArgumentException("fromName is null");
        }

        String sqlJoin;
        int i = 0;
        StringBuilder selection = new StringBuilder();
        // The selection starts with the false term 0 so that each entry can be added as OR (uid =
        // ? AND uid_domain = ?). With two entries it reads 0 OR (...) OR (...) and takes four
        // arguments.
        selection.append("0 ");

        List<String> selectionArgs = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        int messageStatus = 59;
        // The UPDATE ORs in the bits of messageStatus only on rows whose status has bit 1 set and
        // bit 2048 clear. The parenthesized selection is appended when it runs, so the WHERE
        // clause ends with AND ( ... ).
        String updateMessageQuery = "UPDATE " + "ChatMessage" + " SET " 
                + "status" + " =  (status | " + messageStatus + ") "
                + "WHERE " + "status" + " & " + 2048 + " = 0 "
                + "AND " + "status" + " & " + 1 + " <> 0 AND ";

        List<Conversation> convs = new ArrayList<Conversation>();
        // Rows are written in batches of 50 per INSERT ... UNION ALL statement
        for (GenericExtensionsWithAttributes uidExtension : uidExtensions) {
            long uId = uidExtension.getNumericAttribute("uid-id");
            String uidDomain = uidExtension.getAttribute("uid-dom");
            long when = uidExtension.getNumericAttribute("when");
            if (when <= 0) {
                throw new IllegalArgumentException("when is " + when);
            } else {
                // Here i counts only processed entries, so i % 50 == 0 marks the first row of each
                // batch, which opens a new INSERT with column aliases.
                if (i % 50 == 0) {
                    sqlJoin = " INSERT OR IGNORE INTO ";
                    sb.append(sqlJoin).append("Properties").append(" SELECT ")
                            .append("NULL").append(" AS ").append("_ID").append(", ")
                            .append(uId).append(" AS ").append("uidMessage").append(", ")
                            .append("\"").append(escapeSqlValue(uidDomain)).append("\"").append(" AS ").append("uid_domain").append(", ")
                            .append("\"").append(escapeSqlValue(fromName)).append("\"").append(" AS ").append("jabberid").append(", ")
                            .append("\"").append("displayed").append("\"").append(" AS ").append("propertyKey").append(", ")
                            .append("NULL").append(" AS ").append("properyValue").append(", ")
                            .append(when).append(" AS ").append("timestamp").append(", ")
                            .append("0").append(" AS ").append("client_timestamp").append(" ");
                } else {
                    sb.append(" UNION ALL SELECT ")
                            .append("NULL").append(", ").append(uId).append(", ")
                            .append("\"").append(escapeSqlValue(uidDomain)).append("\"").append(", ")
                            .append("\"").append(escapeSqlValue(fromName)).append("\"").append(", ")
                            .append("\"").append("displayed").append("\"").append(", ")
                            .append("NULL").append(", ")
                            .append(when).append(", ")
                            .append("0").append(" ");
                }
                selection.append(" OR (").append("uid").append(" = ? AND ")
                        .append("uid_domain").append(" = ?) ");
                selectionArgs.add(String.valueOf(uId));
                selectionArgs.add(uidDomain);

                i++;
                // Flushes after every 50th entry and after the last one. For example, 120 entries
                // give flushes at 50, 100 and 120, and the last batch holds 20 rows.
                if (i % 50 == 0 || i == uidExtensions.length) {
                    String query = sb.toString();
                    DatabaseHelper.getInstance(mContext).getDatabase().execSQL(query);
                    sb = new StringBuilder();

                    // The UPDATE runs before the query below, so the Conversations built from that
                    // query see the new status bits.
                    DatabaseHelper.getInstance(mContext).getDatabase().execSQL(updateMessageQuery + "(" + selection.toString() + ")", selectionArgs.toArray(new String[selectionArgs.size()]));

                    Cursor c = mContext.getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null, selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null);
                    ChatMessage[] chatMessages = ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
                    for(ChatMessage chatMessage : chatMessages) {
                        // Every message matched by the batch selection is reported, without the
                        // outbound check that the single-message variant applies.
                        convs.add(new Conversation(chatMessage, getUnreadedMessagesCount(fromName), ChatMessage.getUnreadNotificationsCount(mContext, chatMessage.getMainChattable())));
                    }
                    // The selection and its arguments are reset along with sb, so each batch's
                    // UPDATE and query cover only that batch's entries.
                    selectionArgs.clear();
                    selection = new StringBuilder();
                    selection.append("0 ");
                }
            }
        }
        mContext.getContentResolver().notifyChange(ChatMessageContract.CONTENT_URI, null);
        mXMPPManager.updateConversations(convs.toArray(new Conversation[convs.size()]));
        return convs.toArray(new Conversation[convs.size()]);
    }
    
    /**
     * Reports why a message is absent from the chat message table. It returns "deleted" when the
     * uid and domain are in the deleted-message table and "not-found" when they are in neither. It
     * returns null when the message exists or when either query gives a null cursor.
     */
    protected String getStatusOfMessage(long uid, String uidDomain) {
        String s = null;
        String selection = "uid" + " = ? AND " + "uid_domain" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(uid), uidDomain};
            
        Cursor c = mContext.getContentResolver().query(ChatMessageContract.CONTENT_URI, null, selection, selectionArgs, null);
        String error = "not-found";
        if(c != null) {
            // Only the row count matters, so the cursor is closed right after the count is read.
            int count = c.getCount();
            c.close();
                if(count <= 0) {
                    
                        selection = "uid" + " = ? AND " + "uid_domain" + " = ? ";
                        c = mContext.getContentResolver().query(DeletedMessageContract.CONTENT_URI, null, selection, selectionArgs, null);

                        if(c != null) {
                            count = c.getCount();
                            c.close();
                            if(count > 0) {
                                error = "deleted";
                            }
                            s = error;
                        }
                }
        }
        return s;
    }

}
