/*
 * Base for adapter views that keep every adapter item as a child and scroll along one axis by
 * plain drags. A change in the adapter's data only sets a flag and requests a layout. Subclasses
 * call fillFromAdapter while measuring, and it rebuilds all children when the flag is set. Touch
 * handling takes over drags that pass the touch slop along the axis and turns them into scrollTo
 * calls, clamped by the content length the subclass reports.
 */
package zentera.application.ui.gridview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * An AdapterView over a ListAdapter that scrolls along one axis, horizontal unless the layout sets
 * android:orientation="vertical". It holds a child for every item of the adapter (the lists shown
 * are short); subclasses place them.
 */
public abstract class TwoWayAbsListView extends AdapterView<ListAdapter> {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	/**
	 * Read from android:orientation; anything but vertical, including no value, means horizontal.
	 */
	protected boolean mHorizontal;
	private ListAdapter mAdapter;
	private boolean mDataChanged;
	private final int mTouchSlop;
	private float mLastTouch;
	/**
	 * The observer only marks the children stale; the rebuild waits for the next measure, so
	 * several changes in a row cost one rebuild.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public TwoWayAbsListView(Context context) {
		this(context, null);
	}

	public TwoWayAbsListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TwoWayAbsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation});
		mHorizontal = a.getInt(0, LinearLayout.HORIZONTAL) == LinearLayout.HORIZONTAL;
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer moves from the old adapter to the new one, so the old adapter no longer
		// triggers layouts here.
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		mDataChanged = true;
		// A new adapter always starts scrolled to the beginning.
		scrollTo(0, 0);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Builds the children anew from the adapter after a change of its data. */
	protected void fillFromAdapter() {
		if (!mDataChanged)
			return;
		mDataChanged = false;
		// Every child is discarded and the adapter is asked for a fresh view per item with no
		// recycling; a null adapter leaves the view empty.
		removeAllViewsInLayout();
		for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// An item view without layout params gets wrap_content on both axes.
			addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
		}
	}

	/** The length of all the children along the scrolling axis, padding included. */
	protected abstract int getContentLength();

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Any non-null params are accepted as they are, so the params adapter views bring are
		// kept.
		return p != null;
	}

	private float position(MotionEvent event) {
		return mHorizontal ? event.getX() : event.getY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastTouch = position(event);
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(position(event) - mLastTouch) > mTouchSlop) {
			mLastTouch = position(event);
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			int viewLength = mHorizontal ? getWidth() : getHeight();
			// Scroll stays between 0 and the content length minus the view length: content 1000 in
			// a 400-wide view allows 0 to 600, so at 580 a finger moving 50 pixels left gives 630,
			// clamped to 600.
			int max = Math.max(0, getContentLength() - viewLength);
			int current = mHorizontal ? getScrollX() : getScrollY();
			int next = Math.max(0, Math.min(max, current + (int) (mLastTouch - position(event))));
			mLastTouch = position(event);
			scrollTo(mHorizontal ? next : 0, mHorizontal ? 0 : next);
		} else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastTouch = position(event);
		}
		// Every event is consumed, so touches on empty space do not reach the parent.
		return true;
	}
}
