/*
 * Shows a strip of thumbnails from a video with two handles that mark a range between 0 and 1.
 * setVideoPath resets the handles and drops the thumbnails. The next draw that has a size starts a
 * background thread, which fills the frame list while drawing reads it. A touch down picks the
 * nearer handle; moves then update that handle, keep it MIN_GAP away from the other, and report it
 * to the delegate.
 */
package zentera.application.ui.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zentera.application.utilis.Log;

/**
 * The trim bar of the video editor: a strip of frames of the video with a left and a right handle
 * (0 to 1 of its length); the part outside the handles is dimmed. Moving a handle tells the
 * delegate.
 */
public class VideoTimelineView extends View {

	private static final String TAG = "VideoTimelineView";
	/**
	 * The handles never come closer than 2% of the length, so the range is never empty.
	 */
	private static final float MIN_GAP = 0.02f;

	public interface VideoTimelineViewDelegate {
		void onLeftProgressChanged(float progress);

		void onRifhtProgressChanged(float progress);
	}

	private VideoTimelineViewDelegate mDelegate;
	private String mVideoPath;
	/**
	 * Copy-on-write, so drawing on the UI thread can iterate while the loader thread adds frames.
	 */
	private final List<Bitmap> mFrames = new CopyOnWriteArrayList<Bitmap>();
	/**
	 * Loading starts once per path; setVideoPath clears this so a new path loads again.
	 */
	private boolean mFramesRequested;
	private float mLeftProgress = 0f;
	private float mRightProgress = 1f;
	private int mDragging = -1; // 0 left handle, 1 right handle
	private final Paint mDimPaint = new Paint();
	private final Paint mHandlePaint = new Paint();
	private float mHandleWidth;

	public VideoTimelineView(Context context) {
		this(context, null);
	}

	public VideoTimelineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoTimelineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHandleWidth = 12 * getResources().getDisplayMetrics().density;
		mDimPaint.setColor(Color.argb(0x99, 0, 0, 0));
		mHandlePaint.setColor(Color.WHITE);
	}

	public void setDelegate(VideoTimelineViewDelegate delegate) {
		mDelegate = delegate;
	}

	public void setVideoPath(String path) {
		mVideoPath = path;
		mFrames.clear();
		mFramesRequested = false;
		mLeftProgress = 0f;
		mRightProgress = 1f;
		invalidate();
	}

	public float getLeftProgress() {
		return mLeftProgress;
	}

	public float getRightProgress() {
		return mRightProgress;
	}

	/**
	 * Progress 0 is the inner edge of the left handle area and 1 that of the right, the same
	 * mapping onTouchEvent uses.
	 */
	private float toX(float progress) {
		return mHandleWidth + progress * (getWidth() - 2 * mHandleWidth);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float progress = Math.max(0f, Math.min(1f, (event.getX() - mHandleWidth) / (getWidth() - 2 * mHandleWidth)));
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				float left = Math.abs(event.getX() - toX(mLeftProgress)), right = Math.abs(event.getX() - toX(mRightProgress));
				// The nearer handle is taken when it is within three handle widths; on a tie the
				// right handle wins, and a down away from both is not consumed.
				mDragging = Math.min(left, right) > 3 * mHandleWidth ? -1 : left < right ? 0 : 1;
				getParent().requestDisallowInterceptTouchEvent(mDragging >= 0);
				return mDragging >= 0;
			case MotionEvent.ACTION_MOVE:
				if (mDragging == 0) {
					// The left handle cannot pass the right one less the gap: with right at 0.5, a
					// drag to 0.6 leaves left at 0.48.
					mLeftProgress = Math.min(progress, mRightProgress - MIN_GAP);
					if (mDelegate != null)
						mDelegate.onLeftProgressChanged(mLeftProgress);
				} else if (mDragging == 1) {
					mRightProgress = Math.max(progress, mLeftProgress + MIN_GAP);
					if (mDelegate != null)
						mDelegate.onRifhtProgressChanged(mRightProgress);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Ending the gesture drops the handle, so moves do nothing until the next down
				// picks one.
				mDragging = -1;
				return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Loading waits for the first draw with a size, since the thumbnail count and size depend
		// on it.
		if (!mFramesRequested && mVideoPath != null && getWidth() > 0 && getHeight() > 0)
			loadFrames();
		int x = (int) mHandleWidth;
		for (Bitmap frame : mFrames) {
			canvas.drawBitmap(frame, x, 0, null);
			x += frame.getWidth();
		}
		float l = toX(mLeftProgress), r = toX(mRightProgress);
		// Only the parts outside the range are dimmed; the left handle is drawn just before l and
		// the right one just after r, so neither covers the kept range.
		canvas.drawRect(mHandleWidth, 0, l, getHeight(), mDimPaint);
		canvas.drawRect(r, 0, getWidth() - mHandleWidth, getHeight(), mDimPaint);
		canvas.drawRect(l - mHandleWidth, 0, l, getHeight(), mHandlePaint);
		canvas.drawRect(r, 0, r + mHandleWidth, getHeight(), mHandlePaint);
	}

	/** Takes one frame per square of the strip, off the UI thread. */
	private void loadFrames() {
		mFramesRequested = true;
		final String path = mVideoPath;
		final int height = getHeight();
		// As many squares of the view's height as fit the strip, at least one, widened to fill it:
		// a 624-wide view with 12-pixel handles and height 100 gives 6 frames 100 pixels wide.
		final int count = Math.max(1, (int) ((getWidth() - 2 * mHandleWidth) / height));
		final int width = (int) ((getWidth() - 2 * mHandleWidth) / count);
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(path);
					long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					// Stops once the path changes, so no more frames of the old video are added.
					for (int i = 0; i < count && path.equals(mVideoPath); i++) {
						// The duration is in milliseconds and getFrameAtTime takes microseconds;
						// frame i is taken at i/count of the video, starting at 0.
						Bitmap frame = retriever.getFrameAtTime(duration * 1000L * i / count);
						if (frame != null)
							mFrames.add(Bitmap.createScaledBitmap(frame, width, height, true));
					}
				} catch (Exception e) {
					// Any failure, including a missing duration, is logged, and the frames already
					// added stay.
					Log.e(TAG, "frames of " + path + ": " + e);
				} finally {
					try {
						retriever.release();
					} catch (Exception e) {
						Log.e(TAG, "release " + e);
					}
				}
				// postInvalidate because this runs off the UI thread; it also redraws after a
				// failure.
				postInvalidate();
			}
		}).start();
	}
}
