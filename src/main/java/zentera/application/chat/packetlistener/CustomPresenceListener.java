/*
 * Handles presence stanzas that pass its PresenceTypeFilter, keeping the online set and the stored
 * user domain in line with what the server reports. For a non-error presence from another Jabber
 * ID, it reads the bare JID's local part and domain and looks the user up through the user-info
 * content provider. It then marks the user online, which also refreshes the reconnection timer and
 * own presence, or marks the user offline. It ends by passing the user to
 * XMPPManager.updateZenteraUsers and asking LocalNotificator for a presence notification for that
 * name.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;
import android.database.Cursor;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.utilis.Utils;

public class CustomPresenceListener extends CustomPacketListener {
    
    private static final String TAG = "CustomPresenceListener";
    /**
     * These private fields hold the same objects as the inherited ones and shadow them inside this
     * class.
     */
    private Context mContext;
    private XMPPManager mXMPPManager;
    private LocalNotificator mLocalNotificator;

    public CustomPresenceListener(Context context, PresenceTypeFilter type, XMPPManager xmppManager, LocalNotificator localNotificator) {
        super(context, type, xmppManager);
        mContext = context;
        mXMPPManager = xmppManager;
        mLocalNotificator = localNotificator;
    }
    
     /**
      * Returns the first user row whose JID column equals jid, or null when none matches. Callers
      * pass the local part of the sender's JID.
      */
     private ZenteraUser findUser(String jid) {
        ZenteraUser zenteraUser = null;
        String selection = "zenteraUser_with_info_JID" + " = ? ";
        String[] selectionArgs = new String[]{jid};

        Cursor c = mContext.getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI, null, selection, selectionArgs, null);
        ZenteraUser[] zenteraUsers = ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(c);
        if (zenteraUsers.length > 0) {
            zenteraUser = zenteraUsers[0];
        }
        return zenteraUser;
    }
    
    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        
        Presence presence = (Presence)packet;
        if(presence.getType() != Presence.Type.error) {
            String fromJid = XmppStringUtils.parseBareJid(presence.getFrom());
            String fromName = XmppStringUtils.parseLocalpart(fromJid);
            String domain = XmppStringUtils.parseDomain(fromJid);
            // The chat subdomain is mapped to the base domain, so the stored user domain is always
            // compared in one form.
            if(domain.equals("chat.messenger.example")) {
                domain = "messenger.example";
            }
            // Presences from oneself, or from names that Utils.isJabberId rejects, are ignored.
            if(Utils.isJabberId(fromName) && !Utils.isMySelf(fromName)) {
                ZenteraUser user = findUser(fromName);
                // An available presence from another user resets the reconnection timer and sets
                // own presence to available, even when that user is not stored locally.
                if(presence.getType() == Presence.Type.available) {
                    mXMPPManager.ResetReconnectionTimer();
                    mXMPPManager.updateMyOnlinePresence(Presence.Type.available);
                    // With no stored user, nobody is marked online and no update or notification
                    // is sent.
                    if (user == null) {
                        return;
                    }
                    // The domain is saved only when it has changed. A failed save is printed and
                    // the user is still marked online.
                    if (!user.getDomain().equals(domain)) {
                        user.setDomain(domain);
                        try {
                            user.saveInDatabase(mContext);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    ZenteraUser.addOnline(fromName);
                } else {
                    if(Utils.isMySelf(fromName)) {
                        mXMPPManager.updateMyOnlinePresence(Presence.Type.unavailable);
                    }
                    ZenteraUser.removeOnline(fromName);
                }
                ZenteraUser[] users = new ZenteraUser[]{user};
                mXMPPManager.updateZenteraUsers(users, false);
                mLocalNotificator.sendNotificationForPresence(fromName);
            }
        }
    }

}
