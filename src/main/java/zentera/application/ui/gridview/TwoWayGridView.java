/*
 * Arranges every adapter child in a grid of equal cells sized by the largest measured child,
 * filling each line across the scroll axis before stepping along it. onMeasure first rebuilds the
 * children if the data changed, measures them, and derives the number of lines from an exact size
 * across the axis. onLayout and getContentLength then rely on the cell size and line count that
 * onMeasure stored.
 */
package zentera.application.ui.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of equal cells (the size of the largest child). Scrolling horizontally it fills columns of
 * as many rows as its given height holds (one when its height wraps); vertically, rows of as many
 * columns as its width holds.
 */
public class TwoWayGridView extends TwoWayAbsListView {

	private int mCellWidth, mCellHeight, mLines = 1;

	public TwoWayGridView(Context context) {
		super(context);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		fillFromAdapter();
		int padH = getPaddingLeft() + getPaddingRight(), padV = getPaddingTop() + getPaddingBottom();
		mCellWidth = mCellHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Across the axis children get the usual spec from the parent; along it, childSpec
			// applies.
			child.measure(childSpec(widthSpec, padH, lp.width, mHorizontal), childSpec(heightSpec, padV, lp.height, !mHorizontal));
			mCellWidth = Math.max(mCellWidth, child.getMeasuredWidth());
			mCellHeight = Math.max(mCellHeight, child.getMeasuredHeight());
		}
		int across = mHorizontal ? heightSpec : widthSpec, cell = mHorizontal ? mCellHeight : mCellWidth;
		// Horizontal with an exact height of 500, vertical padding 20 and cells 120 high gives 480
		// / 120 = 4 rows; any other spec mode gives 1.
		mLines = MeasureSpec.getMode(across) == MeasureSpec.EXACTLY && cell > 0
				? Math.max(1, (MeasureSpec.getSize(across) - (mHorizontal ? padV : padH)) / cell) : 1;
		// Steps along the axis, rounded up: 10 children in 4 rows take 3 columns.
		int steps = (getChildCount() + mLines - 1) / mLines;
		int width = (mHorizontal ? steps : mLines) * mCellWidth + padH;
		int height = (mHorizontal ? mLines : steps) * mCellHeight + padV;
		setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
	}

	private static int childSpec(int parentSpec, int padding, int size, boolean scrolling) {
		if (!scrolling)
			return getChildMeasureSpec(parentSpec, padding, size);
		// Along the scroll axis a fixed size is kept exactly, while match_parent or wrap_content
		// are unbounded, so a child is never squeezed by the view's own length.
		return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			// Children fill a line across the axis first: scrolling horizontally with 4 rows,
			// child 5 lands in column 1, row 1.
			int line = i % mLines, step = i / mLines;
			int x = getPaddingLeft() + (mHorizontal ? step : line) * mCellWidth;
			int y = getPaddingTop() + (mHorizontal ? line : step) * mCellHeight;
			View child = getChildAt(i);
			// Each child keeps its measured size and sits at the top-left of its cell.
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

	@Override
	protected int getContentLength() {
		int steps = (getChildCount() + mLines - 1) / mLines;
		return mHorizontal ? steps * mCellWidth + getPaddingLeft() + getPaddingRight()
				: steps * mCellHeight + getPaddingTop() + getPaddingBottom();
	}
}
