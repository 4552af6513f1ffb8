/*
 * Mood-type message with no overrides, so it behaves as the base message.
 */
package zentera.application.ui.MainActivity.Messages;

public class SmartMessageMood extends SmartChatMessage {
}
