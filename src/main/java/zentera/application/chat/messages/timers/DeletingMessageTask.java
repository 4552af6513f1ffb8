/*
 * Deletes a timed chat message once its countdown ends, or re-arms the countdown when time is
 * still left. When the task runs with remaining time, it asks the XMPP manager to set up the
 * deleting timer again and refreshes the open conversation if it belongs to this message. When no
 * time is left, it reloads the message by uid, deletes it, and posts a local deletion
 * notification. A static map keyed by message id tracks live tasks. The constructor registers each
 * task in that map, and action() removes it when it finishes.
 */
package zentera.application.chat.messages.timers;

import android.content.Context;
import android.database.Cursor;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.contract.MessageUnreadedContract;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;

public class DeletingMessageTask extends TimerTask {


    private static final String TAG = "DeletingMessageTask";

    /**
     * Keyed by message id and shared by all instances, so it holds at most one task per id.
     */
    private static Map<Long, DeletingMessageTask> tasksMap = new ConcurrentHashMap<Long, DeletingMessageTask>();

    /**
     * Keeps the first task registered for an id. If the id is already present, the stored task is
     * returned and the map is left unchanged; otherwise the given task is stored and returned.
     * Being synchronized makes the contains-then-put step atomic against the other static methods.
     */
    public synchronized static DeletingMessageTask addTaskInMap(
            DeletingMessageTask task) {
        if (tasksMap.containsKey(task.messageId)) {
            return tasksMap.get(task.messageId);
        } else {
            tasksMap.put(task.messageId, task);
            return task;
        }
    }


    public synchronized static DeletingMessageTask getTaskFromMap(Long key) {
        return tasksMap.get(key);
    }


    /**
     * Removes whatever task is stored under this task's id, even when that is a different object
     * registered earlier.
     */
    private synchronized static DeletingMessageTask removeTaskFromMap(DeletingMessageTask task) {
        return tasksMap.remove(task.messageId);
    }

    @SuppressWarnings("unused")
    private TextView mTimerText;

    @SuppressWarnings("unused")
    private RelativeLayout mTimerWrapper;

    private Context mContext;

    private Long messageId;

    private XMPPManager mXMPPManager;

    private ChatMessage mChatMessage;

    private LocalNotificator mLocalNotificator;

    public DeletingMessageTask(Context context,
                               XMPPManager xmppManager, ChatMessage chatMessage) {
        mContext = context;
        messageId = chatMessage.getId();
        mXMPPManager = xmppManager;
        mChatMessage = chatMessage;
        // The return value is ignored, so a second task built for an id that is already present
        // still exists but is not stored in the map.
        addTaskInMap(this);
        mLocalNotificator = new LocalNotificator(mContext);
    }

    @Override
    public void run() {
        // Every exception is swallowed, and an exception escaping run would end a java.util.Timer
        // thread. If action throws, removeTaskFromMap is skipped and the map entry stays.
        try {
            action();
        } catch (Exception ignored) {

        }
    }

    private void action() {
        boolean reload = false;
        // For example, with a remaining time of 5000 ms the message is rescheduled rather than
        // deleted, and no notification is sent.
        if (mChatMessage.getRemainingTime() > 0) {

            mXMPPManager.setupDeletingTimer(mChatMessage);
            Chattable actuChattable = mXMPPManager.getActualChattable();
            Chattable mainChattable = mChatMessage.getMainChattable();
            if (actuChattable != null && mainChattable != null
                    && actuChattable.equals(mainChattable)) {
                mXMPPManager.updateConversationForChattable(mainChattable);
            }

        } else {
            // The flag is set only on this deletion path, so the notification below follows
            // deletion only.
            reload = true;


            //db operations
            reloadChatMessageByUid();
            // Deletion by uid is tried first, and any exception falls back to deleting by local
            // database record.
            try {
                mChatMessage.deleteByUid(mContext);
            } catch (Exception e) {
                mChatMessage.deleteFromDatabase(mContext);
            }

        }

        if (reload) {
            mLocalNotificator.sendNotificationForDeletingMessages(new ChatMessage[]{mChatMessage});
        }
        // This runs on both paths, so after a reschedule the map no longer holds this task.
        removeTaskFromMap(this);
    }

    private void reloadChatMessageByUid() {
        // The reload happens only for a positive uid with a non-null domain. For uid 0 the
        // in-memory message is used unchanged.
        if (mChatMessage.getUid() > 0 && mChatMessage.getUidDomain() != null) {
            String selection = "uid = ? AND uid_domain = ? ";
            String[] selectionArgs = {String.valueOf(mChatMessage.getUid()),
                    mChatMessage.getUidDomain()};
            Cursor c = mContext.getContentResolver().query(
                    MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null, selection,
                    selectionArgs, null);

            ChatMessage[] messages = ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
            // The first matching row replaces the message; when there are no rows the old object
            // is kept.
            if (messages.length > 0) {
                mChatMessage = messages[0];
            }
        }
    }

    public void unbindViews() {

        mTimerText = null;
        mTimerWrapper = null;
    }

    public Long getMessageId() {
        return messageId;
    }

    /**
     * Returns the count column of the first unread row for the message's chattable JID. It returns
     * 0 when the cursor is null or empty, and the cursor is closed whenever it is non-null.
     */
    protected int getUnreadedMessagesCount(ChatMessage chatMessage) {
        int count = 0;
        String selection = "Message_unreaded_JID= ?";
        String[] selectionArgs = new String[]{chatMessage.getMainChattable().getJidName()};
        Cursor c = mContext.getContentResolver().query(
                MessageUnreadedContract.CONTENT_URI, null, selection, selectionArgs, null);
        if (c != null) {
            if (c.moveToNext()) {
                count = c.getInt(c
                        .getColumnIndex("Message_unreaded_COUNT"));
            }
            c.close();
        }
        return count;
    }
}
