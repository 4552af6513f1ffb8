/*
 * Keeps Notificable items ordered by ascending sorting timestamp. Because TreeSet treats a
 * comparator result of zero as equal, an item whose timestamp matches one already present is not
 * added.
 */
package zentera.application.notifications;

import java.util.Comparator;
import java.util.TreeSet;

public class NotificableSet extends TreeSet<Notificable> {

	public NotificableSet() {
		super(new NotificableComparator());
	}

	private static class NotificableComparator implements Comparator<Notificable> {

		@Override
		public int compare(Notificable lhs, Notificable rhs) {
			long tsDiff = lhs.getSortingTimestamp() - rhs.getSortingTimestamp();
			return tsDiff > 0 ? 1 : tsDiff < 0 ? -1 : 0;
		}
	}
}
