/*
 * A notification element whose namespace is chosen by the caller, with all other behavior
 * inherited from WrapperExtension.
 */
package zentera.application.chat.extensions;

public class NotificationExtension extends WrapperExtension {
    public NotificationExtension(String nameSpace) {
        super("notification", nameSpace);
    }
}
