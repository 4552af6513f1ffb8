/*
 * Base for section headers in the contacts list. It inflates the title layout and binds the
 * subclass title followed by the count in parentheses, for example title "X" with count 3 gives "X
 * (3)".
 */
package zentera.application.ui.MainActivity.Contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zentera.application.R;
import zentera.application.utilis.Images.ImageLoader;

public abstract class SectionRow implements ContactsAdapterVisualizable {

    protected Activity mActivity;
    /**
     * Stays 0 until setCount is called, so the header then shows "(0)".
     */
    private int count;

    protected SectionRow(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    public View getViewForContactsAdapter(ViewGroup parent, ImageLoader ImageLoader) {
        return mActivity.getLayoutInflater().inflate(R.layout.contact_list_section_title, parent, false);
    }

    @Override
    public void bindViewForContactsAdapter(View view, ImageLoader ImageLoader) {
        TextView titleTv = (TextView) view.findViewById(R.id.title);
        titleTv.setText(getTitle() + " (" + count + ")");
        // Removes any click listener from the view, so the header does not respond to taps.
        view.setOnClickListener(null);
    }

    public void setCount(int count) {
        this.count = count;
    }


    protected abstract String getTitle();
}
