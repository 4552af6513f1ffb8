/*
 * Contract for objects that produce a JSON form and a root string.
 */
package zentera.application.network;

import org.json.JSONObject;

public interface Synchronizable {

		
	public JSONObject generateJSON() throws Exception;
	public String getRoot() throws Exception;
}
