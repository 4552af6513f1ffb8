package zentera.application.ui.gallery.items;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zentera.application.R;
import zentera.application.utilis.Images.ImageLoader;

/**
 * Base for single media tiles inside an album. The tile uses the content layout with its footer
 * hidden and only the preview shown. It also stores the bucket id handed over by
 * GalleryCursorAdapter. Subclasses report a type code and may allow multi-selection, which is off
 * by default.
 */
public abstract class FinaleItem extends GalleryItem {
	public FinaleItem(Activity mActivity, Uri uri) {
		super(mActivity, uri);
	}

	/**
	 * Type code for the selected media kind; the subclasses shown return 1 for images and 2 for
	 * videos.
	 */
	public abstract int getSelectedType();

	/**
	 * Copied from cursor column 1 by GalleryCursorAdapter.
	 */
	private long bucketId;

	public boolean allowMultiSelection() {
		return false;
	}

	public void setBucketId(long bucketId) {
		this.bucketId = bucketId;
	}

	public long getBucketId() {
		return bucketId;
	}

	@Override
	public View getViewForGallery(ViewGroup parent, ImageLoader mImageLoader) {
		return mActivity.getLayoutInflater().inflate(R.layout.gallery_content_item_layout, parent, false);
	}

	protected abstract void displayPreview(ImageView imageView, ImageLoader mImageLoader);

	@Override
	public void bindViewForGallery(View convertView, ImageLoader mImageLoader) {
		LinearLayout footer = (LinearLayout) convertView.findViewById(R.id.footer);
		ImageView preview = (ImageView) convertView.findViewById(R.id.preview);
		displayPreview(preview, mImageLoader);
		// The footer is hidden because single items show no name or count.
		footer.setVisibility(View.GONE);
	}
}
