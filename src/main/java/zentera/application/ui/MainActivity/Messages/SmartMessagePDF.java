/*
 * PDF message; it inherits the document icon and label unchanged.
 */
package zentera.application.ui.MainActivity.Messages;

public class SmartMessagePDF extends SmartMessageDocument {
}
