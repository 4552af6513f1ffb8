/*
 * Fixed row for creating a group: it only inflates its layout, and binding sets nothing because
 * the row has no data.
 */
package zentera.application.ui.MainActivity.Contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.R;
import zentera.application.utilis.Images.ImageLoader;

public class CreateGroupRow implements ContactsAdapterVisualizable {

    private Activity mActivity;

    public CreateGroupRow(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    public View getViewForContactsAdapter(ViewGroup parent, ImageLoader mImageLoader) {
        return mActivity.getLayoutInflater().inflate(R.layout.create_group_row, parent, false);
    }

    @Override
    public void bindViewForContactsAdapter(View view, ImageLoader mImageLoader) {
        //DO NOTHING
    }
}
