package zentera.application.ui.MainActivity.Contacts;

import android.app.Activity;

import zentera.application.R;

public class SectionAllRow extends SectionRow {

    public SectionAllRow(Activity mActivity) {
        super(mActivity);
    }

    /**
     * Header above the contacts that are not zentera users.
     */
    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.all);
    }
}
