/*
 * Contact row for a group chat. It reuses ContactRow binding, then replaces the status text with a
 * member count in black. The mood is fixed to GROUP, so the border always uses the group color.
 * Photos come from GroupChat instead of ZenteraUser. Call access always reads as allowed, so the
 * block icon depends only on chat access.
 */
package zentera.application.ui.MainActivity.Contacts;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import zentera.application.R;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.mood.MoodManager;
import zentera.application.utilis.Images.ImageLoader;

public class GroupRow extends ContactRow{

    private static final String TAG = "GroupRow";
    private int membersCount;

    public GroupRow(Activity mActivity) {
        super(mActivity);
        // Calls the parent setter directly, because this class overrides setmMood to ignore later
        // changes.
        super.setmMood(MoodManager.Moods.GROUP);
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    @Override
    public void bindViewForContactsAdapter(View view, ImageLoader mImageLoader) {
        super.bindViewForContactsAdapter(view, mImageLoader);
        TextView statusTv = (TextView) view.findViewById(R.id.contact_status);
        // A count of 1 uses the singular string; 0, 2 and above use the plural, for example "3 "
        // plus the plural word.
        String statusText = membersCount + " " + mActivity.getString(membersCount == 1 ? R.string.partecipant : R.string.partecipants);
        statusTv.setText(statusText);
        statusTv.setTextColor(mActivity.getResources().getColor(R.color.toctocapp_black));
        statusTv.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isOnShip() {
        // Same rule as ContactRow, but compared against the conference domain.
        return getDomain() != null && !getDomain().equalsIgnoreCase("conference.chat.messenger.example");
    }

    @Override
    public boolean hasProfileImage() {
        return isZentera() && GroupChat.hasProfileImage(mActivity, getJabberID());
    }

    @Override
    public Uri getProfileImageUri() {
        return isZentera() ? GroupChat.getProfileImageUri(mActivity, getJabberID()) : null;
    }

    @Override
    public void setmMood(MoodManager.Moods mMood) {
        //DO NOTHING
    }

    @Override
    public boolean isAclCallEnabled() {
        return true;
    }
}
