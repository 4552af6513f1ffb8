/*
 * Image tile sized to one third of the screen width minus two grid spacings. It supports
 * multi-selection and draws a selection icon and shadow when checked. GalleryCursorAdapter sets
 * the checked state from the shared map before it calls bindViewForGallery, so that order must
 * hold.
 */
package zentera.application.ui.gallery.items;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import zentera.application.R;
import zentera.application.utilis.Images.ImageLoader;

public class Image extends FinaleItem {
	public Image(Activity mActivity, Uri uri) {
		super(mActivity, uri);
	}

	@Override
	protected void displayPreview(ImageView imageView, ImageLoader mImageLoader) {
		// For example, a 1080 screen width and spacing of 8 give 360 - 16 = 344, used both as the
		// square view size and as the decode size.
		int w = getScreenWidth() / 3 - mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_album_gripd_spacing) * 2;
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(w, w));
		mImageLoader.DisplayImage(imagePreviewUri, imageView, w, w, R.drawable.no_media);
	}

	@Override
	public int getSelectedType() {
		return 1;
	}

    /**
     * Only read during bind, so a change shows after the next bindViewForGallery call.
     */
    private boolean isChecked = false;

    @Override
    public void setChecked(boolean b) {
        isChecked = b;
    }

    @Override
    public boolean allowMultiSelection() {
        return true;
    }

    @Override
    public void bindViewForGallery(View convertView, ImageLoader mImageLoader) {
        super.bindViewForGallery(convertView, mImageLoader);
        ImageView selectionIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
        View v = convertView.findViewById(R.id.selected_shadow_layout);

        if (isChecked) {
            // The shadow gets the same square size as the preview, so it covers it exactly.
            int w = getScreenWidth() / 3 - mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_album_gripd_spacing) * 2;
            v.setLayoutParams(new RelativeLayout.LayoutParams(w, w));
            selectionIcon.setVisibility(View.VISIBLE);
            v.setVisibility(View.VISIBLE);
        } else {
            selectionIcon.setVisibility(View.GONE);
            v.setVisibility(View.GONE);
        }
    }
}
