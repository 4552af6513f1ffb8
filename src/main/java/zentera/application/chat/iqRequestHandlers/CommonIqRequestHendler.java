/*
 * Resolves the sender of an incoming chat message to a stored user record, creating and saving one
 * when none exists, for IQ handlers that hold an Android context. The subclass passes in the
 * sender's JID local part, domain and a username, and prepareUserForMessage chooses one of three
 * paths from the JID. Staff and ship-user JIDs map to one shared record each, looked up by a fixed
 * jid value. Any other JID is looked up in the users-with-infos view. When no record is found, a
 * new user is created, stored infos whose value equals the username are linked to it, and the view
 * is read again. Every lookup goes through the content resolver of the context given at
 * construction.
 */
package zentera.application.chat.iqRequestHandlers;

import android.content.Context;
import android.database.Cursor;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;

import zentera.application.contacts.Info;
import zentera.application.contacts.ShipUser;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.ZenteraUserStaff;
import zentera.application.contacts.contract.InfoContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.utilis.Utils;

/**
 * Base for IQ handlers that need the Android context to turn a sender JID into a stored
 * ZenteraUser.
 */
public abstract class CommonIqRequestHendler implements IQRequestHandler {


    /**
     * Context given by the subclass; every content-resolver query and every saveInDatabase call in
     * this class uses it, so it must be set before prepareUserForMessage runs.
     */
    protected Context mContext;

    protected CommonIqRequestHendler(Context context) {

        mContext = context;
    }

    /**
     * Returns a non-null user on every path that does not throw. Records found in the database are
     * reused, and missing ones are written to the database before they are returned, so calling
     * this twice for the same sender should give the stored record the second time instead of a
     * second insert.
     */
    protected ZenteraUser prepareUserForMessage(String jidName, String fromDomain, String username) throws  IllegalStateException,NullPointerException,Exception {
        ZenteraUser zenteraUser =null;
        // Staff JIDs do not get a record per sender: all of them share the single row that
        // discoveryUserStaff finds.
        if (Utils.isStaffJabberId(jidName)) {
            ZenteraUser zenteraUserStaff = discoveryUserStaff();
            if (zenteraUserStaff != null) {
                zenteraUser = zenteraUserStaff;
            } else {
                // First staff message with no stored row: the row is created from the sender's
                // domain and saved, so the next staff message finds it.
                zenteraUserStaff = new ZenteraUserStaff(fromDomain);
                zenteraUser = zenteraUserStaff;
                zenteraUserStaff.saveInDatabase(mContext);
            }

        } else if (Utils.isShipUserJabberId(jidName)) {
            // Ship-user JIDs follow the same shared-record pattern as staff, using
            // discoveryShipUser and ShipUser in place of the staff types.
            ZenteraUser zenteraUserStaff = discoveryShipUser();
            if (zenteraUserStaff != null) {
                zenteraUser = zenteraUserStaff;
            } else {
                zenteraUserStaff = new ShipUser(fromDomain);
                zenteraUser = zenteraUserStaff;
                zenteraUserStaff.saveInDatabase(mContext);
            }
        } else {
            // Ordinary senders are matched on the JID column of the joined view, so a found user
            // comes with its associated infos and contacts already loaded.
            String selectionUserWithInfosAssociated = "zenteraUser_with_info_JID = ? ";
            String[] selectionArgsUserWithInfosAssociated = {
                    jidName
            };
            Cursor cursorZenteraUsers = mContext.getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI,
                    null,
                    selectionUserWithInfosAssociated,
                    selectionArgsUserWithInfosAssociated,
                    null);

            ZenteraUser[] zenteraUsersFound = ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(cursorZenteraUsers);

            // If several rows match the JID, only the first built user is used.
            if (zenteraUsersFound.length > 0) {
                zenteraUser = zenteraUsersFound[0];
            } else {
                // A new ordinary user needs a username, and it must not be the device's own phone
                // number; otherwise a NullPointerException is thrown and nothing is saved.
                if (username != null && (!Utils.isMyPhoneNumber(username))) {
                    // Constructor values are passed as they stand; the username fills two slots,
                    // once for each of the two positions after the numeric 3.
                    zenteraUser = new ZenteraUser(
                            jidName,
                            fromDomain,
                            null,
                            "none",
                            null,
                            3,
                            username,
                            username,
                            0L
                    );
                    // Saved before any info is linked, because each matching info is pointed at
                    // this user and saved in turn.
                    zenteraUser.saveInDatabase(mContext);

                    // Search for infos in database
                    String selectionInfo = "value = ?";
                    String[] selectionArgsInfo = {
                            username
                    };

                    Cursor cursor = mContext.getContentResolver().query(
                            InfoContract.CONTENT_URI,
                            null,
                            selectionInfo,
                            selectionArgsInfo,
                            null);

                    // Stored infos whose value equals the username, for example a contact entry
                    // holding the same phone number, are the ones linked to the new user.
                    Info[] infos = Info.createInfos(cursor);

                    // If any info related to message, associate approppiate infos to new user
                    if (infos.length > 0) {
                        for (Info info : infos) {
                            // Each matching info is re-pointed to the new user and written back,
                            // so a username shared by several infos links all of them.
                            info.setJabberId(zenteraUser);
                            info.saveInDatabase(mContext);
                        }

                        // The view is queried again with the same JID so the returned user carries
                        // the infos just linked. If this second query finds nothing, the freshly
                        // constructed user from above is returned instead.
                        cursorZenteraUsers = mContext.getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI,
                                null,
                                selectionUserWithInfosAssociated,
                                selectionArgsUserWithInfosAssociated,
                                null);

                        zenteraUsersFound = ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(cursorZenteraUsers);
                        if (zenteraUsersFound.length > 0) {
                            zenteraUser = zenteraUsersFound[0];
                        }
                    }
                }else{
                    throw new NullPointerException("username not valid for non staff message "+username);
                }
            }
        }
        return zenteraUser;
    }

    /**
     * Looks up the one shared staff row by a fixed jid value and returns the first row found, or
     * null when the table has none, which leads the caller to create and save the row.
     */
    private ZenteraUserStaff discoveryUserStaff() {
        ZenteraUserStaff[] toctcoUsers;
        String zenteraSelection = "jid = ?";
        String[] zenteraSelectionArgs = {
                "ffffffffffffffffffffffffffffffff"
        };
        Cursor zenteraUserCursor = mContext.getContentResolver().query(ZenteraUserContract.CONTENT_URI,
                null,
                zenteraSelection,
                zenteraSelectionArgs,
                null);
        toctcoUsers = ZenteraUserStaff.createToctcoUsers(zenteraUserCursor);
        return toctcoUsers.length > 0 ? toctcoUsers[0] : null;
    }

    /**
     * Same lookup as discoveryUserStaff, using a different fixed jid value and building ShipUser
     * objects; returns null when no row exists.
     */
    private ShipUser discoveryShipUser() {
        ShipUser[] shipUsers;
        String zenteraSelection = "jid = ?";
        String[] zenteraSelectionArgs = {
                "eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee"
        };
        Cursor zenteraUserCursor = mContext.getContentResolver().query(ZenteraUserContract.CONTENT_URI,
                null,
                zenteraSelection,
                zenteraSelectionArgs,
                null);
        shipUsers = ShipUser.createShipUsers(zenteraUserCursor);
        return shipUsers.length > 0 ? shipUsers[0] : null;
    }
}
