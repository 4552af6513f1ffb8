package zentera.application.network;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.regex.Pattern;

import zentera.application.utilis.Log;

public class NetworkUtils {

	private static final String TAG = "NetworkUtils";

	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	public static String parseInputStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = is.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} finally {
			is.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * Closes a request's stream, if there is one. A failure to close is only logged.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			Log.w(TAG, "closeQuietly " + e.getLocalizedMessage());
		}
	}

	public static boolean isIpAddress(String address) {
		return address != null && IPV4.matcher(address).matches();
	}

	/**
	 * True when both addresses fall in the same subnet under the dotted netmask.
	 */
	public static boolean isOfSameNetwork(InetAddress first, String netmask, InetAddress second) throws java.net.UnknownHostException {
		byte[] a = first.getAddress();
		byte[] b = second.getAddress();
		byte[] m = InetAddress.getByName(netmask).getAddress();
		if (a.length != b.length || a.length != m.length)
			return false;
		for (int i = 0; i < a.length; i++) {
			if ((a[i] & m[i]) != (b[i] & m[i]))
				return false;
		}
		return true;
	}

	// Android's DhcpInfo/WifiInfo hold IPv4 addresses with the first octet in the lowest byte.
	public static String intToIP(int ip) {
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}
}
