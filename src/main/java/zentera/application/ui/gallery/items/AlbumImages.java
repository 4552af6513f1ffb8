/*
 * Album of images. It lists children from the external images table, filtered by this album's
 * bucket id and newest first by date taken. The preview is drawn through the image loader at half
 * the tile size.
 */
package zentera.application.ui.gallery.items;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import zentera.application.R;
import zentera.application.utilis.Images.ImageLoader;

public class AlbumImages extends Album {

	public AlbumImages(Activity mActivity, Uri uri) {
		super(mActivity, uri);
	}

	@Override
	protected void displayPreview(ImageView imageView, ImageLoader mImageLoader) {
		int heigth = mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_item_heigth);
		// Half the screen width minus one and a half grid spacings. For example, a width of 1080
		// and spacing of 8 give 540 - (8 + 4) = 528.
		int width = (getScreenWidth() / 2) - ((mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_album_gripd_spacing)) + mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_album_gripd_spacing) / 2);
		// The smaller of that width and the item height is used, and the image is requested at
		// half of it. A 300 px height gives a 150 x 150 request.
		int size = Math.min(width, heigth);
		mImageLoader.DisplayImage(imagePreviewUri, imageView, size / 2, size / 2, R.drawable.no_media);
	}

	@Override
	public String[] getChildrenProjection() {
		// The last two columns add a lowercased bucket name as sortingField and a constant URI
		// column holding the images content URI. The adapters parse that URI column, and the
		// factory turns it into an Image.
		return new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, "lower(bucket_display_name) AS sortingField ", "'" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "' AS URI",};
	}

	@Override
	public Uri getChildrenContentUri() {
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	public String getChildrenWhereClause() {
		return MediaStore.Images.Media.BUCKET_ID + " = ? ";
	}

	@Override
	public String[] getChildrenWhereArgs() {
		// getId is the bucket id copied from cursor column 1, so the where clause selects this
		// album's images.
		return new String[]{String.valueOf(getId())};
	}

	@Override
	public String getChildrenSortingClause() {
		return MediaStore.Images.Media.DATE_TAKEN + " DESC ";
	}

}
