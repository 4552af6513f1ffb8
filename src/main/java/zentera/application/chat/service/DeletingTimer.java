/*
 * Schedules each timed chat message's own deletion task on a daemon timer thread, so it fires a
 * little before the message's remaining time runs out.
 */
package zentera.application.chat.service;

import android.content.Context;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.timers.DeletingMessageTask;

public class DeletingTimer extends Timer {
	private Map<Long, DeletingMessageTask> taskMap = new ConcurrentHashMap<Long, DeletingMessageTask>();

	public DeletingTimer() {
		super(true);
	}

	private static final long HOURS = 60 * 60 * 1000;
	private static final long MINUTES = 60 * 1000;
	private static final int SECONDS = 1000;
	private static final String TAG = "DeletingTimer";

	public void scheduleDeletingAction(Context mContext,
			XMPPManager phManager, ChatMessage msg) {
		if (msg.getRemainingTime() <= 0) {
			return;
		}
		// Example: 12000 ms remaining gives a 7000 ms delay, while 3000 ms stays 3000 ms, because
		// only delays above 5000 are shortened and the delay stays positive.
		long remaingTs = msg.getRemainingTime();
		// fire 5 seconds early when there is enough time left
		if (remaingTs > 5000L) {
			remaingTs-= 5000L;
		}
		DeletingMessageTask deletingMessageTask = msg.getDeletingMessageTask(
				mContext, phManager);
		super.schedule(deletingMessageTask, remaingTs);
	}

	@Override
	public void cancel() {
		// Once cancelled, any later scheduleDeletingAction makes Timer.schedule throw
		// IllegalStateException.
		super.cancel();
		taskMap.clear();
	}
}
