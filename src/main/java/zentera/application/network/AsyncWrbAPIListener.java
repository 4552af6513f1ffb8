/*
 * Callback that receives an integer status and a string result, both passed to onResponse.
 */
package zentera.application.network;

public interface AsyncWrbAPIListener {
	public void onResponse(int status, String inp);
}
