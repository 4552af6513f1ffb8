/*
 * Cursor adapter for the media grid. newView builds an object per row from the URI column and lets
 * it inflate its own cell, falling back to the generic getView or an empty View. bindView is empty
 * and no tag is set, so a cell shows only what newView produced.
 */
package zentera.application.ui.gallery;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import zentera.application.ui.Visualizable;
import zentera.application.utilis.Images.ImageLoader;

public class MediaGridAdapter extends CursorAdapter {
	private ImageLoader mImageLoader;
	private Activity mActivity;

	public MediaGridAdapter(Activity mActivity, Cursor c,
			ImageLoader mImageLoader) {
		// The true flag turns on the adapter's automatic requery when the cursor's content
		// changes.
		super(mActivity, c, true);
		this.mActivity = mActivity;
		this.mImageLoader = mImageLoader;
	}

	private static final String TAG = "MediaGridAdapter";

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v;
		Visualizable visualizable = VisualizableFacotory.build(
				mActivity,
				Uri.parse(cursor.getString(cursor
						.getColumnIndex("URI"))));
		try {
			// A null object passes this cast, and the following call then throws into the catch,
			// which gives an empty View.
			MediaAdapterVisualizable gViual = (MediaAdapterVisualizable) visualizable;
			v = gViual.getViewForMediaAdapter(parent, mImageLoader);
		} catch (Exception e) {
			if (visualizable != null) {
				v = visualizable.getView(cursor.getPosition(), null, parent);
			} else {
				v = new View(mActivity);
			}
		}
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

}
