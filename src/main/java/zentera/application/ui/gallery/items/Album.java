package zentera.application.ui.gallery.items;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zentera.application.R;
import zentera.application.utilis.Images.ImageLoader;

/**
 * Base for album tiles. Subclasses supply the query parts (projection, content URI, where clause,
 * arguments, sort order) for listing an album's children, plus the preview drawing. The tile shows
 * the preview, the name and, only in multi-selection mode, how many children are selected.
 */
public abstract class Album extends GalleryItem {
    /**
     * Set by GalleryCursorAdapter before each bind; it changes the footer height and whether the
     * subtext is shown.
     */
    private  boolean allowMultiSelection;
	/**
	 * Number of selected children, computed by GalleryCursorAdapter from the shared selection map.
	 */
	protected int childrenCount;
	protected Album(Activity mActivity, Uri uri) {
		super(mActivity, uri);
	}

	/**
	 * The five abstract query getters below are meant to be used together, as one child query for
	 * this album.
	 */
	public abstract String[] getChildrenProjection();

	public abstract Uri getChildrenContentUri();

	public abstract String getChildrenWhereClause();

	public abstract String[] getChildrenWhereArgs();

	public abstract String getChildrenSortingClause();

	private static final String TAG = "Album";

	@Override
	public View getViewForGallery(ViewGroup parent, ImageLoader mImageLoader) {
		return mActivity.getLayoutInflater().inflate(R.layout.gallery_item_layout, parent, false);
	}

	public void setChildrenCount(int childrenCount) {
		this.childrenCount = childrenCount;
	}

    public void allowMultiSelection(boolean v) {
        allowMultiSelection = v;
    }

	protected abstract void displayPreview(ImageView imageView, ImageLoader mImageLoader);
	@Override
	public void bindViewForGallery(View convertView, ImageLoader mImageLoader) {
		LinearLayout footer = (LinearLayout) convertView.findViewById(R.id.footer);
		TextView albumName = (TextView) convertView.findViewById(R.id.footer_text);
		ImageView preview = (ImageView) convertView.findViewById(R.id.preview);
		TextView albumSubtext = (TextView) convertView.findViewById(R.id.footer_subtext);
		displayPreview(preview, mImageLoader);
		albumName.setText(getName());
		// n_selected is formatted with the selected-children count, for example 3 gives the string
		// for three selected.
		albumSubtext.setText(mActivity.getString(R.string.n_selected, childrenCount));
		// Two-line footer height when the count line is visible, one-line height otherwise. The
		// new layout params pin the footer to the tile's bottom edge.
		int height = mActivity.getResources().getDimensionPixelSize(
                allowMultiSelection ? R.dimen.gallery_footer_heigth_two_lines : R.dimen.gallery_footer_heigth_one_line);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footer.setLayoutParams(lp);
		albumSubtext.setVisibility(allowMultiSelection ? View.VISIBLE:View.GONE);

	}

    @Override
    public void setChecked(boolean checked) {
        //nothing to do
    }
}
