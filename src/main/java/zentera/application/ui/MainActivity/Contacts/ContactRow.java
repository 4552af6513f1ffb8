/*
 * Row for one contact in the contacts list. The factory creates it, setters fill it, the adapter
 * inflates the view with getViewForContactsAdapter and then fills it with
 * bindViewForContactsAdapter. Binding decides between a loaded photo and initials on a color, sets
 * the mood color of the status text and border, and shows the first-letter, block and ship
 * markers. GroupRow reuses this binding and overrides the photo source, the ship rule and the
 * status text.
 */
package zentera.application.ui.MainActivity.Contacts;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.R;
import zentera.application.contacts.ZenteraUser;
import zentera.application.mood.MoodManager;
import zentera.application.ui.CircleImageView;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Utils;

/**
 * One contact in the contacts list. Setters fill it before binding; jabberID being non-null marks
 * it as a zentera user.
 */
public class ContactRow implements ContactsAdapterVisualizable {

    protected Activity mActivity;
    private String alias, status, jabberID, domain;
    private boolean hasFirLetter,aclCallEnabled, aclChatEnable;
    private MoodManager.Moods mMood;
    private long contactID;

    public ContactRow(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    public View getViewForContactsAdapter(ViewGroup parent, ImageLoader mImageLoader) {
        // attachToRoot is false, so the parent is used only for layout params and the adapter
        // attaches the view itself.
        return mActivity.getLayoutInflater().inflate(R.layout.contacts_list_row, parent, false);
    }

    @Override
    public void bindViewForContactsAdapter(View convertView, ImageLoader mImageLoader) {
        TextView aliasTv = (TextView) convertView.findViewById(R.id.contact_alias);
        TextView statusTv = (TextView) convertView.findViewById(R.id.contact_status);
        ImageView imageIv = (ImageView) convertView.findViewById(R.id.contact_profile_image);
        TextView initialsTv = (TextView) convertView.findViewById(R.id.initials);
        TextView firLetterTv = (TextView) convertView.findViewById(R.id.list_initial);
        ImageView shipIconIv = (ImageView) convertView.findViewById(R.id.ship_icon);
        // Same view id as imageIv: both references point to one view, imageIv receives the image
        // and circleImageView the border color.
        CircleImageView circleImageView = (CircleImageView) convertView.findViewById(R.id.contact_profile_image);
        ImageView blockIcon = (ImageView) convertView.findViewById(R.id.block_icon);

        aliasTv.setText(getAlias());

        String initials = getInitilas();

        // The first character of the initials becomes the list letter; empty or null initials give
        // empty text.
        String firLetter = StringUtils.isNullOrEmpty(initials) ? "" : String.valueOf(initials.charAt(0));

        firLetterTv.setText(firLetter);

        // INVISIBLE rather than GONE keeps the letter's space, so rows line up whether or not the
        // letter shows.
        firLetterTv.setVisibility(hasFirLetter ? View.VISIBLE : View.INVISIBLE);

        try {
            // The block icon is hidden only when both call and chat are allowed; if either is off,
            // it is shown.
            blockIcon.setVisibility(isAclCallEnabled() && isAclChatEnable() ? View.GONE : View.VISIBLE);
        } catch(Exception ex) {}

        // For zentera rows mMood must be set, since its colorRes drives the status text and the
        // border.
        if (isZentera()) {

            statusTv.setVisibility(View.VISIBLE);
            statusTv.setTextColor(mActivity.getResources().getColor(mMood.colorRes));
            statusTv.setText(StringEscapeUtils.unescapeJava(getZenteraStatus()));

            circleImageView.setBorderColor(mActivity.getResources().getColor(mMood.colorRes));

        } else {

            // Non-zentera rows have no mood, so the border takes the NONE color and the status
            // line is removed from the layout.
            circleImageView.setBorderColor(mActivity.getResources().getColor(MoodManager.Moods.NONE.colorRes));
            statusTv.setVisibility(View.GONE);
        }

        if (hasProfileImage()) {
            initialsTv.setVisibility(View.GONE);
            // The same list dimension is passed for width and height, so the loader produces a
            // square image.
            mImageLoader.DisplayImage(getProfileImageUri(), imageIv, mActivity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), mActivity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), null);
        } else {
            initialsTv.setVisibility(View.VISIBLE);
            initialsTv.setText(initials);
            imageIv.setImageDrawable(getBackgroundDrawable());
        }

        shipIconIv.setVisibility(isOnShip() ? View.VISIBLE : View.GONE);

        // The tag holds this row, so code that only has the view can get the row data back.
        convertView.setTag(this);
    }

    public String getAlias() {
        // The alias is stored escaped and unescaped on read; null becomes "", which also feeds
        // getInitilas.
        return alias != null ? StringEscapeUtils.unescapeJava(alias) : "";
    }

    public boolean isZentera() {
        return jabberID != null;
    }

    public String getZenteraStatus() {
        return status != null ? status : "";
    }

    /**
     * Non-zentera rows never show a photo and fall back to initials on a color background.
     */
    public boolean hasProfileImage() {
        return isZentera() && ZenteraUser.hasProfileImage(mActivity, jabberID);
    }

    public Uri getProfileImageUri() {
        return isZentera() ? ZenteraUser.getProfileImageUri(mActivity, jabberID) : null;
    }

    public Drawable getBackgroundDrawable() {
        String initials = getInitilas();
        int id = 0;
        int index =0;
        // Same character-code sum as in SmartCall, so one set of initials gives the same color in
        // both lists.
        while (initials != null && index < initials.length()) {
            id += (int) initials.charAt(index);
            index++;
        }
        return new ColorDrawable(mActivity.getResources().getColor(Utils.getBackgroundColor(id)));
    }

    public String getInitilas() {
        return Utils.getAliasPreview(mActivity, getAlias());
    }

    public boolean isOnShip() {
        // A null domain counts as not on ship; any other domain except the fixed one, compared
        // case-insensitively, counts as on ship.
        return domain != null && !domain.equalsIgnoreCase("messenger.example");
    }

    public String getStatus() {
        return status;
    }

    public boolean HasFirLetter() {
        return hasFirLetter;
    }

    public boolean isAclChatEnable() {
        return aclChatEnable;
    }
    public boolean isAclCallEnabled() {
        return aclCallEnabled;
    }




    public String getJabberID() {
        return jabberID;
    }

    public String getDomain() {
        return domain;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setHasFirLetter(boolean hasFirLetter) {
        this.hasFirLetter = hasFirLetter;
    }

    public void setAclChatEnable(boolean aclChatEnable) {
        this.aclChatEnable = aclChatEnable;
    }


    public void setAclCallEnabled(boolean aclCallEnabled) {
        this.aclCallEnabled = aclCallEnabled;
    }

    public void setJabberID(String jabberID) {
        this.jabberID = jabberID;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setmMood(MoodManager.Moods mMood) {
        this.mMood = mMood;
    }

    public MoodManager.Moods getmMood() {
        return mMood;
    }

    public long getContactID() {
        return contactID;
    }

    public void setContactID(long contactID) {
        this.contactID = contactID;
    }


}
