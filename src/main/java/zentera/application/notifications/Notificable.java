/*
 * Supplies an item's notification texts, visibility flag, notified count, and the timestamp that
 * NotificableSet sorts by.
 */
package zentera.application.notifications;

import android.content.Context;

public interface Notificable 
{
	String getNotificationContentText(Context c);

	String getNotificationContentTitle(Context c);

	String getMessageForNotificationLine(Context c);

	boolean showInNotification();

	int getNotifiedCount();

	long getSortingTimestamp();
}
