/*
 * Lets the user pick a region of a bitmap by moving and resizing a frame drawn over it, and cuts
 * that region out. The frame is kept in bitmap pixels; drawing and hit testing map it to the
 * screen through the image matrix plus padding, and finger moves are divided by the image scale on
 * the way back. setImageBitmap, rotateImage and setCropMode all end in resetFrame, so each of them
 * replaces whatever frame the user set with a new centred one. ACTION_DOWN decides whether a
 * gesture moves the frame, resizes it or is ignored, and the moves that follow act on that choice.
 */
package zentera.application.ui.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Shows an image with a crop frame over it: a drag inside the frame moves it, a drag at a corner
 * resizes it (kept square in CIRCLE mode). getCroppedBitmap gives the part of the image inside the
 * frame, cut to a circle in CIRCLE mode.
 */
public class CropImageView extends ImageView {

	public enum CropMode {
		RATIO_FREE, CIRCLE
	}

	public enum RotateDegrees {
		/**
		 * The only rotation offered; rotateImage turns the bitmap by mValue degrees.
		 */
		ROTATE_90D(90);

		private final int mValue;

		RotateDegrees(int value) {
			mValue = value;
		}
	}

	private Bitmap mBitmap;
	private CropMode mCropMode = CropMode.RATIO_FREE;
	private ProgressBar mProgressBar;
	/** The frame in the bitmap's own pixels. */
	private final RectF mFrame = new RectF();
	private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private float mTouchRange;
	private int mCorner; // -1 moving, 0..3 corner (bit 0: right, bit 1: bottom), -2 none
	private float mLastX, mLastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.FIT_CENTER);
		// A corner is grabbed within 24dp of the touch, and the same distance, turned into bitmap
		// pixels, is the smallest frame side resizeFrame allows.
		mTouchRange = 24 * getResources().getDisplayMetrics().density;
		// Semi-transparent black laid over the image outside the frame.
		mDimPaint.setColor(Color.argb(0x88, 0, 0, 0));
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mFramePaint.setColor(Color.WHITE);
	}

	/** The bar shows while no image is there. */
	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
		// The argument must not be null, since its visibility is set at once.
		mProgressBar.setVisibility(mBitmap == null ? View.VISIBLE : View.GONE);
	}

	public void setCropMode(CropMode mode) {
		mCropMode = mode;
		// Changing the mode throws away the current frame for a new centred one.
		resetFrame();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (mProgressBar != null)
			mProgressBar.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
		// Runs after super so the new bitmap is in place; a null bitmap keeps the old frame, but
		// nothing is drawn or touched while there is no bitmap.
		resetFrame();
	}

	public void rotateImage(RotateDegrees degrees) {
		if (mBitmap == null)
			return;
		Matrix m = new Matrix();
		m.postRotate(degrees.mValue);
		// Goes through setImageBitmap, so the rotated copy replaces mBitmap, the frame is reset to
		// it and the progress bar is updated.
		setImageBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true));
	}

	/** May be called off the UI thread; null without an image. */
	public Bitmap getCroppedBitmap() {
		if (mBitmap == null)
			return null;
		// Rounding, then clamping to the bitmap edge and to at least one pixel: a frame from 100.4
		// with width 300.6 on a 400-pixel-wide bitmap gives left 100 and width min(301, 300) =
		// 300.
		int left = Math.round(mFrame.left), top = Math.round(mFrame.top);
		int width = Math.max(1, Math.min(Math.round(mFrame.width()), mBitmap.getWidth() - left));
		int height = Math.max(1, Math.min(Math.round(mFrame.height()), mBitmap.getHeight() - top));
		Bitmap cropped = Bitmap.createBitmap(mBitmap, left, top, width, height);
		if (mCropMode != CropMode.CIRCLE)
			return cropped;
		// Drawing the crop through a shader into an oval on a fresh ARGB_8888 bitmap leaves the
		// corners outside the circle transparent.
		Bitmap round = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(round).drawOval(new RectF(0, 0, width, height), paint);
		return round;
	}

	/** A frame of 80% of the image, centred; square in CIRCLE mode. */
	private void resetFrame() {
		if (mBitmap == null)
			return;
		// For a 1000 by 600 bitmap this is 800 by 480; in CIRCLE mode both become 480, so the
		// frame runs from (260, 60) to (740, 540).
		float w = mBitmap.getWidth() * 0.8f, h = mBitmap.getHeight() * 0.8f;
		if (mCropMode == CropMode.CIRCLE)
			w = h = Math.min(w, h);
		mFrame.set((mBitmap.getWidth() - w) / 2, (mBitmap.getHeight() - h) / 2, (mBitmap.getWidth() + w) / 2, (mBitmap.getHeight() + h) / 2);
		invalidate();
	}

	private RectF frameOnScreen() {
		RectF r = new RectF(mFrame);
		// Bitmap pixels become view pixels through the matrix FIT_CENTER sets, then are shifted by
		// the padding, which that matrix does not include.
		getImageMatrix().mapRect(r);
		r.offset(getPaddingLeft(), getPaddingTop());
		return r;
	}

	private float imageScale() {
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		// FIT_CENTER scales both axes alike, so the x scale serves for both; a non-positive value
		// falls back to 1 so callers never divide by zero.
		return values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null)
			return;
		RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		getImageMatrix().mapRect(image);
		image.offset(getPaddingLeft(), getPaddingTop());
		RectF frame = frameOnScreen();
		mPath.reset();
		// With even-odd fill the frame is cut out of the image rectangle, so only the ring between
		// the image edge and the frame is darkened.
		mPath.setFillType(Path.FillType.EVEN_ODD);
		mPath.addRect(image, Path.Direction.CW);
		if (mCropMode == CropMode.CIRCLE)
			mPath.addOval(frame, Path.Direction.CW);
		else
			mPath.addRect(frame, Path.Direction.CW);
		canvas.drawPath(mPath, mDimPaint);
		// The rectangle outline is drawn in both modes; CIRCLE mode adds the circle inscribed in
		// it.
		canvas.drawRect(frame, mFramePaint);
		if (mCropMode == CropMode.CIRCLE)
			canvas.drawOval(frame, mFramePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null)
			return false;
		float scale = imageScale();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				RectF frame = frameOnScreen();
				mCorner = -2;
				// Corners are tried in order 0 to 3 and a later match wins, so on a small frame
				// with several corners in range the last one is taken; corners are checked before
				// the inside, so a touch near a corner resizes rather than moves.
				for (int i = 0; i < 4; i++) {
					float x = (i & 1) == 0 ? frame.left : frame.right, y = (i & 2) == 0 ? frame.top : frame.bottom;
					if (Math.abs(event.getX() - x) < mTouchRange && Math.abs(event.getY() - y) < mTouchRange)
						mCorner = i;
				}
				if (mCorner == -2 && frame.contains(event.getX(), event.getY()))
					mCorner = -1;
				mLastX = event.getX();
				mLastY = event.getY();
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(mCorner != -2);
				return mCorner != -2;
			case MotionEvent.ACTION_MOVE:
				// Screen pixels become bitmap pixels: at a scale of 0.5, a 30-pixel finger move
				// moves the frame 60 bitmap pixels.
				float dx = (event.getX() - mLastX) / scale, dy = (event.getY() - mLastY) / scale;
				mLastX = event.getX();
				mLastY = event.getY();
				if (mCorner == -1)
					moveFrame(dx, dy);
				else if (mCorner >= 0)
					resizeFrame(dx, dy);
				invalidate();
				return true;
		}
		return true;
	}

	private void moveFrame(float dx, float dy) {
		// The step is cut so the frame stays inside the bitmap: with left at 10, a step of -30
		// becomes -10 and the frame stops at the edge.
		dx = Math.max(-mFrame.left, Math.min(dx, mBitmap.getWidth() - mFrame.right));
		dy = Math.max(-mFrame.top, Math.min(dy, mBitmap.getHeight() - mFrame.bottom));
		mFrame.offset(dx, dy);
	}

	private void resizeFrame(float dx, float dy) {
		boolean right = (mCorner & 1) != 0, bottom = (mCorner & 2) != 0;
		RectF f = new RectF(mFrame);
		if (right) f.right += dx; else f.left += dx;
		if (bottom) f.bottom += dy; else f.top += dy;
		if (mCropMode == CropMode.CIRCLE) {
			// In CIRCLE mode the candidate is made square on its larger side, growing away from
			// the fixed opposite corner.
			float side = Math.max(f.width(), f.height());
			if (right) f.right = f.left + side; else f.left = f.right - side;
			if (bottom) f.bottom = f.top + side; else f.top = f.bottom - side;
		}
		// A candidate smaller than the touch range on screen, or reaching outside the bitmap, is
		// dropped whole, so the frame keeps its last state until the finger comes back within
		// bounds.
		float min = mTouchRange / imageScale();
		if (f.width() >= min && f.height() >= min && f.left >= 0 && f.top >= 0
				&& f.right <= mBitmap.getWidth() && f.bottom <= mBitmap.getHeight())
			mFrame.set(f);
	}
}
