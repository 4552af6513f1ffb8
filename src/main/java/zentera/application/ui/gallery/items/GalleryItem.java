package zentera.application.ui.gallery.items;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import zentera.application.ui.gallery.GalleryAdapterVisualizable;

/**
 * Base of the gallery cells (albums, images, videos): the uri of the item, the name and id read
 * from its cursor row, the file shown as its preview and the adapter that last bound it.
 */
public abstract class GalleryItem implements GalleryAdapterVisualizable {

	protected Activity mActivity;
	protected Uri imagePreviewUri;
	private Uri mUri;
	private String mName;
	private long mId;
	private BaseAdapter mCurrentAdapter;

	protected GalleryItem(Activity activity, Uri uri) {
		mActivity = activity;
		mUri = uri;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView != null ? convertView : getViewForGallery(parent, null);
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		mName = name;
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public void setId(long id) {
		mId = id;
	}

	@Override
	public void setUri(Uri uri) {
		mUri = uri;
	}

	@Override
	public Uri getUri() {
		return mUri;
	}

	public void setPreviewUri(Uri uri) {
		imagePreviewUri = uri;
	}

	@Override
	public Uri getPreviewUri() {
		return imagePreviewUri;
	}

	@Override
	public BaseAdapter getCurrentAdapter() {
		return mCurrentAdapter;
	}

	@Override
	public void setCurrentAdapter(BaseAdapter adapter) {
		mCurrentAdapter = adapter;
	}

	protected int getScreenWidth() {
		return mActivity.getResources().getDisplayMetrics().widthPixels;
	}
}
