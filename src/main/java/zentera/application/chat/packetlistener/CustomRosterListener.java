/*
 * Roster listener that applies presence changes of roster entries to stored users and to the
 * online set. Additions, updates and deletions of roster entries are received but ignored. The
 * presence handling repeats that of CustomPresenceListener, except that an unknown user skips all
 * work, including the reconnection timer reset.
 */
package zentera.application.chat.packetlistener;

import android.content.Context;
import android.database.Cursor;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterListener;
import org.jxmpp.util.XmppStringUtils;

import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.utilis.Utils;

public class CustomRosterListener implements RosterListener {

    private static final String TAG = "CustomRosterListener";
    private Context mContext;
    private LocalNotificator mLocalNotificator;
    private XMPPManager mXMPPManager;
    public CustomRosterListener(Context context, LocalNotificator localNotificator, XMPPManager xmppManager) {
        mContext = context;
        mLocalNotificator = localNotificator;
        mXMPPManager = xmppManager;
    }

    @Override
    public void entriesAdded(Collection<String> entries) {
        
    }

    @Override
    public void entriesUpdated(Collection<String> entries) {
        
    }

    @Override
    public void entriesDeleted(Collection<String> entries) {
        
    }

    /**
     * Only a non-error presence from another valid Jabber ID whose user is stored locally has any
     * effect.
     */
    @Override
    public void presenceChanged(Presence presence) {
        if(presence.getType() != Presence.Type.error) {
            String fromJid = XmppStringUtils.parseBareJid(presence.getFrom());
            String fromName = XmppStringUtils.parseLocalpart(fromJid);
            String domain = XmppStringUtils.parseDomain(fromJid);
            // As in the presence listener, the chat subdomain is folded into the base domain
            // before it is compared with the stored one.
            if(domain.equals("chat.messenger.example")) {
                domain = "messenger.example";
            }
            if(Utils.isJabberId(fromName) && !Utils.isMySelf(fromName)) {
                ZenteraUser user = findUser(fromName);
                if(user != null) {
                    // An available presence resets the reconnection timer, marks own presence
                    // available, and saves the user's domain if it changed. Save failures are only
                    // printed.
                    if(presence.getType() == Presence.Type.available) {
                        mXMPPManager.ResetReconnectionTimer();
                        mXMPPManager.updateMyOnlinePresence(Presence.Type.available);
                        if(!user.getDomain().equals(domain)) {
                            user.setDomain(domain);
                            try {
                                user.saveInDatabase(mContext);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Any type other than available takes the user out of the online set.
                    if(presence.getType() == Presence.Type.available) {
                        ZenteraUser.addOnline(fromName);
                    } else {
                        ZenteraUser.removeOnline(fromName);
                    }
                    // The user is sent to XMPPManager, and a presence notification is raised for
                    // every change, whether online or offline.
                    ZenteraUser[] users = new ZenteraUser[]{user};
                    mXMPPManager.updateZenteraUsers(users, false);
                    mLocalNotificator.sendNotificationForPresence(fromName);
                }
            }
        }
    }
    
    
     /**
      * Same lookup as in CustomPresenceListener: the first matching row, or null.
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

}
