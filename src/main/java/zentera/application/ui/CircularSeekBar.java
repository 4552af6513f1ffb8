/*
 * A round progress view. setProgress clamps the value and asks for a redraw, and onDraw paints a
 * full grey ring with a rounded blue arc over it. The arc's length is proportional to the progress
 * and it runs clockwise from twelve o'clock.
 */
package zentera.application.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress view: a grey ring with an arc for the progress, 0 to 100, starting at the top.
 */
public class CircularSeekBar extends View {

	private static final int MAX = 100;

	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mProgress;

	public CircularSeekBar(Context context) {
		this(context, null);
	}

	public CircularSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 3dp in pixels, shared by the ring and the arc so they overlap exactly.
		float stroke = 3 * getResources().getDisplayMetrics().density;
		mTrackPaint.setStyle(Paint.Style.STROKE);
		mTrackPaint.setStrokeWidth(stroke);
		mTrackPaint.setColor(Color.LTGRAY);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(stroke);
		mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		mProgressPaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
	}

	public void setProgress(int progress) {
		// Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = mTrackPaint.getStrokeWidth() / 2;
		// The oval is a square sized by the smaller padded side. It is inset by half the stroke so
		// the stroke is not cut at the edges.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		mOval.set(getPaddingLeft() + inset, getPaddingTop() + inset, getPaddingLeft() + size - inset, getPaddingTop() + size - inset);
		canvas.drawOval(mOval, mTrackPaint);
		// -90 degrees is twelve o'clock. With progress 25 the sweep is 360 × 25 / 100 = 90
		// degrees, ending at three o'clock.
		canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mProgressPaint);
	}
}
