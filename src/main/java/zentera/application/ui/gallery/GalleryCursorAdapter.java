/*
 * Turns a media cursor into gallery tiles. For each row, newView asks VisualizableFacotory for an
 * object matching the row's URI column, lets that object inflate its view, and stores it as the
 * view's tag. bindView reads the tag back, fills the object from the current row and asks it to
 * bind its view. Selection state and per-album counts are read from the shared static
 * GalleryActivity.map.
 */
package zentera.application.ui.gallery;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.Iterator;

import zentera.application.GalleryActivity;
import zentera.application.gallery.utils.GalleryItemInfo;
import zentera.application.ui.Visualizable;
import zentera.application.ui.gallery.items.Album;
import zentera.application.ui.gallery.items.FinaleItem;
import zentera.application.ui.gallery.items.GalleryItem;
import zentera.application.utilis.Images.ImageLoader;

public class GalleryCursorAdapter extends CursorAdapter {
	private ImageLoader mImageLoader;
	private boolean allowMultiSelection;
	private Activity mActivity;

	public GalleryCursorAdapter(Activity mActivity, Cursor c, boolean autoRequery,
                                ImageLoader mImageLoader, boolean allowMultiSelection) {
		super(mActivity, c, autoRequery);
		this.mActivity=mActivity;
		this.mImageLoader = mImageLoader;
        this.allowMultiSelection = allowMultiSelection;
	}

	private static final String TAG = "GalleryCursorAdapter";

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v;
		// The row's URI column alone decides which item type is built; a URI the factory does not
		// match yields null.
		Visualizable visualizable = VisualizableFacotory.build(mActivity, Uri.parse(cursor.getString(cursor.getColumnIndex("URI"))));
		try {
			// A non-gallery object makes this cast throw. A null object passes the cast but makes
			// the next call throw, so both cases end up in the catch below.
			GalleryAdapterVisualizable gViual = (GalleryAdapterVisualizable) visualizable;
			v = gViual.getViewForGallery(parent, mImageLoader);
		} catch (Exception e) {
			// A Visualizable without gallery support draws itself through the generic getView. A
			// null object gets an empty View, so the adapter still has a row to show.
			if (visualizable != null) {
				v = visualizable.getView(cursor.getPosition(), null, parent);
			} else {
				v = new View(mActivity);
			}
		}

		// The tag carries the built object to bindView; for the empty fallback view the tag is
		// null.
		v.setTag(visualizable);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A null or non-gallery tag makes the steps below throw. The exception is only printed,
		// and the view keeps whatever it showed before.
		Visualizable visualizable = (Visualizable) view.getTag();
		try {
			GalleryAdapterVisualizable gViual = (GalleryAdapterVisualizable) visualizable;
			prepareVisualizable(gViual, cursor);
			gViual.bindViewForGallery(view, mImageLoader);
			view.setTag(gViual);
			gViual.setCurrentAdapter(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the row into the object by column position: 1 is the bucket id, 2 the display name
	 * and 3 a file path used for the preview. The cursor's projection must keep that order.
	 */
	private void prepareVisualizable(GalleryAdapterVisualizable gViual, Cursor cursor) {
		long bucketID = cursor.getLong(1);
		String name = cursor.getString(2);
		gViual.setId(bucketID);
		gViual.setName(name);
		if (gViual instanceof GalleryItem) {
			GalleryItem mGalleryItem = (GalleryItem) gViual;
			mGalleryItem.setPreviewUri(Uri.parse("file://" + cursor.getString(3)));
			if (gViual instanceof FinaleItem) {
				((FinaleItem) gViual).setBucketId(bucketID);
			} else if (gViual instanceof Album) {
				// count the selected items belonging to this album
				int count = 0;
				// Counts the selected entries of the shared map whose bucketId equals this
				// album's. For example, three selected entries in bucket 7 and one in bucket 9
				// give the album for bucket 7 a count of 3. The loop walks every map entry on each
				// bind.
				Iterator<Uri> iterator = GalleryActivity.map.keySet().iterator();
				while (iterator.hasNext()) {
					Uri uri = iterator.next();
					GalleryItemInfo item = GalleryActivity.map.get(uri);
					if ((item.bucketId == bucketID) && item.isSeleted) {
						count++;
					}
				}
				((Album) gViual).setChildrenCount(count);
				((Album) gViual).allowMultiSelection(allowMultiSelection);
			}
		}
		GalleryItemInfo item = GalleryActivity.map.get(gViual.getPreviewUri());
		gViual.setChecked((item != null) && item.isSeleted);
	}

}
