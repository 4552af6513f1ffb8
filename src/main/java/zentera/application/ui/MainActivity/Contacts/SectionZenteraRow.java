package zentera.application.ui.MainActivity.Contacts;

import android.app.Activity;

import zentera.application.R;

public class SectionZenteraRow extends SectionRow {

    public SectionZenteraRow(Activity mActivity) {
        super(mActivity);
    }

    /**
     * Header above the contacts who are zentera users.
     */
    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.zentera);
    }
}
