/*
 * Handles uid-properties set requests, where each extension element describes one property of a
 * message: its name, the message uid and domain, the sender, two timestamps and a value. Entries
 * with a non-empty value are gathered into batched INSERT OR IGNORE statements run directly on the
 * database, then read back through the content resolver and loaded into the in-memory Property
 * map. Entries with an empty value are removed from memory at once and deleted from the provider
 * in batches. The largest own and received timestamps are stored only when nothing failed.
 * Afterwards the handler always clears notifications for the user's own properties, pushes
 * conversations that have unread items to the XMPP manager and fires a local notification, then
 * replies with a result or an error IQ.
 */
package zentera.application.chat.iqRequestHandlers;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.ConversationsSet;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContractGrouped;
import zentera.application.chat.messages.contract.PropertiesContract;
import zentera.application.chat.messages.contract.PropertyNotificationContract;
import zentera.application.chat.messages.properties.Property;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.database.DatabaseHelper;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class UidPropertiesHandler extends CommonIqRequestHendler {
    private static final String TAG = "UidPropertiesHandler";
    private LocalNotificator mLocalNotificator;
    private XMPPManager mXMPPManager;

    public UidPropertiesHandler(Context context, XMPPManager xmppManager, LocalNotificator localNotificator) {
        super(context);
        mLocalNotificator = localNotificator;
        mXMPPManager = xmppManager;
    }

    @Override
    public IQ handleIQRequest(IQ iq) {
        Log.d(TAG, "handleIQRequest iqRequest " + iq.toXML());
        // This flag is turned false by any failed batch or unexpected exception. It decides both
        // the reply type and whether the sync timestamps are saved.
        boolean result = true;
        // These hold the largest "when" seen among the user's own entries (S) and other senders'
        // entries (R). With no elements, both are saved as 0.
        long maxStsR = 0, maxStsS = 0;
        // i counts queued inserts, y counts queued deletes, and t counts processed elements. i or
        // y being a multiple of 50 opens a new batch, and t reaching the element count marks the
        // last element.
        int i=0, y= 0, t =0;
        // Caches senders resolved during this request, so each other sender is looked up only once
        // per IQ.
        Map<String, ZenteraUser> foundUsers = new HashMap<>();
        try{
            boolean userOk = false;;
            StringBuilder sbInsert = new StringBuilder();
            StringBuilder sbDeleteClause = new StringBuilder();

            List<String> deleteArgs = new ArrayList<>();
            List<String> insertArgs = new ArrayList<>();
            List<Object> insertValues = new ArrayList<>();

            StringBuilder sbfindClause = new StringBuilder();

            List<ExtensionElement> elements = iq.getExtensions();
            for(ExtensionElement element : elements){
                // Every extension must be a GenericExtensionsWithAttributes. Any other type throws
                // here; the outer catch then abandons the remaining elements and marks the reply
                // as an error.
                GenericExtensionsWithAttributes pExt = (GenericExtensionsWithAttributes)element;
                userOk = false;
                String propName = pExt.getAttribute("n");
                long uid = pExt.getNumericAttribute("uid-id");
                String uidDomain  = pExt.getAttribute("uid-dom");
                long when = pExt.getNumericAttribute("when");
                long cWhen = pExt.getNumericAttribute("cwhen");
                String who = pExt.getAttribute("who");
                String value = pExt.getValue("v");
                String phn = pExt.getValue("phn");

                // Timestamps are counted before the sender check, so entries that are later
                // skipped still raise the maxima.
                if(Utils.isMySelf(who)) {
                    maxStsS = Math.max(maxStsS, when);
                }else {
                    maxStsR = Math.max(maxStsR, when);
                }
                if(Utils.isMySelf(who)) {
                    userOk = true;
                }else{
                    if (foundUsers.containsKey(who)){
                        userOk = true;
                    } else {
                        try {
                            // A null user or a thrown exception leaves userOk false and skips the
                            // element. Failures are not cached, so a later element from the same
                            // sender retries the lookup.
                            ZenteraUser user = prepareUserForMessage(who, iq.getFrom(),phn);
                            if (user != null) {
                                foundUsers.put(who, user);
                                userOk = true;
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Sender lookup failed " + ex.getLocalizedMessage());
                        }
                    }
                }

                if(userOk) {

                    // rows are written in batches of 50
                    if (!StringUtils.isNullOrEmpty(value)) {
                        // The first row of a batch starts a SELECT with column aliases; later rows
                        // are added as UNION ALL SELECT in the same column order. uid, when and
                        // cWhen are written in as numbers, while domain, sender, name and value
                        // are bound as ? in that order through insertValues.
                        if (i % 50 == 0) {
                            sbInsert.append(" INSERT OR IGNORE INTO ").append("Properties").append(" SELECT ")
                                    .append("NULL").append(" AS ").append("_ID").append(", ")
                                    .append(uid).append(" AS ").append("uidMessage").append(", ")
                                    .append("?").append(" AS ").append("uid_domain").append(", ")
                                    .append("?").append(" AS ").append("jabberid").append(", ")
                                    .append("?").append(" AS ").append("propertyKey").append(", ")
                                    .append("?").append(" AS ").append("properyValue").append(", ")
                                    .append(when).append(" AS ").append("timestamp").append(", ")
                                    .append(cWhen).append(" AS ").append("client_timestamp").append(" ");

                            // This clause matches the same rows on their four key columns so they
                            // can be read back after the insert. insertArgs supplies the uid as a
                            // string plus the three strings, in placeholder order.
                            sbfindClause.append("(").append("uidMessage").append(" = ? AND ").append("uid_domain").append(" = ? AND ").append("jabberid").append(" = ? AND ").append("propertyKey").append(" = ?)");
                        } else {
                            // Example: three values in one batch give one SELECT plus two UNION
                            // ALL SELECT parts with 12 bound values, and a find clause of three
                            // ORed groups with 12 arguments.
                            sbInsert.append(" UNION ALL SELECT ")
                                    .append("NULL").append(", ")
                                    .append(uid).append(", ")
                                    .append("?").append(", ")
                                    .append("?").append(", ")
                                    .append("?").append(", ")
                                    .append("?").append(", ")
                                    .append(when).append(", ")
                                    .append(cWhen).append(" ");
                            sbfindClause.append("OR (").append("uidMessage").append(" = ? AND ").append("uid_domain").append(" = ? AND ").append("jabberid").append(" = ? AND ").append("propertyKey").append(" = ?)");
                        }
                        insertValues.add(uidDomain);
                        insertValues.add(who);
                        insertValues.add(propName);
                        insertValues.add(value);
                        insertArgs.add(String.valueOf(uid));
                        insertArgs.add(uidDomain);
                        insertArgs.add(who);
                        insertArgs.add(propName);
                        i++;
                    } else {
                        // The in-memory entry is removed right away, before the batched database
                        // delete runs; for example, uid 42 with domain d uses the key "42@d".
                        Property.removeProperties(String.format("%d@%s", uid, uidDomain),who,propName);
                        // Deletes batch the same way as inserts, with up to 50 ORed groups of four
                        // arguments each.
                        if (y % 50 == 0) {
                            sbDeleteClause.append("(").append("uidMessage").append(" = ? AND ").append("uid_domain").append(" = ? AND ").append("jabberid").append(" = ? AND ").append("propertyKey").append(" = ?)");
                        }else {
                            sbDeleteClause.append("OR (").append("uidMessage").append(" = ? AND ").append("uid_domain").append(" = ? AND ").append("jabberid").append(" = ? AND ").append("propertyKey").append(" = ?)");
                        }
                        deleteArgs.add(String.valueOf(uid));
                        deleteArgs.add(uidDomain);
                        deleteArgs.add(who);
                        deleteArgs.add(propName);
                        y++;
                    }
                }
                // t counts skipped elements too, so t equal to the element count reliably marks
                // the last element and flushes any partial batch.
                t++;
                // A batch flushes when i has just reached a multiple of 50 or at the last element;
                // for example, 120 inserts flush at 50, at 100 and with 20 at the end. The length
                // check stops an empty builder from running again when i is still a multiple of 50
                // after a flush.
                if( sbInsert.length() >0 && (i % 50 ==0 || t == elements.size())){
                    Log.d(TAG, "sbInsert " + sbInsert.toString());
                    try {
                        // SQLite's OR IGNORE skips rows that would violate a constraint instead of
                        // failing the whole statement.
                        DatabaseHelper.getInstance(mContext).getDatabase().execSQL(sbInsert.toString(), insertValues.toArray());
                    }catch(Exception ex){
                        Log.e(TAG,"Insert query failed " + ex.getLocalizedMessage());
                        result = false;
                    }
                    // The builders are reset even after a failure, so a failed batch is dropped
                    // and not retried.
                    sbInsert = new StringBuilder();
                    insertValues.clear();

                    // The read-back runs even if the insert failed. It loads whichever matching
                    // rows exist into the in-memory map.
                    Cursor c = mContext.getContentResolver().query(PropertiesContract.CONTENT_URI,null,sbfindClause.toString(),insertArgs.toArray(new String[insertArgs.size()]),null);
                    Property[] props = Property.createPropteries(c);
                    Property.putInMap(props);

                    insertArgs.clear();
                    sbfindClause = new StringBuilder();
                }
                // Same flush rule as for inserts, based on the delete count y.
                if( sbDeleteClause.length() >0 && (y % 50 ==0 || t == elements.size())){
                    try {

                        mContext.getContentResolver().delete(PropertiesContract.CONTENT_URI, sbDeleteClause.toString(), deleteArgs.toArray(new String[deleteArgs.size()]));
                    }catch(Exception ex){
                        Log.e(TAG,"Delete query failed " + ex.getLocalizedMessage());
                        result = false;
                    }
                    sbDeleteClause = new StringBuilder();
                    deleteArgs.clear();
                }



            }

        }catch(Exception ex){
            Log.e(TAG, "handleIQRequest Exception " + ex.getLocalizedMessage());
            result = false;
        }


        // The reply is addressed back to the request's sender. Its type alone reports success or
        // failure.
        IQ iqResult = IQ.createResultIQ(iq);
        iqResult.setType(result ? IQ.Type.result : IQ.Type.error);
        // The two maxima are handed over only when every batch succeeded.
        if(result){
            Map<String,Long> sts = new HashMap<>();
            sts.put("last-sync-ts-r",maxStsR);
            sts.put("last-sync-ts-s",maxStsS);
            ZenteraConfigurationManager.sanitazzeTS(mContext,sts);
        }

        // This subquery selects the ids of property rows written by the user's own jabber id. Its
        // ? is bound from args.
        String inSQL = "SELECT " + "_ID" + " FROM " + "Properties" +
                " WHERE " + "jabberid" + " = ? " ;


        String[] args = new String[]{
                ZenteraConfigurationManager.getJabberId(mContext)
        };

        String where = "propertyID" + " IN (" + inSQL + ")";
        // Notifications for the user's own properties are deleted, and the steps below run, even
        // when the request failed.
        mContext.getContentResolver().delete(PropertyNotificationContract.CONTENT_URI,where,args);
        Log.d(TAG, "Elimino le notifiche mie");
        updateConversations();
        mLocalNotificator.sendNotificationForPropertiesUpdate();
        return iqResult;
    }

    /**
     * Queries the grouped conversation view and keeps only conversations with an unread count
     * above zero. The manager receives them as an array, which is empty when none qualify.
     */
    private void updateConversations(){
        Cursor c = mContext.getContentResolver().query(MessagesWithUserAndInfoAndContactContractGrouped.CONTENT_URI,null,null,null,null);
        ConversationsSet cs = ChatMessage.createChatMessagesWithUsersAndUnreadedMessages(c);
        List<Conversation> csList = new ArrayList<>();
        for(Conversation conversation : cs){
            if(conversation.getUnreadNotificaition() > 0) {
                csList.add(conversation);
            }
        }
        mXMPPManager.updateConversations(csList.toArray(new Conversation[csList.size()]));

    }
    /**
     * Sync mode makes Smack run these requests one at a time in arrival order, so batches from
     * successive IQs do not interleave.
     */
    @Override
    public IQRequestHandler.Mode getMode() {
        return IQRequestHandler.Mode.sync;
    }

    @Override
    public IQ.Type getType() {
        return IQ.Type.set;
    }

    @Override
    public String getElement() {
        return "uid-properties";
    }

    @Override
    public String getNamespace() {
        return "http://toctocapp.com/uid-properties";
    }
}
