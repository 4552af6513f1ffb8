/*
 * Loads bitmaps for ImageViews on three worker threads and keeps them in a memory cache keyed by
 * size, kind and uri. display records the key as the view's latest wish, then either shows a
 * cached bitmap at once or shows the placeholder and submits a task. The task decodes through
 * ImageManager.readImage or grabs a video frame, caches the result and posts to the main thread,
 * which shows it only if the view still wants that key. removePhotoFromQueue undoes both the
 * pending task and the cached sizes of one uri.
 */
package zentera.application.utilis.Images;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import zentera.application.utilis.Log;

/**
 * Loads images (or a video's first frame) off the UI thread into ImageViews, keeping the
 * bitmaps in a memory cache. A view shows the placeholder until its latest request is loaded.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private final Context mContext;
	/**
	 * Measured in bytes through sizeOf and capped at an eighth of the heap limit; with a 256 MB
	 * maxMemory, bitmaps totalling at most 32 MB stay cached.
	 */
	private final LruCache<String, Bitmap> mCache;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Latest key asked for per view, checked before a loaded bitmap is shown so a reused view does
	 * not get an earlier request's image; weak keys let views that are gone be collected.
	 */
	private final Map<ImageView, String> mViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * One pending task per uri; a second request for the same uri replaces the entry, so only the
	 * newer Future can then be cancelled here.
	 */
	private final Map<Uri, Future<?>> mQueue = new ConcurrentHashMap<>();

	public ImageLoader(Context context) {
		// Holds the application context when there is one, so a loader that outlives a screen does
		// not hold that Activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public void DisplayImage(Uri uri, ImageView imageView, int width, int height, Bitmap placeholder) {
		display(uri, imageView, width, height, placeholder, 0, false);
	}

	public void DisplayImage(Uri uri, ImageView imageView, int width, int height, int placeholderRes) {
		display(uri, imageView, width, height, null, placeholderRes, false);
	}

	public void DisplayImageForVideo(Uri uri, ImageView imageView, int width, int height, Bitmap placeholder) {
		display(uri, imageView, width, height, placeholder, 0, true);
	}

	public void DisplayImageForVideo(Uri uri, ImageView imageView, int width, int height, int placeholderRes) {
		display(uri, imageView, width, height, null, placeholderRes, true);
	}

	public void removePhotoFromQueue(Uri uri) {
		if (uri == null)
			return;
		Future<?> task = mQueue.remove(uri);
		// cancel(false) stops a task that has not started; one already decoding runs to its end.
		if (task != null)
			task.cancel(false);
		// Every key ends with the uri text, so this drops each size and both the image and the
		// video form; iterating a snapshot lets entries be removed from the live cache meanwhile.
		for (String key : mCache.snapshot().keySet()) {
			if (key.endsWith(uri.toString()))
				mCache.remove(key);
		}
	}

	public void clearCache() {
		mCache.evictAll();
	}

	private void display(final Uri uri, final ImageView imageView, final int width, final int height,
			Bitmap placeholder, int placeholderRes, final boolean video) {
		if (imageView == null)
			return;
		// For a 200 x 100 request the key is "200x100:" followed by the uri, or "200x100v:" for a
		// video frame, so each size and kind is cached on its own.
		final String key = width + "x" + height + (video ? "v:" : ":") + uri;
		// Recorded before the cache check so an older task still running for this view sees a
		// different key and leaves the view alone.
		mViews.put(imageView, key);
		// A null uri skips the cache and the task and only shows the placeholder.
		Bitmap cached = uri == null ? null : mCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (placeholderRes != 0)
			imageView.setImageResource(placeholderRes);
		else
			imageView.setImageBitmap(placeholder);
		if (uri == null)
			return;
		mQueue.put(uri, mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = video ? readVideoFrame(uri, width, height) : ImageManager.readImage(mContext, uri, width, height);
				mQueue.remove(uri);
				if (bitmap == null)
					return;
				mCache.put(key, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread; if the view was bound to another key meanwhile,
						// the bitmap stays only in the cache.
						if (key.equals(mViews.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		}));
	}

	private Bitmap readVideoFrame(Uri uri, int width, int height) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mContext, uri);
			Bitmap frame = retriever.getFrameAtTime();
			// Without a positive target size the frame comes back at full size.
			if (frame == null || width <= 0 || height <= 0)
				return frame;
			// The larger ratio keeps the frame covering the target: a 1920x1080 frame for 200x200
			// gives max(0.104, 0.185) = 0.185 and a 356x200 result, while a frame already no
			// bigger than needed (scale >= 1) is returned as is.
			float scale = Math.max((float) width / frame.getWidth(), (float) height / frame.getHeight());
			return scale >= 1 ? frame : Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
		} catch (Exception e) {
			Log.e(TAG, "readVideoFrame " + e.getLocalizedMessage());
			return null;
		} finally {
			// Released in finally so native resources go even after a failure; its own errors are
			// swallowed so they cannot replace the result.
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
