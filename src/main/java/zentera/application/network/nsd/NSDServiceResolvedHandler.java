/*
 * Callback with one method, which NSDUtils.Setup calls after clearing the saved web server.
 */
package zentera.application.network.nsd;

public interface NSDServiceResolvedHandler {
	public void NSDServiceResolved();
}
