/*
 * Deprecated checked exception carrying just a message; Badger.executeBadge declares it.
 */
package zentera.application.notifications.badge;

@Deprecated
public class ShortcutBadgeException extends Exception {
    public ShortcutBadgeException(String message) {
        super(message);
    }
}
