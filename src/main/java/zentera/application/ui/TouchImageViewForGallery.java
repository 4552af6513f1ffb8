/*
 * Full-screen gallery image whose whole placement lives in one Matrix, applied through the MATRIX
 * scale type. fit computes the scale at which the image just fits and makes it the minimum; zoom
 * scales about a point within fit to 4× fit. apply then centres the image or closes gaps after
 * every change. Touch events feed a pinch detector and a gesture detector that drive these
 * methods. The view keeps every touch, and it tells the parent not to intercept while the image is
 * zoomed.
 */
package zentera.application.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for the full-screen gallery: the image fits the view, pinch or double tap zooms it
 * (up to 4x), a drag pans the zoomed image, a single tap is a click.
 */
public class TouchImageViewForGallery extends ImageView {

	private static final float MAX_ZOOM = 4f;

	/**
	 * Scale at which the whole image fits. It is the lower bound of zoom and the baseline for
	 * isZoomed.
	 */
	private Matrix mMatrix;
	private float mFitScale = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageViewForGallery(Context context) {
		this(context, null);
	}

	public TouchImageViewForGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchImageViewForGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMatrix = new Matrix();
		// Without the MATRIX scale type, ImageView ignores setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to report scrolls and taps.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Fires only when no second tap follows, so a double tap is never also a click.
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap toggles between fitting and 2× the current scale around the tap
				// point.
				if (isZoomed())
					fit();
				else
					zoom(2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The scroll distances are the previous position minus the current one, so they
				// are negated to move the image with the finger.
				mMatrix.postTranslate(-dx, -dy);
				apply();
				return true;
			}
		});
		// Here the width is still 0, so fit returns at once; the real fit happens in
		// onSizeChanged.
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// a zoomed image keeps the drags, so the pager around it does not turn the page
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(isZoomed());
		// Always true, so every event of a gesture comes back to this view.
		return true;
	}

	private boolean isZoomed() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// A 1% margin keeps float rounding at fit scale from counting as zoom. With fit 0.5, only
		// scales above 0.505 are zoomed.
		return values[Matrix.MSCALE_X] > mFitScale * 1.01f;
	}

	private void fit() {
		Drawable d = getDrawable();
		// mMatrix is checked because the ImageView constructor can set a drawable before this
		// class assigns the matrix.
		if (mMatrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		// A 1080×1920 view showing a 2160×1440 image gives min(0.5, 1.33) = 0.5, so the image is
		// drawn at 1080×720.
		mFitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(mFitScale, mFitScale);
		apply();
	}

	private void zoom(float factor, float x, float y) {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// The wanted scale is clamped, then factor is recomputed as the step actually allowed.
		// With fit 0.5, a current scale of 1.8 and factor 2, the wanted 3.6 is capped at 2.0, so
		// the step is 2.0 / 1.8 ≈ 1.11.
		float scale = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM, values[Matrix.MSCALE_X] * factor));
		factor = scale / values[Matrix.MSCALE_X];
		mMatrix.postScale(factor, factor, x, y);
		apply();
	}

	/** Centres the image on each axis where it is smaller than the view, else closes any gap. */
	private void apply() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		// Take a 1080-wide view and an image spanning 50 to 2210. Then max(1080 − 2210, min(0,
		// −50)) = −50, which moves the left edge to 0.
		float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
				: Math.max(getWidth() - r.right, Math.min(0, -r.left));
		float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
				: Math.max(getHeight() - r.bottom, Math.min(0, -r.top));
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
