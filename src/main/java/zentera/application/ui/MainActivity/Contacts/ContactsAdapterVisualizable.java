/*
 * List rows inflate a view for a parent, then fill a view with their data.
 */
package zentera.application.ui.MainActivity.Contacts;

import android.view.View;
import android.view.ViewGroup;

import zentera.application.utilis.Images.ImageLoader;

public interface ContactsAdapterVisualizable {

    View getViewForContactsAdapter(ViewGroup parent, ImageLoader mImageLoader);
    void bindViewForContactsAdapter(View view, ImageLoader mImageLoader);
}
