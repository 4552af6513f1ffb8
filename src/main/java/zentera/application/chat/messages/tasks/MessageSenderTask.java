/*
 * Sends one chat message through XMPP in the background, one task at a time. The constructor
 * queues each task, the first queued task starts at once, and each finished or cancelled task
 * removes itself and starts the next. A message already flagged as delivery-failed is re-requested
 * by IQ through resendWithIQ; on success it is marked acked, saved and pushed to the conversation
 * list. Any other message is prepared as XML, given a resend task and sent as a packet. The result
 * is true only when the chosen path completes without an exception.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.utilis.Log;

public class MessageSenderTask extends SenderTask {

	private static final String TAG = "MessageSenderTask";

	/**
	 * Keyed by message id; a task leaves it in resultActions.
	 */
	private static final Map<Long, MessageSenderTask> mMapMessageSenderTask = new ConcurrentHashMap<Long, MessageSenderTask>();
	
	/**
	 * Guarded by the static synchronized helpers, since LinkedList is not thread-safe; the head is
	 * the running task.
	 */
	protected static final Queue<MessageSenderTask> q = new LinkedList<MessageSenderTask>();
	
	protected static synchronized void addTaskInMap(MessageSenderTask task) {
		if(task != null && task.getChatMessage() != null)
			mMapMessageSenderTask.put(task.getChatMessage().getId(), task);
	}
	
	protected static synchronized void addTaskInQueue(MessageSenderTask task) {
		q.add(task);
		addTaskInMap(task);
		if (q.size() == 1)
			task.executeOnExecutor(THREAD_POOL_EXECUTOR, (Void[])null);
	}
	
	protected static synchronized MessageSenderTask removeTaskFromMap(Long messageId) {
		MessageSenderTask task = null;
		if(messageId != null)
			task = mMapMessageSenderTask.remove(messageId);
		q.remove(task);
		return task;
		}

	protected static synchronized MessageSenderTask getNextTask() {
		return q.peek();
	}

	public static boolean hasMediaInQueue() {
		return mMapMessageSenderTask.size() > 0;
	}

	public static synchronized boolean isMediaExecuting(Long messageId) {
		return mMapMessageSenderTask.containsKey(messageId);
	}

	public static synchronized MessageSenderTask getMessageSenderTask(Long id) {
		return mMapMessageSenderTask.get(id);
	}

	public MessageSenderTask(Context context, XMPPManager mXMPPManager, ChatMessage chatMessage, LocalNotificator localNotificator) {
		super(context, mXMPPManager, chatMessage, localNotificator, null, null);
		// Because it queues itself in the constructor, a task starts at creation when no other
		// message task is queued.
		addTaskInQueue(this);
	}
	
	/**
	 * Frees the queue head and starts the next task unless it already started. It is shared with
	 * onCancelled, so a cancelled task also lets the queue advance.
	 */
	private void resultActions(Boolean result) {
		MessageSenderTask.removeTaskFromMap(getChatMessage().getId());
		MessageSenderTask nextTask = MessageSenderTask.getNextTask();
		if (nextTask != null && !nextTask.hasBeenStarted())
			nextTask.executeOnExecutor(THREAD_POOL_EXECUTOR, (Void[])null);
	}
	
	@Override
	protected void onCancelled(Boolean object) {
		super.onCancelled(object);
		resultActions(object);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(TAG, "onPostExecute " + result);
		resultActions(result);
	}

	@Override
	public void bindView() {
		// Nothing to do
	}
	
	@Override
	public void unbindView() {
		// Nothing to do
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		if (getChatMessage().isDeliveryFailed()) {
			// Only a successful IQ resend changes the message; otherwise the result stays false
			// and nothing is saved.
			if (resendWithIQ()) {
				getChatMessage().removeDeliveryFailed();
				getChatMessage().setAcked();
				try {
					getChatMessage().saveInDatabase(mContext);
					// The conversation list is updated with the refreshed message and the unread
					// counts for its main chattable.
					Conversation[] conversations = new Conversation[] {
							new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(), ChatMessage.getUnreadNotificationsCount(mContext, getChatMessage().getMainChattable())) 
							};
					mXMPPManager.updateConversations(conversations);
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// Prepare message
			getChatMessage().prepareForXML(mContext);
			try {
				// The resend task is set up before sending, so it exists even if sendPacket then
				// throws.
				mXMPPManager.setupResendingTask(getChatMessage());
				mXMPPManager.sendPacket(getChatMessage());
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
