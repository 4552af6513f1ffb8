/*
 * Interface pairing executeBadge, which applies an int count to a ComponentName and may throw
 * ShortcutBadgeException, with getSupportLaunchers returning string names.
 */
package zentera.application.notifications.badge;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface Badger {
    void executeBadge(Context context, ComponentName componentName, int count) throws ShortcutBadgeException;

    List<String> getSupportLaunchers();
}
