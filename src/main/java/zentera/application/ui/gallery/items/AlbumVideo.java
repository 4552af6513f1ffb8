/*
 * Album of videos. It mirrors the image album, but queries the external video table and draws its
 * preview through the video-specific loader call. The same preview size rule applies: the smaller
 * of item height and half screen width less one and a half spacings, halved.
 */
package zentera.application.ui.gallery.items;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import zentera.application.R;
import zentera.application.utilis.Images.ImageLoader;

public class AlbumVideo extends Album {
	public AlbumVideo(Activity mActivity, Uri uri) {
		super(mActivity, uri);
	}

	private static final String TAG = "AlbumVideo";

	@Override
	protected void displayPreview(ImageView imageView, ImageLoader mImageLoader) {
		int heigth = mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_item_heigth);
		// For example, a 1080 screen width and spacing of 8 give 540 - 12 = 528; with a 300 px
		// height the frame is requested at 150 x 150.
		int width = (getScreenWidth() / 2) - ((mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_album_gripd_spacing)) + mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_album_gripd_spacing) / 2);
		int size = Math.min(width, heigth);
		mImageLoader.DisplayImageForVideo(imagePreviewUri, imageView, size / 2, size / 2, R.drawable.no_media);
	}

	@Override
	public String[] getChildrenProjection() {
		// The constant URI column carries the video content URI, so child rows are built as Video
		// objects by the factory.
		return new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN, "lower(" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + ") AS sortingField ", "'" + MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "' AS URI",};
	}

	@Override
	public Uri getChildrenContentUri() {
		return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	public String getChildrenWhereClause() {
		return MediaStore.Video.Media.BUCKET_ID + " = ? ";
	}

	@Override
	public String[] getChildrenWhereArgs() {
		// The bucket id from the album row filters the videos to this album.
		return new String[]{String.valueOf(getId())};
	}

	@Override
	public String getChildrenSortingClause() {
		// Both image and video DATE_TAKEN constants name the same column, datetaken, so this sorts
		// videos newest first.
		return MediaStore.Images.Media.DATE_TAKEN + " DESC ";
	}
}
