/*
 * Maps a row-type string to a new, empty row object bound to the given activity; each call returns
 * a fresh instance. Callers then fill the row through its setters before the adapter inflates and
 * binds it.
 */
package zentera.application.ui.MainActivity.Contacts;

import android.app.Activity;

public class ContactsAdapterFacotory {

    private static final String TYPE_CONTACT = "Contact_ROW";
    private static final String TYPE_ZENTERA_SECTION = "zentera_SECTION";
    private static final String TYPE_NO_ZENTERA_SECTION = "NO_zentera_SECTION";
    private static final String TYPE_CREATE_GROUP_SECTION = "CREATE_GROUP_SECTION";
    private static final String TYPE_GROUPS_LIST = "groups_LIST";
    private static final String TYPE_GROUPS_SECTION = "groups_SECTION";


    public static ContactsAdapterVisualizable build(Activity mActivity, String contactsAdapterVisualizableType) {
        ContactsAdapterVisualizable contactsAdapterVisualizable = null;
        // The null check is required, because a Java switch on a null String throws
        // NullPointerException.
        if(contactsAdapterVisualizableType != null) {
            switch (contactsAdapterVisualizableType) {
                case TYPE_CONTACT:
                    contactsAdapterVisualizable = new ContactRow(mActivity);
                    break;
                case TYPE_CREATE_GROUP_SECTION:
                    contactsAdapterVisualizable = new CreateGroupRow(mActivity);
                    break;
                case TYPE_GROUPS_LIST:
                    contactsAdapterVisualizable = new GroupRow(mActivity);
                    break;
                case TYPE_GROUPS_SECTION:
                    contactsAdapterVisualizable = new SectionGroupsRow(mActivity);
                    break;
                case TYPE_NO_ZENTERA_SECTION:
                    contactsAdapterVisualizable = new SectionAllRow(mActivity);
                    break;
                case TYPE_ZENTERA_SECTION:
                    contactsAdapterVisualizable = new SectionZenteraRow(mActivity);
                    break;

            }
        }

        // An unknown or null type returns null, so callers must handle a missing row.
        return contactsAdapterVisualizable;
    }
}
