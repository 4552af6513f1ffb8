package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.contract.MessageUnreadedContract;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.ui.CircularSeekBar;

/**
 * Base class for tasks bound to one chat message. It tracks start and cancellation and lets the
 * views be replaced while the task runs.
 */
public abstract class WorkerTask extends AsyncTask<Void, Boolean, Boolean> {
    protected Context mContext;
    protected XMPPManager mXMPPManager;
    protected LocalNotificator mLocalNotificator;
    protected ProgressBar mProgressBar;
    protected CircularSeekBar mCircularSeekBar;
    protected boolean showIndeterminate;

    /**
     * This flag is set in onCancelled, which AsyncTask runs only after doInBackground ends.
     * hasBeenCancelled therefore also checks isCancelled(), which is already true inside
     * doInBackground once cancel() is called.
     */
    private boolean isCancelled = false;
    private boolean hasBeenStarted = false;
    private ChatMessage mChatMessage;

    protected WorkerTask(Context context, XMPPManager xmppManager, ChatMessage chatMessage, LocalNotificator localNotificator, ProgressBar progressBar,
                         CircularSeekBar circularSeekBar) {
        this.mContext = context;
        this.mChatMessage = chatMessage;
        this.mXMPPManager = xmppManager;
        this.mLocalNotificator = localNotificator;
        this.mProgressBar = progressBar;
        this.mCircularSeekBar = circularSeekBar;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.hasBeenStarted = true;
    }

    protected ChatMessage getChatMessage() {
        return mChatMessage;
    }
    /**
     * Reads the unread count for the chat's JID from the first row only. It returns 0 when the
     * query gives no cursor or no rows.
     */
    protected int getUnreadedMessagesCount () {
        int unreadedMessagesCount = 0;

        String where = "Message_unreaded_JID= ?";
        String[] selectionArgs = new String[]{mChatMessage.getMainChattable().getJidName()};
        Cursor c = mContext.getContentResolver().query(MessageUnreadedContract.CONTENT_URI, null, where, selectionArgs, null);
        if (c != null) {
            if (c.moveToNext()) {
                unreadedMessagesCount = c.getInt(c.getColumnIndex("Message_unreaded_COUNT"));
            }
            c.close();
        }

        return unreadedMessagesCount;
    }

    public abstract void bindView();

    public abstract void unbindView();

    public void setProgressBar(ProgressBar progressBar) {
        this.mProgressBar = progressBar;
    }

    public void setCircularSeekBar(CircularSeekBar circularSeekBar) {
        this.mCircularSeekBar = circularSeekBar;
    }

    public boolean showIndeterminate () {
        return this.showIndeterminate;
    }

    public boolean hasBeenCancelled () {
        return (isCancelled || isCancelled());
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        super.onCancelled(aBoolean);
        this.isCancelled = true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.isCancelled = true;
    }

    public boolean hasBeenStarted() {
        return hasBeenStarted;
    }

    /**
     * Reloads the message by id, joined with user and contact data. It falls back to the in-memory
     * message when no row matches.
     */
    protected ChatMessage discoveryUpdatedMessage () {
        ChatMessage updatedChatMessage = null;

        String where = "ChatMessage_ID = ?";
        String[] selectionArgs = new String[]{String.valueOf(mChatMessage.getId())};
        Cursor cursor = mContext.getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null, where, selectionArgs, null);
        ChatMessage[] chatMessage = ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(cursor);
        updatedChatMessage = (chatMessage.length > 0) ? chatMessage[0] : mChatMessage;

        return updatedChatMessage;
    }
}
