/*
 * Contract for objects that supply and fill their own tile in the gallery grid. They carry an id,
 * name, URI and preview URI, and they accept a checked state. They also hold a reference to the
 * adapter currently showing them, which GalleryCursorAdapter sets on each bind.
 */
package zentera.application.ui.gallery;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import zentera.application.ui.Visualizable;
import zentera.application.utilis.Images.ImageLoader;

public interface GalleryAdapterVisualizable extends Visualizable {

	public View getViewForGallery(ViewGroup parent, ImageLoader mImageLoader);
	public void bindViewForGallery(View convertView, ImageLoader mImageLoader);
	public String getName();
	public void setName(String name);
	public long getId();
	public void setId(long id);
	public void setUri(Uri uri);
    public Uri getUri();
	public void setChecked(boolean b);
	public Uri getPreviewUri();
	public BaseAdapter getCurrentAdapter();
	public void setCurrentAdapter(BaseAdapter adapter);
}
