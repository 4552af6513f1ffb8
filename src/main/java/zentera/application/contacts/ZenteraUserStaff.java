/*
 * Builds staff contacts from cursor rows, one per row, taking only the row id and domain and
 * filling everything else with fixed values.
 */
package zentera.application.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ZenteraUserContract;

/**
 * Fixed staff entry: it always gets STAFF_JABBERID and the literal name "Staff" for both name
 * arguments. The value is always "zentera staff", and calls and chats are refused.
 */
public class ZenteraUserStaff extends ZenteraUser {

    public ZenteraUserStaff(String domain) {
        super(ZenteraUserContract.STAFF_JABBERID,
                domain, null, "none",
                null, 0,
                "Staff", "Staff", 0L);
    }

    public ZenteraUserStaff(Parcel source) {
        super(source);
    }

    @Override
    public String getValue() {
        return "zentera staff";
    }

    @Override
    public boolean canCall() {
        return false;
    }

    @Override
    public boolean canChat(Context ctx) {
        return false;
    }

    /**
     * Looks up the _ID and domain column indexes once, then walks every remaining row; a null
     * cursor returns an empty array, and a non-null cursor is closed after the loop, so the caller
     * cannot reuse it.
     */
    public static ZenteraUserStaff[] createToctcoUsers(Cursor c) {
        List<ZenteraUserStaff> zenteraUsers = new ArrayList<ZenteraUserStaff>();

        if (c != null) {
            int idIndex = c.getColumnIndex(ContactContract.FIELD_ID);
            int domainIndex = c.getColumnIndex(ZenteraUserContract.FIELD_DOMAIN);

            while (c.moveToNext()) {
                int id = c.getInt(idIndex);
                String domain = c.getString(domainIndex);
                ZenteraUserStaff zenteraUser = new ZenteraUserStaff(domain);
                // The id is set after construction because the constructor takes only the domain.
                zenteraUser.setId(id);
                zenteraUsers.add(zenteraUser);
            }

            c.close();
        }

        return zenteraUsers.toArray(new ZenteraUserStaff[zenteraUsers.size()]);
    }
}
