/*
 * Builds the app's status-bar notifications and posts them through the system NotificationManager
 * under three fixed ids, so each kind replaces its own earlier notification. showNotifications
 * reads unread messages and missed calls from their content providers and collects them in a
 * NotificableSet. It records every kept message in the notified-messages table, then either
 * cancels the notification or posts one whose tap target depends on how many chats and calls are
 * involved. notifyFindYou and notifyImHere share notifyCallMe, which opens the dialer on the
 * caller's id. Every notification is made by builder, and per-chat settings are read as rows of
 * the context-properties provider.
 */
package zentera.application.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.ChatActivity;
import zentera.application.MainTabsActivity;
import zentera.application.NumpadActivity;
import zentera.application.R;
import zentera.application.RecentCallDetailsActivity;
import zentera.application.ZenteRaActivity;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.messages.contract.NotifiedMessagesContract;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.sips.calls.CallRecent;
import zentera.application.sips.calls.contract.CallRecentsContract;
import zentera.application.utilis.Log;

/**
 * Status-bar notifications: unread messages and missed calls in one notification, and the
 * find-you and I'm-here pushes.
 */
public class ZenteraNotificationManager {

	private static final String TAG = "ZenteraNotificationManager";

	public static final Uri ZENTERA_NOTIFICATION_URI = Uri.parse("android.resource://zentera.application/raw/camp_morning_coffee");

	/**
	 * Posting again with one of these ids replaces the earlier notification, and
	 * removeNotifications cancels all three.
	 */
	private static final int ID_MESSAGES = 1;
	private static final int ID_FIND_YOU = 2;
	private static final int ID_IM_HERE = 3;

	/**
	 * Rebuilds the notification from the unread inbound messages and the unread missed calls. The
	 * tone plays only for messages not notified before, outside muted chats.
	 */
	public static synchronized void showNotifications(Context context) {
		// chattable ends up as the main chattable of the last kept message. oneChat stays true
		// only while every kept message has the same jid. fresh is set when any message is
		// notified for the first time, and alert is set when such a message is also outside a
		// muted chat.
		NotificableSet notificables = new NotificableSet();
		Chattable chattable = null;
		boolean oneChat = true;
		boolean alert = false;
		boolean fresh = false;

		// Keeps messages whose two lowest status bits are both clear, oldest first. For example,
		// status 4 passes (4 & 3 = 0) and status 5 does not (5 & 3 = 1).
		Cursor c = context.getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null,
				"(ChatMessage_STATUS & 3) = 0", null, "sortingTimestamp");
		for (ChatMessage cm : ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c)) {
			Chattable main = cm.getMainChattable();
			// A chat with a key_hide_notification property row adds nothing to the notification.
			if (!cm.showInNotification() || main == null || hasProperty(context, main.getJidName(), "key_hide_notification")) {
				continue;
			}
			notificables.add(cm);
			if (chattable != null && !chattable.getJidName().equals(main.getJidName())) {
				oneChat = false;
			}
			chattable = main;
			// markNotified writes the row as it checks. A second run over the same messages
			// therefore leaves fresh and alert false, and rebuilding the notification does not
			// replay the tone.
			if (markNotified(context, cm.getId())) {
				fresh = true;
				if (!hasProperty(context, main.getJidName(), "mute")) {
					alert = true;
				}
			}
		}

		// Calls with an unread count and bit 4 set in their status. For example, status 6 passes
		// (6 & 4 = 4).
		c = context.getContentResolver().query(CallRecentsContract.CONTENT_URI, null, "unreaded > 0 AND (Call_STATUS & 4) <> 0", null, null);
		CallRecent[] calls = CallRecent.createFromCursor(c);
		for (CallRecent call : calls) {
			notificables.add(call);
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// in the foreground only a message not notified before brings the notification back
		if (notificables.isEmpty() || ZenteRaActivity.foreground && !fresh
				|| !ZenteraConfigurationManager.getPreferenceBooleanValue(context, "default-show-notification", true)) {
			// The notification is cancelled rather than left showing items that are no longer
			// unread.
			nm.cancel(ID_MESSAGES);
			return;
		}

		// count sums each item's own count, so items counting 3 and 1 give the number 4.
		Notificable last = notificables.last();
		int count = 0;
		for (Notificable n : notificables) {
			count += n.getNotifiedCount();
		}

		Intent intent;
		// Here the set is not empty, so with no calls it holds only messages and chattable is not
		// null. One chat opens ChatActivity, a single call with no messages opens that call's
		// details, and any mix opens the main tabs.
		if (calls.length == 0 && oneChat) {
			intent = new Intent(context, ChatActivity.class).putExtra("extra-chattable", chattable);
		} else if (calls.length == 1 && chattable == null) {
			intent = new Intent(context, RecentCallDetailsActivity.class).putExtra("extra-called", calls[0].getCalled());
		} else {
			intent = new Intent(context, MainTabsActivity.class);
		}

		NotificationCompat.Builder builder = builder(context, intent).setWhen(last.getSortingTimestamp()).setNumber(count);
		// A single item fills the title and text itself. Several items become an inbox list,
		// walked in descending order, under the app name.
		if (notificables.size() == 1) {
			builder.setContentTitle(last.getNotificationContentTitle(context)).setContentText(last.getNotificationContentText(context));
		} else {
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			for (Notificable n : notificables.descendingSet()) {
				style.addLine(n.getMessageForNotificationLine(context));
			}
			builder.setContentTitle(context.getString(R.string.app_name)).setContentText(last.getMessageForNotificationLine(context))
					.setStyle(style);
		}
		if (last instanceof ChatMessage) {
			builder.setTicker(((ChatMessage) last).getNotificationTikerTitle(context));
		}
		// The tone needs both a fresh unmuted message and the ringing preference. The stored
		// ringtone URI wins over the bundled tone.
		if (alert && ZenteraConfigurationManager.getPreferenceBooleanValue(context, "default-ringing-enabled", true)) {
			String tone = ZenteraConfigurationManager.getPreferenceStringValue(context, "notification-ringtone-uri", null);
			builder.setSound(tone != null ? Uri.parse(tone) : ZENTERA_NOTIFICATION_URI);
		}
		nm.notify(ID_MESSAGES, builder.build());
		Log.d(TAG, "showNotifications " + notificables.size() + " alert " + alert);
	}

	/**
	 * Rows in the notified-messages table are kept, so those messages will not sound again.
	 */
	public static void removeNotifications(ZenteRaActivity activity) {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(ID_MESSAGES);
		nm.cancel(ID_FIND_YOU);
		nm.cancel(ID_IM_HERE);
	}

	public static void notifyFindYou(Context context, String callId, String name, String message) {
		notifyCallMe(context, ID_FIND_YOU, callId, name, message);
	}

	public static void notifyImHere(Context context, String callId, String name, String message) {
		notifyCallMe(context, ID_IM_HERE, callId, name, message);
	}

	private static void notifyCallMe(Context context, int id, String callId, String name, String message) {
		// The tel: data carries callId, so NumpadActivity opens on that number.
		Intent intent = new Intent(context, NumpadActivity.class).setAction(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + callId));
		// An empty or null name falls back to the callId as the title.
		NotificationCompat.Builder builder = builder(context, intent)
				.setContentTitle(StringUtils.isNullOrEmpty(name) ? callId : name).setContentText(message).setTicker(message)
				.setSound(ZENTERA_NOTIFICATION_URI);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}

	/**
	 * Shared by all the notifications: each one is cleared when tapped and launches the given
	 * intent.
	 */
	private static NotificationCompat.Builder builder(Context context, Intent intent) {
		// NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP reuses an
		// instance already in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means that an existing PendingIntent matching
		// this intent gets its extras replaced by these.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true).setContentIntent(pending);
	}

	/**
	 * Only the presence of a row for the jid and key matters; its value is never read. A null
	 * cursor counts as no row.
	 */
	private static boolean hasProperty(Context context, String jid, String key) {
		Cursor c = context.getContentResolver().query(ContextPropriertiesContract.CONTENT_URI, null, "jid = ? AND key = ? ",
				new String[] { jid, key }, null);
		boolean found = c != null && c.getCount() > 0;
		if (c != null) {
			c.close();
		}
		return found;
	}

	/**
	 * Returns true when the message had not been notified yet.
	 */
	private static boolean markNotified(Context context, long messageId) {
		// The check and the insert are two separate provider calls.
		Cursor c = context.getContentResolver().query(NotifiedMessagesContract.CONTENT_URI, null, "messageID = ? ",
				new String[] { String.valueOf(messageId) }, null);
		boolean notified = c != null && c.getCount() > 0;
		if (c != null) {
			c.close();
		}
		if (!notified) {
			ContentValues cv = new ContentValues();
			cv.put("messageID", messageId);
			cv.put("timestamp", System.currentTimeMillis());
			context.getContentResolver().insert(NotifiedMessagesContract.CONTENT_URI, cv);
		}
		return !notified;
	}
}
