/*
 * Maps rows of the grouped messages query onto SmartChatMessage objects. PROJ is the projection
 * callers must query with, because build reads each value by its alias, and a column absent from
 * it gives getColumnIndex -1. build first picks the subclass from the row's type column. It then
 * copies the shared columns into the object's public fields and setters.
 */
package zentera.application.ui.MainActivity.Messages;

import android.database.Cursor;

import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.mood.MoodManager;

public class SmartChatMessageFactory {

    /**
     * Column aliases shared by PROJ and build; changing one side alone breaks the lookup.
     */
    private static final String FIELD_MESSAGE_ID          ="MESSAGE_ID";
    private static final String FIELD_ZENTERA_USER_MOOD    ="ZenteraUser_MOOD";
    private static final String FIELD_ALIAS               ="ALIAS";
    private static final String FIELD_SENDER_ALIAS        ="SENDER_ALIAS";
    private static final String FIELD_DOMAIN              ="DOMAIN";
    private static final String FIELD_UNREAD_TOTAL        ="UNREAD_TOTAL_COUNT";
    private static final String FIELD_USER_ACL            ="USER_ACL";
    private static final String FIELD_MESSAGE_UNREAD_COUNT="Message_unreaded_COUNT";
    private static final String FIELD_UNREAD_NOTIFICATION ="unread_notification";
    private static final String FIELD_GROUP_STATUS        ="GROUP_STATUS";

    /**
     * The subquery does not depend on the outer row, so every row carries the same count of
     * grouped rows with unread messages.
     */
    private static final String QUERY_TOTAL_COUNT="(SELECT count(*) FROM messages_with_users_and_info_and_contact_grouped WHERE  Message_unreaded_COUNT > 0 ) AS "+FIELD_UNREAD_TOTAL;

    /**
     * The nested ifnull makes ALIAS the first non-null of group name, contact alias and user
     * value, while SENDER_ALIAS skips the group name. Null user ACL, group status and ttl default
     * to 1, 2 and 0. lowerAlias repeats ALIAS in lower case.
     */
    public static final String[] PROJ = new String[] {
            "_ID as _id",
            "_ID AS " + SmartChatMessageFactory.FIELD_MESSAGE_ID,
            "uid",
            "uid_domain",
            "context_jid",
            "interlocutor_jid",
            "text",
            "sortingTimestamp",
            "status",
            "type",
            "Message_unreaded_COUNT AS "+FIELD_MESSAGE_UNREAD_COUNT,
            "unread_notification AS "+FIELD_UNREAD_NOTIFICATION,
            "ifnull(ifnull(name,Contact_ALIAS), ZenteraUser_with_info_VALUE) AS  " + FIELD_ALIAS,
            "ifnull(Contact_ALIAS, ZenteraUser_with_info_VALUE) AS "+FIELD_SENDER_ALIAS,
            "ifnull(ChatGroup_DOMAIN,ZenteraUser_DOMAIN) AS " + FIELD_DOMAIN,
           "mediaServer",
           FIELD_ZENTERA_USER_MOOD,
            "ifnull(zenteraUser_with_info_ACL,1) AS "+FIELD_USER_ACL,
            "ifnull(ChatGroup_STATUS,2) AS "+FIELD_GROUP_STATUS,
            "LOWER( ifnull(ifnull(name,Contact_ALIAS), ZenteraUser_with_info_VALUE)) AS lowerAlias",
            QUERY_TOTAL_COUNT,
            "ifnull(ttl,0) AS ttl"
    };

    public static SmartChatMessage build(Cursor cursor){
        SmartChatMessage message=null;

        int messageType=cursor.getInt(cursor.getColumnIndex("type"));
        switch (messageType){
            case ChatMessageContract.TYPE_IMAGE:
                message= new SmartMessageImage();
                break;
            case ChatMessageContract.TYPE_AUDIO:
                message= new SmartMessageAudio();
                break;
            case ChatMessageContract.TYPE_VIDEO:
                message= new SmartMessageVideo();
                break;
            case ChatMessageContract.TYPE_CONTACT:
                message= new SmartMessageContact();
                break;
            case ChatMessageContract.TYPE_URL:
                message= new SmartChatMessageUrl();
                break;
            case ChatMessageContract.TYPE_MOOD:
                message= new SmartMessageMood();
                break;
            case ChatMessageContract.TYPE_PDF:
                message= new SmartMessagePDF();
                break;
            // Any other type value yields the base SmartChatMessage.
            default:
                message= new SmartChatMessage();
                break;
        }

        message.messageID      =cursor.getLong(cursor.getColumnIndex(FIELD_MESSAGE_ID));
        message.setAlias(cursor.getString(cursor.getColumnIndex(FIELD_ALIAS)));
        // The subclass must exist before this call because SmartChatMessageUrl overrides setText
        // to parse JSON; the text is stored as read, and any decryption happens later in getText.
        message.setText (cursor.getString(cursor.getColumnIndex("text")));
        message.status =cursor.getInt(cursor.getColumnIndex("status"));

        message.setSenderAlias(cursor.getString(cursor.getColumnIndex(FIELD_SENDER_ALIAS)));
        message.domain =cursor.getString(cursor.getColumnIndex(FIELD_DOMAIN));
        message.contextJid=cursor.getString(cursor.getColumnIndex("context_jid"));
        message.interlocutorJid=cursor.getString(cursor.getColumnIndex("interlocutor_jid"));
        message.unreadCount=cursor.getInt(cursor.getColumnIndex(FIELD_MESSAGE_UNREAD_COUNT));
        message.mediaServer=cursor.getInt(cursor.getColumnIndex("mediaServer"));
        message.unreadNotificaitions=cursor.getInt(cursor.getColumnIndex(FIELD_UNREAD_NOTIFICATION));
        message.sortingTimestamp=cursor.getLong(cursor.getColumnIndex("sortingTimestamp"));
        message.zenteraUserMood= MoodManager.findMood(cursor.getString(cursor.getColumnIndex(FIELD_ZENTERA_USER_MOOD)));
        message.userAcl=cursor.getInt(cursor.getColumnIndex(FIELD_USER_ACL));
        // The group status column doubles as the group ACL that isChatAclEnabled tests.
        message.groupAcl=cursor.getInt(cursor.getColumnIndex(FIELD_GROUP_STATUS));

        // getText decides on decryption from ttl, so ttl must be set before the text is displayed.
        message.ttl=cursor.getLong(cursor.getColumnIndex("ttl"));


    return message;
    }
}
