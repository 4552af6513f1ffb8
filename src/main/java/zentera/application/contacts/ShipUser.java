/*
 * Represents the ship as a fixed contact that refuses calls and chats, and builds arrays of such
 * contacts from cursor rows. Each row supplies only an id and a domain; every other field comes
 * from the constructor.
 */
package zentera.application.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import zentera.application.BaseApplication;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ZenteraUserContract;

public class ShipUser extends ZenteraUser {

    public ShipUser(String domain) {
        // The configured ship name is read when the object is built and passed for both name
        // arguments, so each instance keeps the name configured at that moment.
        super(ZenteraUserContract.SHIP_USER_JABBERID,
                domain, null, "none",
                null, 0,
                ZenteraConfigurationManager.getShipName(BaseApplication.application), ZenteraConfigurationManager.getShipName(BaseApplication.application), 0L);
    }


    public ShipUser(Parcel source) {
        super(source);
    }


    @Override
    public boolean canCall() {
        return false;
    }

    @Override
    public boolean canChat(Context ctx) {
        return false;
    }

    public static ShipUser[] createShipUsers(Cursor c) {
        List<ShipUser> ShipUsers = new ArrayList<ShipUser>();

        // A null cursor gives an empty array; otherwise rows are read from the cursor's current
        // position to the end and the cursor is then closed, so a fresh three-row cursor gives
        // three entries and cannot be read again by the caller.
        if (c != null) {
            int idIndex = c.getColumnIndex(ContactContract.FIELD_ID);
            int domainIndex = c.getColumnIndex(ZenteraUserContract.FIELD_DOMAIN);

            while (c.moveToNext()) {
                int id = c.getInt(idIndex);
                String domain = c.getString(domainIndex);
                ShipUser mShipUser = new ShipUser(domain);
                mShipUser.setId(id);
                ShipUsers.add(mShipUser);
            }

            c.close();
        }

        return ShipUsers.toArray(new ShipUser[ShipUsers.size()]);
    }
}
