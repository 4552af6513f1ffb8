/*
 * Immutable pair of an integer result code and an optional response body.
 */
package zentera.application.network;

/**
 * Return code and response body
 */
public class WebApiResult {

	public final int code;
	public final String body;

	/**
	 * Defaults to code -1 and a null body.
	 */
	public WebApiResult() {
		this(-1, null);
	}

	public WebApiResult(int code) {
		this(code, null);
	}

	public WebApiResult(int code, String body) {
		this.code = code;
		this.body = body;
	}

	@Override
	public String toString() {
		return "WebApiResult{" +
				"code=" + code +
				", body='" + body + '\'' +
				'}';
	}

}
