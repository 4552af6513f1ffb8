/*
 * Gzips text or bytes in memory: the String overload encodes the text as UTF-8 and passes it on,
 * and the byte overload streams it through a GZIPOutputStream into a byte buffer.
 */
package zentera.application.utilis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

public class CompressionManager {
	private static final String TAG = "CompressionManager";

	public static byte[] compress(String content) {
		return content == null ? null : compress(content.getBytes(Charset.forName("UTF-8")));
	}

	/**
	 * Gzip, as the web API receives it with Content-Encoding gzip. Null in or failure gives null.
	 */
	public static byte[] compress(byte[] content) {
		if (content == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(content.length / 2 + 64);
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(content);
			// close() finishes the deflate data and writes the gzip trailer, so the buffer only
			// holds a complete stream once it has run.
			gzip.close();
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "compress " + e.getLocalizedMessage());
			return null;
		}
	}
}
