/*
 * Draws a track and a round thumb for a progress value from 0 to 1 and lets touch set it. The
 * track is inset by the thumb radius at both ends, so drawing and touch share one mapping between
 * x and progress. Every down, move and up sets the progress from the finger and passes it to the
 * delegate when one is set.
 */
package zentera.application.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The playback position of the video editor: a line with a round thumb, progress 0 to 1. Dragging
 * the thumb tells the delegate.
 */
public class VideoSeekBarView extends View {

	public interface SeekBarDelegate {
		void onSeekBarDrag(float progress);
	}

	/**
	 * Public and may stay null, in which case touches only move the thumb.
	 */
	public SeekBarDelegate delegate;

	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mProgress;
	private float mThumbRadius;

	public VideoSeekBarView(Context context) {
		this(context, null);
	}

	public VideoSeekBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoSeekBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		mThumbRadius = 8 * density;
		mLinePaint.setColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
		mLinePaint.setStrokeWidth(2 * density);
		mThumbPaint.setColor(Color.WHITE);
	}

	public void setProgress(float progress) {
		// Out-of-range values are clamped, so a touch past either end pins the progress to 0 or 1.
		mProgress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	public float getProgress() {
		return mProgress;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			// During a drag the parent may not intercept; the up releases it.
			getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
			// With width 216 and an 8-pixel radius the track is 200 long, so x = 108 gives (108 -
			// 8) / 200 = 0.5.
			setProgress((event.getX() - mThumbRadius) / (getWidth() - 2 * mThumbRadius));
			if (delegate != null)
				delegate.onSeekBarDrag(mProgress);
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		float x = mThumbRadius + mProgress * (getWidth() - 2 * mThumbRadius);
		canvas.drawLine(mThumbRadius, y, getWidth() - mThumbRadius, y, mLinePaint);
		canvas.drawCircle(x, y, mThumbRadius, mThumbPaint);
	}
}
