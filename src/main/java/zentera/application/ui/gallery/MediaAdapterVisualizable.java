/*
 * Contract for objects that create and fill their own cell in the media grid, in parallel with the
 * gallery contract.
 */
package zentera.application.ui.gallery;

import android.view.View;
import android.view.ViewGroup;

import zentera.application.ui.Visualizable;
import zentera.application.utilis.Images.ImageLoader;

public interface MediaAdapterVisualizable extends Visualizable {
	View getViewForMediaAdapter(ViewGroup parent, ImageLoader mImageLoader);
	void bindViewForMediaAdapter(View convertView, ImageLoader mImageLoader);
}
