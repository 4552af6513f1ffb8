/*
 * Section header whose title is the groups string; SectionRow appends the count.
 */
package zentera.application.ui.MainActivity.Contacts;

import android.app.Activity;

import zentera.application.R;

public class SectionGroupsRow extends SectionRow {
    public SectionGroupsRow(Activity mActivity) {
        super(mActivity);
    }

    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.groups);
    }
}
