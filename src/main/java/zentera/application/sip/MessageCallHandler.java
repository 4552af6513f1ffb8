/*
 * Callback contract for showing a message for a given duration.
 */
package zentera.application.sip;

public interface MessageCallHandler {
  public void showMessage(String message, int resDuration);
}
