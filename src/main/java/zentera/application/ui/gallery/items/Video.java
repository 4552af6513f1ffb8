/*
 * Video tile drawn through the video-specific loader at one third of the screen width minus two
 * spacings. Its checked state is ignored, so no selection overlay is drawn, and it reports type
 * code 2.
 */
package zentera.application.ui.gallery.items;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import zentera.application.R;
import zentera.application.utilis.Images.ImageLoader;

public class Video extends FinaleItem {
	/**
	 * Stored only through the setter; nothing shown here sets or reads it.
	 */
	private int duration;

	public Video(Activity mActivity, Uri uri) {
		super(mActivity, uri);
	}

	@Override
	public void setChecked(boolean b) {

	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	@Override
	protected void displayPreview(ImageView imageView, ImageLoader mImageLoader) {
		// For example, a width of 1080 and spacing of 8 give a 344 px square.
		int w = getScreenWidth() / 3 - mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_album_gripd_spacing) * 2;
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(w, w));
		mImageLoader.DisplayImageForVideo(imagePreviewUri, imageView, w, w, R.drawable.no_media);
	}

	@Override
	public int getSelectedType() {
		return 2;
	}
}
