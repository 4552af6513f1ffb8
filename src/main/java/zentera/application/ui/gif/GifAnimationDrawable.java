/*
 * Decodes every frame of a GIF into full-size bitmaps and adds them, with their delays, to this
 * AnimationDrawable. The constructor reads the whole stream, then walks the blocks after the
 * header and the global colour table. A graphic control extension is remembered for the next
 * image. Each image descriptor becomes a standalone GIF built from the header, that extension and
 * the image data, and the decoded result is drawn over a copy of the previous frame unless that
 * frame's disposal cleared it. A malformed block, an undecodable frame or a GIF with no images
 * ends construction with an IOException.
 */
package zentera.application.ui.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An AnimationDrawable holding the frames of a GIF. Each image block of the GIF is cut out into a
 * one-frame GIF, decoded with BitmapFactory and drawn over the previous frame.
 */
public class GifAnimationDrawable extends AnimationDrawable {

	private static final int DEFAULT_DELAY = 100;

	/**
	 * @param frames how many frames to keep, counted from the end (a countdown keeps its last
	 *               seconds); -1 keeps them all. The stream is closed.
	 */
	public GifAnimationDrawable(InputStream in, int frames) throws IOException {
		byte[] gif = readAll(in);
		// Thirteen bytes are the GIF header plus the logical screen descriptor; only the three
		// signature bytes are checked.
		if (gif.length < 13 || gif[0] != 'G' || gif[1] != 'I' || gif[2] != 'F')
			throw new IOException("not a GIF");
		// Logical screen width and height, read little-endian at offsets 6 and 8.
		int width = u16(gif, 6), height = u16(gif, 8);
		int head = 13 + colorTableSize(gif[10]);
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		List<Integer> delays = new ArrayList<Integer>();
		Bitmap previous = null;
		int pos = head, gce = -1, disposal = 0;
		// 0x3B is the GIF trailer, 0x21 starts an extension and 0x2C an image descriptor; the loop
		// also stops at the end of the data.
		while (pos < gif.length && gif[pos] != 0x3B) {
			if (gif[pos] == 0x21) {
				if ((gif[pos + 1] & 0xFF) == 0xF9)
					gce = pos;
				pos = skipSubBlocks(gif, pos + 2);
			} else if (gif[pos] == 0x2C) {
				int start = pos;
				// Skips the ten-byte descriptor, its local colour table and the LZW code size
				// byte, then the image data sub-blocks.
				pos = skipSubBlocks(gif, pos + 11 + colorTableSize(gif[pos + 9]));
				ByteArrayOutputStream one = new ByteArrayOutputStream();
				one.write(gif, 0, head);
				if (gce >= 0)
					one.write(gif, gce, 8);
				one.write(gif, start, pos - start);
				one.write(0x3B);
				Bitmap part = BitmapFactory.decodeByteArray(one.toByteArray(), 0, one.size());
				if (part == null)
					throw new IOException("undecodable GIF frame " + bitmaps.size());
				Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(frame);
				// disposal 2 and 3 of the previous frame leave an empty background
				if (previous != null && disposal < 2)
					canvas.drawBitmap(previous, 0, 0, null);
				canvas.drawBitmap(part, 0, 0, null);
				// The delay is in hundredths of a second, so 5 gives 50 ms; zero or a missing
				// extension falls back to DEFAULT_DELAY.
				int delay = gce >= 0 ? u16(gif, gce + 4) * 10 : 0;
				// Disposal sits in bits 2 to 4 of the packed byte and decides how the next frame
				// starts.
				disposal = gce >= 0 ? (gif[gce + 3] >> 2) & 7 : 0;
				bitmaps.add(frame);
				delays.add(delay > 0 ? delay : DEFAULT_DELAY);
				previous = frame;
				// An extension applies only to the image right after it.
				gce = -1;
			} else {
				throw new IOException("bad GIF block at " + pos);
			}
		}
		if (bitmaps.isEmpty())
			throw new IOException("GIF without frames");
		// Any count of 0 or below keeps all frames; with 10 frames and frames = 3, first is 7, so
		// frames 7, 8 and 9 are kept.
		int first = frames > 0 ? Math.max(0, bitmaps.size() - frames) : 0;
		for (int i = first; i < bitmaps.size(); i++)
			addFrame(new BitmapDrawable(Resources.getSystem(), bitmaps.get(i)), delays.get(i));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// A read returning 0 or -1 ends the loop; the finally block closes the stream even
			// when reading fails.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static int colorTableSize(byte flags) {
		// With the table flag set and size bits n, the table holds 2^(n+1) colours of 3 bytes
		// each: size bits 7 give 3 << 8 = 768.
		return (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
	}

	private static int skipSubBlocks(byte[] gif, int pos) {
		// Each sub-block starts with its length byte; a zero length ends the chain, and the
		// returned position is just past it.
		while (gif[pos] != 0)
			pos += (gif[pos] & 0xFF) + 1;
		return pos + 1;
	}

	private static int u16(byte[] b, int pos) {
		// Little-endian: bytes 0x40 and 0x01 give 320.
		return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8;
	}
}
