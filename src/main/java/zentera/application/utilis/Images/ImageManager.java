/*
 * Decodes, crops, scales, rotates, blurs and JPEG-encodes bitmaps, mostly for images reached
 * through a content uri. Reading takes two passes: getImageOptions reads only the bounds, and
 * readImage picks a power-of-two subsample from them and opens the stream again to decode. The
 * Compression and thumbnail methods pass a decoded bitmap through fit, a square crop or a rotation
 * into compress, which walks JPEG quality and then the size down until the bytes fit.
 */
package zentera.application.utilis.Images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import zentera.application.utilis.Log;

public class ImageManager {
	private static final String TAG = "ImageManager";
	private static final int COMPRESSION_MAX_SIDE = 1600;
	private static final int THUMB_SIZE = 128;

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap Byte2Bitmap(byte[] data) {
		// Null or empty data gives null without calling the decoder; data the decoder cannot read
		// also gives null.
		return data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Bitmap String2Bitmap(String base64) {
		try {
			// Malformed base64 makes decode throw, which ends in null as well.
			return Byte2Bitmap(Base64.decode(base64, Base64.DEFAULT));
		} catch (Exception e) {
			return null;
		}
	}

	/** Size of the image at uri, without decoding it; null when it cannot be read. */
	public static BitmapFactory.Options getImageOptions(Context context, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With bounds only, decodeStream allocates no pixels and just fills outWidth and
		// outHeight.
		options.inJustDecodeBounds = true;
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(is, null, options);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "getImageOptions " + e.getLocalizedMessage());
			return null;
		}
		// The decoder leaves non-positive sizes when the data is not an image, so these give null
		// too.
		return options.outWidth > 0 && options.outHeight > 0 ? options : null;
	}

	/** Decodes the image at uri, subsampled as far as it stays at least width x height. */
	public static Bitmap readImage(Context context, Uri uri, int width, int height) {
		BitmapFactory.Options options = getImageOptions(context, uri);
		if (options == null)
			return null;
		int sample = 1;
		// Doubles the sample while halving once more still covers the target: 4000x3000 for
		// 1000x700 goes 1, 2, then 4 (1000x750), and stops since 8 would give 500 wide; a
		// non-positive target keeps sample 1.
		while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
			sample *= 2;
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inSampleSize = sample;
		try {
			// Opened again because the bounds pass consumed the first stream.
			InputStream is = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(is, null, decode);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "readImage " + e.getLocalizedMessage());
			return null;
		}
	}

	public static Bitmap ReadSquareImage(Context context, Uri uri, int size) {
		Bitmap image = readImage(context, uri, size, size);
		// readImage returns at least size x size when the source allows, the centre square is cut
		// out and then scaled to exactly size x size, upscaling smaller sources.
		return image == null ? null : ResizeImage(CropSquareImage(image), size, size);
	}

	public static Bitmap CropSquareImage(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// A square bitmap is returned itself, not a copy, so callers may get back the object they
		// passed.
		if (bitmap.getWidth() == bitmap.getHeight())
			return bitmap;
		// Centre crop: a 300x200 bitmap gives side 200 at x offset 50 and y offset 0.
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}

	public static Bitmap ResizeImage(Bitmap bitmap, int width, int height) {
		if (bitmap.getWidth() == width && bitmap.getHeight() == height)
			return bitmap;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap RotateImage(Bitmap bitmap, float degrees) {
		// Any multiple of 360, negative ones included, returns the bitmap itself.
		if (degrees % 360 == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** The image at uri as JPEG of at most maxBytes, scaled to a side of at most 1600 px first. */
	public static byte[] Compression(Context context, Uri uri, int maxBytes) {
		Bitmap image = readImage(context, uri, COMPRESSION_MAX_SIDE, COMPRESSION_MAX_SIDE);
		// readImage only subsamples by powers of two, so a side can stay up to nearly twice 1600;
		// a 3000 px side keeps sample 1 and fit then brings it to 1600.
		return image == null ? null : compress(fit(image, COMPRESSION_MAX_SIDE), maxBytes);
	}

	/** The image as JPEG of at most maxBytes, turned by rotation degrees first. */
	public static byte[] Compression(Context context, byte[] image, int maxBytes, float rotation) {
		Bitmap bitmap = Byte2Bitmap(image);
		return bitmap == null ? null : compress(RotateImage(bitmap, rotation), maxBytes);
	}

	// Lowers the JPEG quality, then the size, until the bytes fit.
	private static byte[] compress(Bitmap bitmap, int maxBytes) {
		while (true) {
			// Tries qualities 90, 75, 60, 45 and 30 before shrinking.
			for (int quality = 90; quality >= 30; quality -= 15) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
				// Below 16 px on a side the last encoding is returned even when it is over
				// maxBytes, which is what ends the loop for any limit.
				if (out.size() <= maxBytes || bitmap.getWidth() < 16 || bitmap.getHeight() < 16)
					return out.toByteArray();
			}
			// Each round scales to three quarters: 1600x1200, then 1200x900, then 900x675.
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 / 4, bitmap.getHeight() * 3 / 4, true);
		}
	}

	private static Bitmap fit(Bitmap bitmap, int maxSide) {
		int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (side <= maxSide)
			return bitmap;
		// Keeps the aspect with integer maths: 3000x2000 for 1600 gives 1600x1066.
		return ResizeImage(bitmap, bitmap.getWidth() * maxSide / side, bitmap.getHeight() * maxSide / side);
	}

	public static byte[] getThumbForChatMessageImage(Context context, byte[] image) {
		Bitmap bitmap = Byte2Bitmap(image);
		// 8 << 10 is 8192 bytes: a thumbnail whose longest side is at most 128 px, held to 8 KiB
		// unless shrinking passes the 16 px floor.
		return bitmap == null ? null : compress(fit(bitmap, THUMB_SIZE), 8 << 10);
	}

	public static byte[] getThumbForPubsub(Context context, Uri uri) {
		Bitmap bitmap = ReadSquareImage(context, uri, THUMB_SIZE);
		return bitmap == null ? null : compress(bitmap, 8 << 10);
	}

	public static boolean SaveImage(Context context, Bitmap bitmap, Uri uri) {
		return SaveImage(context, bitmap, uri, false);
	}

	/** Writes the bitmap as JPEG to the file of uri; recycle frees the bitmap afterwards. */
	public static boolean SaveImage(Context context, Bitmap bitmap, Uri uri, boolean recycle) {
		try {
			// The uri's path is taken as a local file path, and missing parent folders are made
			// first.
			File file = new File(uri.getPath());
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
				if (recycle)
					bitmap.recycle();
			}
		} catch (Exception e) {
			Log.e(TAG, "SaveImage " + e.getLocalizedMessage());
			return false;
		}
	}

	/** A box blur of the given radius, run twice; the source bitmap is left as it is. */
	public static Bitmap FastBlur(Bitmap source, int radius) {
		int w = source.getWidth(), h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		// Each pass blurs rows, then blurs columns by transposing, blurring rows and transposing
		// back; two box passes together give a smoother, tent-shaped falloff than one.
		for (int pass = 0; pass < 2; pass++) {
			pixels = blur(pixels, w, h, radius);
			// A transposed w x h image is h pixels wide and w high, so the inner blur gets h and w
			// swapped.
			pixels = transpose(blur(transpose(pixels, w, h), h, w, radius), h, w);
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	// Horizontal box blur of each row.
	private static int[] blur(int[] in, int w, int h, int r) {
		int[] out = new int[in.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the row ends and n counts only the pixels summed: with
				// radius 2, x = 0 averages columns 0 to 2 with n = 3.
				for (int k = Math.max(0, x - r); k <= Math.min(w - 1, x + r); k++, n++) {
					int p = in[y * w + k];
					// The unsigned shift keeps alpha in 0..255 although the pixel int is signed.
					a += p >>> 24;
					red += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				// With radius 0 each window is one pixel, so a pass just copies the row.
				out[y * w + x] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return out;
	}

	/**
	 * Pixel (x, y) of a w-wide image goes to row x, column y of an h-wide one.
	 */
	private static int[] transpose(int[] in, int w, int h) {
		int[] out = new int[in.length];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				out[x * h + y] = in[y * w + x];
		return out;
	}
}
