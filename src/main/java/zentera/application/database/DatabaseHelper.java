/*
 * Builds and migrates the app's local SQLite store through one process-wide SQLiteOpenHelper. Its
 * tables hold chat messages, address-book contacts and their infos, zentera users, groups and
 * memberships, message properties, calls and key-value settings. Triggers keep derived data in
 * step inside the database: lastModified stamps, the received and sent sync timestamps in
 * ZenteraData, cascading deletes, and references to deleted messages. Views join these tables for
 * the conversation list, contact lookups and recent calls, and callers combine the public QUERY_
 * strings into one sectioned contact and group list. getInstance hands out the shared helper;
 * opening the database, as getDatabase does, runs onCreate on a new file or onUpgrade, which falls
 * through every step from the stored version up to DATABASE_VERSION.
 */
package zentera.application.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.utilis.Log;

/**
 * SQLiteOpenHelper runs onCreate or onUpgrade inside one transaction when the database is first
 * opened. A statement that throws there undoes the whole creation or upgrade, and the version
 * stored in the file stays unchanged.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    /**
     * Passed to SQLiteOpenHelper as the file name, which the framework resolves inside the app's
     * private databases directory.
     */
    public static final String DATABASE_NAME = "zentera_db";
    /**
     * Version written into the database file. Opening a file with a lower version runs onUpgrade
     * from that version. Raising this number needs a matching new case before the final break in
     * onUpgrade; without one, the file is marked as upgraded with no schema change.
     */
    private static final int DATABASE_VERSION = 20;
    /**
     * Read only by onCreate, to open the old database whose settings are copied into ZenteraData.
     * It is the context passed to the first getInstance call, and it is kept for as long as the
     * singleton lives.
     */
    private Context mContext;

    /**
     * The one shared helper. It is written only inside the synchronized getInstance, so two
     * threads can't build two helpers for the same file.
     */
    private static DatabaseHelper instance;

    /**
     * Creates the helper on the first call. Later calls return the same object and ignore their
     * context argument. Building the helper does not open the file; onCreate or onUpgrade run only
     * when a database is first requested, as in getDatabase.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context, DATABASE_NAME, DATABASE_VERSION);
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to build a helper. The null cursor factory makes
     * queries return the framework's default cursors.
     */
    private DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = context;

    }

    /**
     * Two UNIQUE rules apply: uid with uid_domain, and creationTimestamp on its own. SQLite treats
     * NULLs as distinct, so rows with a NULL uid_domain never clash on the first rule. Every row
     * still needs its own creationTimestamp, including the placeholder that group_creation_trigger
     * inserts. A ttl_base_ts of -1 on insert is replaced with the current epoch milliseconds by
     * chatMessage_insert_trigger, and inserts that omit it keep 0. In a database built by
     * onCreate, deleting a row fires chat_message_delete and message_media_info_trig. Rows with a
     * positive uid and a domain also fire the deleted-reference trigger.
     */
    private static final String CREATE_TABLE_CHAT_MESSAGE = "CREATE TABLE ChatMessage(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "uid INTEGER DEFAULT 0," +
            "uid_domain VARCHAR (64)," +
            "context_jid CHAR (32)," + //indica in quale chat mandare il messaggio
            "interlocutor_jid CHAR (32)," +   //indica il mittente del messaggio
            "text TEXT," +
            "creationTimestamp INTEGER  NOT NULL DEFAULT 0," +
            "sortingTimestamp INTEGER DEFAULT 0," +
            "status INTEGER," +
            "type INTEGER," +
            "user_location VARCHAR(64)," +
            "md5_media CHAR(32), "+
            "thumb BLOB, "+
            "ttl INTEGER DEFAULT 0, "+
            "ttl_base_ts INTEGER NOT NULL  DEFAULT 0, "+
            "UNIQUE(uid, uid_domain), " +
            "UNIQUE(creationTimestamp)" +
            ");";

    /**
     * value is UNIQUE, so there is one Info row per value. contactId points at Contact._ID and
     * jabberid at zenteraUser.jid, with no foreign-key constraints. The active views test bit 1 of
     * status, and info_trig_delete clears that bit when the owning contact's bit 1 is clear. After
     * any update, info_trig stamps lastModified in epoch milliseconds; zentera_user_update also
     * stamps it when the matching user changes.
     */
    private static final String CREATE_TABLE_INFO = "CREATE TABLE IF NOT EXISTS Info (" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "value VARCHAR (128) NOT NULL, " +
            "alias VARCHAR (128) NOT NULL," +
            "status INTEGER DEFAULT 1, " +
            "type VARCHAR (32), " +
            "contactId INTEGER, " +
            "idPhoneInfo INTEGER, " +
            "jabberid CHAR (32), " +
            "lastModified INTEGER DEFAULT 0, " +
            " UNIQUE(value)" +
            ");";

    /**
     * idRubricaDevice is UNIQUE, but because NULLs are distinct, any number of contacts may have
     * none. Any update stamps lastModified through contact_trig. An update that leaves bit 1 of
     * status clear also clears bit 1 in every Info row of this contact through info_trig_delete.
     * For example, a contact status change from 1 to 0 turns an Info status of 3 into 2.
     */
    private static final String CREATE_TABLE_CONTACT = "CREATE TABLE IF NOT EXISTS  Contact(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
            "alias VARCHAR (128) NOT NULL, " + //indica il campo Alias di Contact
            "idRubricaDevice INTEGER, " +
            "status INTEGER DEFAULT 1," + //indica lo stato di cancellazione
            "lastModified INTEGER DEFAULT 0, " +
            "UNIQUE(idRubricaDevice)" +
            ");";

    /**
     * acl is a bit set read by QUERY_CONTACTS_ZENTERA: 2 enables chat and 1 enables calls, so the
     * default 3 enables both. jid is UNIQUE and is the join key to Info.jabberid and
     * ChatMessage.interlocutor_jid.
     */
    private static final String CREATE_TABLE_ZENTERA_USER = "CREATE TABLE zenteraUser (" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "jid CHAR(32) NOT NULL," +
            "domain VARCHAR (64) NOT NULL DEFAULT 'im.example', " +
            "status VARCHAR(128) NOT NULL DEFAULT \"Hi there! I'm using zentera!\", " +
            "mood VARCHAR (32) NOT NULL DEFAULT 'none',"+
            "profileImageMd5 CHAR (32)," +
            "acl INTEGER DEFAULT 3, "+
            "nickname VARCHAR (64), "+
            "value VARCHAR (128) NOT NULL, " +
            " ttl INTEGER DEFAULT 0, " +
            " UNIQUE(jid) " +
            ");";

    /**
     * onCreate still creates this table, and upgrade case 15 creates it too, because
     * receipts_insert_trigger and displayed_insert_trigger are attached to it and turn each insert
     * here into Properties rows. The UNIQUE rule includes status, so the same message and user can
     * hold one row per distinct status value.
     */
    @Deprecated
    private static final String CREATE_TABLE_RECEIPT = "CREATE TABLE IF NOT EXISTS Receipt(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
            "uidMessage INTEGER NOT NULL DEFAULT 0, " +
            "uid_domain VARCHAR (64) NOT NULL, " +
            "jabberid CHAR(32) NOT NULL, " +
            "status INTEGER, " +
            "timestamp INTEGER, " +
            "UNIQUE(uidMessage,uid_domain,jabberid,status)" +
            ");";

    /**
     * Holds one value per key for each message and user jid, enforced by the UNIQUE rule. The
     * message is identified by uidMessage with uid_domain, which match ChatMessage.uid and
     * uid_domain. Inserting a key other than receipt, displayed, played or none adds a
     * PropertyNotification row, and deleting a property removes its notification row.
     */
    private static final String CREATE_TABLE_PROPERTIES = "CREATE TABLE Properties(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "uidMessage INTEGER NOT NULL DEFAULT 0, " +
            "uid_domain VARCHAR (64) NOT NULL, " +
            "jabberid CHAR(32) NOT NULL, " +
            "propertyKey VARCHAR (64), " +
            "properyValue TEXT,  " +
            "timestamp INTEGER DEFAULT 0, " + // epoch time of the server when the property was created
            "client_timestamp INTEGER DEFAULT 0,  " + // epoch time of the client when the property was created
            "UNIQUE(uidMessage,uid_domain,jabberid,propertyKey)" +
            ");";

    /**
     * UNIQUE(propertyID) allows at most one row per property. properties_notification_unread
     * counts rows whose status is exactly 0. properties_notification_unotified counts rows whose
     * bit 1 is clear, so a status of 2 is counted by the second view only.
     */
    private static final String CREATE_TABLE_PROPERTY_NOTIFICATION = "CREATE TABLE IF NOT EXISTS PropertyNotification(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "propertyID INTEGER NOT NULL, " +
            "status INTEGER NOT NULL DEFAULT 0, " + // if an info about a property is sent to notifications provider status = 1 else status 0
            "UNIQUE(propertyID)" +
            ");";

    /**
     * recentCallView matches called against zenteraUser.jid in one half and against Info.value in
     * the other. GroupCall counts a call as unread while bit 1 of its status is clear.
     * recentCallView keeps value-matched calls only when bit 16 or 32 of status is set.
     */
    private static final String CREATE_TABLE_CALL = "CREATE TABLE Call(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "called VARCHAR (128)," +
            "timestamp INTEGER," +
            "duration INTEGER," +
            "status INTEGER" +
            ");";

    /**
     * One row per group and user jid. Inserts and updates feed 'last-sync-ts-r' through the two
     * Membership triggers, the same key that received messages use. QUERY_GROUP_LIST and
     * QUERY_GROUP_SECTION count a user's rows here to decide which groups are listed.
     */
    private static final String CREATE_TABLE_MEMBERSHIP="CREATE TABLE Membership("+
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, "+
            "group_jid CHAR (32) NOT NULL,"+
            "user_jid CHAR (32) NOT NULL, "+
            "id_role INTEGER, "+
            "timestamp INTEGER, "+
            "permission INTEGER NOT NULL DEFAULT 0, "+
            "UNIQUE( group_jid,  user_jid)" +
            ");";

    /**
     * onCreate fills it with ids 1 and 2 from INSERT_ROLE. Membership.id_role is a plain integer,
     * and no constraint ties it to this table.
     */
    private static final String CREATE_TABLE_ROLE="CREATE TABLE Role("+
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, "+
            "name VARCHAR (20) NOT NULL, " +
            "status INTEGER NOT NULL DEFAULT 1"+
            ");";

    /**
     * jabberid is UNIQUE and is the value stored in ChatMessage.context_jid for group messages.
     * Each insert also inserts a placeholder message through group_creation_trigger. The new
     * group's creation_date must therefore not equal any existing ChatMessage.creationTimestamp,
     * or the group insert fails. Deleting a group deletes every ChatMessage whose context_jid is
     * its jabberid.
     */
    private static final String CREATE_TABLE_CHAT_GROUP = "CREATE TABLE ChatGroup(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name VARCHAR (40) NOT NULL, " +
            "creation_date INTEGER NOT NULL, " +
            "status INTEGER DEFAULT 3, " +
            "jid_creator CHAR (32) NOT NULL, " +
            "jabberid CHAR (32) NOT NULL," +
            "md5Image CHAR (32), " +
            "domain VARCHAR(64) NOT NULL DEFAULT 'conference.chat.im.example', " +
            "ttl INTEGER DEFAULT 0, " +
            "UNIQUE (jabberid)" +
            ");";

    /**
     * _ID is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so the seeded rows keep exactly
     * the ids 1 to 4 given in INSERT_NOTIFICATION.
     */
    private static final String CREATE_TABLE_NOTIFICATION = "CREATE TABLE Notification (" +
            "_ID INTEGER PRIMARY KEY," +
            "name VARCHAR(20) NOT NULL" +
            ");";

    /**
     * One row per group jid and notification id. Inserting the same pair twice fails unless the
     * caller adds a conflict clause.
     */
    private static final String CREATE_TABLE_ACTION_FOR_GROUP_MESSAGE = "CREATE TABLE ActionForGroupMessage(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +

            "group_jid CHAR (32) NOT NULL," +
            "id_notification INTEGER NOT NULL," +
            "status INTEGER DEFAULT 0," +
            "timestamp INTEGER DEFAULT 0," +
            "UNIQUE(group_jid, id_notification)" +
            ");";

    /**
     * Same rule as ActionForGroupMessage, keyed on the user jid instead of the group jid.
     */
    private static final String CREATE_TABLE_ACTION_FOR_MESSAGE = "CREATE TABLE ActionForMessage(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "zenteraUser_jid CHAR (32) NOT NULL," +
            "id_notification INTEGER NOT NULL," +
            "status INTEGER DEFAULT 0," +
            "timestamp INTEGER DEFAULT 0," +
            "UNIQUE(zenteraUser_jid, id_notification)" +
            ");";

    /**
     * date defaults to CURRENT_TIMESTAMP, which SQLite stores as UTC text of the form YYYY-MM-DD
     * HH:MM:SS. This differs from the epoch-millisecond integers used by the other timestamps.
     */
    private static final String CREATE_TABLE_FOR_PURCHASE = "CREATE TABLE Purchase(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
            "price INTEGER NOT NULL DEFAULT 0," +
            "status INTEGER NOT NULL DEFAULT 0," +
            "registered INTEGER NOT NULL DEFAULT 0," +
            "date DATETIME DEFAULT CURRENT_TIMESTAMP" +
            ");";

    // tabella utilizzata per la memorizzazione di informazioni generiche
    private static final String CREATE_TABLE_FOR_ZENTERA_DATA = "CREATE TABLE ZenteraData (" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "key VARCHAR(32) UNIQUE, " +
            "value TEXT," +
            "lastModified DATETIME DEFAULT CURRENT_TIMESTAMP" +
            ")";

    /**
     * UNIQUE(messageId) allows one media row per message. The tab characters inside the SQL are
     * ordinary whitespace. genericInfo is created here directly; upgrade case 18 adds it with
     * ALTER TABLE for older files.
     */
    private static final String CREATE_TABLE_MESSAGE_MEDIA_INFO = "CREATE TABLE MessageMediaInfo (" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
            "mediaUri TEXT," +
            "\tmediaServer INTEGER NOT NULL DEFAULT 0," +
            "\tmessageId INTEGER NOT NULL," + //rappresenta l'_ID della message
            "\tmediaSize INTEGER NOT NULL DEFAULT 0, " +
            "mediaLenght INTEGER NOT NULL DEFAULT 0, " +
            "videoCompressionStart INTEGER NOT NULL DEFAULT -1, " +
            "videoCompressionEnd INTEGER NOT NULL DEFAULT -1, " +
            "viewWidth INTEGER NOT NULL DEFAULT 0," +
            "viewHeight INTEGER NOT NULL DEFAULT 0, " +
            "genericInfo TEXT, "+
            "UNIQUE(messageId)" +
            ");";

    /**
     * One value per jid and key. key and value are both NOT NULL, so a null key or value from a
     * caller makes the insert fail.
     */
    private static final String CREATE_TABLE_CONTEXT_PROPRIERTIES = "CREATE TABLE IF NOT EXISTS contextProperties(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
            "jid VARCHAR(32) NOT NULL, " +
            "key TEXT NOT NULL, " +
            "value TEXT NOT NULL," +
            "timestamp INTEGER, " +
            "UNIQUE (jid,key)" +
            ");";

    /**
     * tutorialKey is UNIQUE, so each key has one row. lastModified takes UTC text from
     * CURRENT_TIMESTAMP on insert, and no trigger updates it afterwards.
     */
    private static final String CREATE_TABLE_TUTORIAL = "CREATE TABLE tutorial(" +
            "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "tutorialKey VARCHAR (128) NOT NULL, " +
            "status INTEGER DEFAULT 1, " + //indica lo stato di cancellazione
            "lastModified TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "position INTEGER DEFAULT 0, " +
            "UNIQUE (tutorialKey)" +
            ");";

    //tabella usata per la conservazione della notifica
    private static final String CREATE_TABLE_NOTIFIED_MESSAGESE = "CREATE TABLE notifiedMessages(" +
            "messageID INTEGER PRIMARY KEY, " +
            "timestamp INTEGER NOT NULL DEFAULT 0" +
            ");";

    //tabella in cui viene inserito il riferimento a un messaggio cancellato
    private static final String CREATE_TABLE_MESSAGE_DELETED = "CREATE TABLE ChatMessageDeleted (" +
            "uid INTEGER DEFAULT 0, " +
            "uid_domain VARCHAR (64), " +
            "creationTimestamp INTEGER NOT NULL DEFAULT 0 , " +
            "status INTEGER DEFAULT 0, "+
            "UNIQUE (creationTimestamp), " +
            "UNIQUE(uid, uid_domain) "+
            ")";

    /**
     * The placeholder row has empty text, status 2 and type -1, with uid left at 0 and a NULL
     * uid_domain. Its context_jid is the group jabberid and its type is neither 10 nor 11, so
     * SUBQUERY2 finds it and the group shows in the conversation list before any real message.
     * Status 2 has bit 2 set, so messages_unreaded gives the group a count of 0. Because the
     * status is even, it can move 'last-sync-ts-r'. Its uid of 0 keeps the deleted-reference
     * triggers from acting on it.
     */
    private static final String CREATE_TRIGGER_GROUP_CREATION=
            "CREATE TRIGGER IF NOT EXISTS group_creation_trigger  " +
                    "AFTER INSERT ON ChatGroup " +
                    "BEGIN " +
                    "INSERT INTO ChatMessage " +
                    "(context_jid, text, creationTimestamp, sortingTimestamp, status, type) VALUES ( NEW.jabberid,'',NEW.creation_date,NEW.creation_date,2, -1 );" +
                    " END;";

    // trigger utilizzato per eliminare tutti i messaggi di un gruppo dopo la cancellazione del gruppo
    private static final String CREATE_TRIGGER_GROUP_DELTE=
            "CREATE TRIGGER IF NOT EXISTS group_delete_trigger "+
                    "AFTER DELETE ON ChatGroup "+
                    "BEGIN "+
                    "DELETE FROM ChatMessage WHERE context_jid = OLD.jabberid; "+
                    "END;";

    //trigger utilizzato per disattivare le info di un contatto se il contatto è cancellato
    private static final String CREATE_TRIGGER_INFO_TRIG_DELETE=
            "CREATE TRIGGER IF NOT EXISTS info_trig_delete " +
                    "AFTER UPDATE ON contact " +
                    "BEGIN " +
                    "UPDATE info " +
                    "SET status = status & ~1 " +
                    "WHERE contactId = NEW._ID AND " +
                    "(NEW.status & 1) = 0; " +
                    "END;";

    /**
     * Turns a Receipt insert whose status has bit 16 set into a 'receipt' property that carries
     * the receipt's timestamp. INSERT OR IGNORE keeps any existing row with the same message,
     * domain, jid and key, so that row's earlier timestamp stays. PropertyInsertTrigger skips the
     * 'receipt' key, so no notification row is made.
     */
    private static final String CREATE_TRIGGER_RECEIPTS_INSERT_TRIGGER = "CREATE TRIGGER receipts_insert_trigger " +
            "AFTER INSERT ON Receipt " +
            "WHEN (New.status & 16 <> 0 ) " +
            "BEGIN " +
            "INSERT OR IGNORE INTO " +
            "PROPERTIES " +
            "(uidMessage, uid_domain, jabberid, propertyKey,timestamp) " +
            "VALUES(New.uidMessage, " +
            "New.uid_domain, " +
            "New.jabberid, " +
            "'receipt'," +
            "New.timestamp); " +
            "END;";

    /**
     * Same as receipts_insert_trigger, for bit 32 and the key 'displayed'. Both triggers test the
     * same new row, so a Receipt status of 48 (16 + 32) yields two Properties rows, one per key. A
     * status of 16 yields only the receipt row.
     */
    private static final String CREATE_TRIGGER_DISPLAYED_INSERT_TRIGGER = "CREATE TRIGGER displayed_insert_trigger " +
            "AFTER INSERT ON Receipt " +
            "WHEN (New.status & 32 <> 0 ) " +
            "BEGIN " +
            "INSERT OR IGNORE INTO " +
            "PROPERTIES " +
            "(uidMessage, uid_domain, jabberid, propertyKey,timestamp) " +
            "VALUES(New.uidMessage, " +
            "New.uid_domain, " +
            "New.jabberid, " +
            "'displayed'," +
            "New.timestamp); " +
            "END;";

    /**
     * CAST lets a uid stored as text still pass the > 0 test. ChatMessageDeleted is UNIQUE on uid
     * with uid_domain and also on creationTimestamp. INSERT OR IGNORE therefore keeps the existing
     * reference when either rule clashes. Messages with uid 0 or no domain, such as group
     * placeholders, leave no reference.
     */
    private static final String CREATE_TRIGGER_STORE_DELETED_MESSAGE_REFERENCE = "CREATE TRIGGER chatMessage_store_deletedMessage_reference\t" +
            "AFTER DELETE ON ChatMessage " +
            "WHEN (CAST(OLD.uid AS INTEGER) > 0 " +
            "AND OLD.uid_domain IS NOT NULL) " +
            "BEGIN " +
            "INSERT OR IGNORE INTO " +
            "chatMessageDeleted(uid, uid_domain, creationTimestamp) " +
            "VALUES (OLD.uid, OLD.uid_domain, OLD.creationTimestamp);" +
            "\tEND";

    /**
     * When a message with a positive uid and a domain is inserted, any reference with the same uid
     * and domain is removed, so that message is no longer listed in ChatMessageDeleted. NEW.uid is
     * cast so that a uid given as text still matches the integer stored in the uid column.
     */
    private static final String CREATE_TRIGGER_REMOVE_DELETED_MESSAGE_REFERENCE = "CREATE TRIGGER chatMessage_remove_deletedMessage_reference " +
            "AFTER INSERT ON ChatMessage " +
            "WHEN (CAST(NEW.uid AS INTEGER) > 0 " +
            "AND NEW.uid_domain IS NOT NULL) " +
            "BEGIN " +
            "DELETE FROM chatMessageDeleted " +
            "WHERE uid = CAST(NEW.uid AS INTEGER) " +
            "AND uid_domain = NEW.uid_domain; " +
            "END";

    /**
     * Adds an unread notification with status 0 for each new property whose key is not one of the
     * four listed. A NULL propertyKey makes every != test NULL, so the WHEN clause fails and no
     * notification is created. Later updates to a property's key neither add nor remove
     * notification rows.
     */
    private static final String CREATE_TRIGGER_PROPERTY_INSERT = "CREATE TRIGGER IF NOT EXISTS PropertyInsertTrigger AFTER INSERT ON Properties " +
            "WHEN New.propertyKey != 'receipt' " +
            "AND New.propertyKey != 'displayed' " +
            "AND New.propertyKey != 'played' " +
            "AND New.propertyKey != 'none' " +
            "BEGIN " +
            "INSERT INTO PropertyNotification (propertyID, status) "+
            "VALUES (New._ID, 0); " +
            "END;";

    /**
     * Removes a property's notification row along with the property. It also runs for Properties
     * rows that chat_message_delete removes when their message is deleted.
     */
    private static final String CREATE_TRIGGER_PROPERTY_DELETE =
            "CREATE TRIGGER IF NOT EXISTS PropertyDeleteTrigger " +
                    "AFTER DELETE ON Properties " +
                    "FOR EACH ROW " +
                    "BEGIN " +
                    "DELETE FROM  PropertyNotification "+
                    "WHERE propertyID = OLD._ID; "+
                    "END;";

    //trigger utilizzato per l'aggiornamento della timestamp per l'ultima modifica su una info
    private static final String CREATE_TRIGGER_INFO_TRIG =
            "CREATE TRIGGER IF NOT EXISTS info_trig \t"+
                    "AFTER UPDATE ON info "+
                    "BEGIN "+
                    "UPDATE info SET lastModified = (SELECT (strftime('%s', 'now') - strftime('%S', 'now') + strftime('%f', 'now')) * 1000) "+
                    " WHERE _ID = NEW._ID; "+
                    "END;";

    /**
     * The expression yields epoch milliseconds. %s gives whole epoch seconds; subtracting %S
     * (seconds of the minute) and adding %f (the same seconds with three decimals) puts the
     * milliseconds back. At epoch second 1000007, 47.250 seconds into the minute, the sum is
     * 1000007 - 47 + 47.25 = 1000007.25, and times 1000 that is 1000007250. With SQLite's default
     * setting, recursive triggers are off, so this inner UPDATE of contact does not run
     * contact_trig again.
     */
    private static final String CREATE_TRIGGER_CONTACT_TRIG =
            "CREATE TRIGGER IF NOT EXISTS contact_trig " +
                    "AFTER UPDATE ON contact " +
                    "BEGIN " +
                    "UPDATE contact SET lastModified = (SELECT (strftime('%s', 'now') - strftime('%S', 'now') + strftime('%f', 'now')) * 1000)\t" +
                    "WHERE _ID = NEW._ID; " +
                    "END;";

    //    anche nell'update aggiornare la data di ultima modifica
    private static final String CREATE_TRIGGER_ZENTERA_DATA_TRIG =
            "CREATE TRIGGER IF NOT EXISTS zentera_data_trig " +
                    "AFTER UPDATE ON ZenteraData " +
                    "BEGIN " +
                    "UPDATE ZenteraData SET lastModified = datetime('now') WHERE _ID = NEW._ID; " +
                    "END;";

    //trigger utilizzato per la cancellazione della tabella message media una volta che un messaggio associato viene eliminato
    private static final String CREATE_TRIGGER_MESSAGE_MEDIA_INFO_TRIG =
            "CREATE TRIGGER IF NOT EXISTS message_media_info_trig " +
                    "AFTER DELETE ON chatMessage " +
                    "FOR EACH ROW " +
                    "BEGIN " +
                    "DELETE FROM MessageMediaInfo " +
                    "WHERE MessageMediaInfo.messageId = OLD._ID; " +
                    "END;";

    //trigger usato per eliminare tutti i messaggi quando una Chat di groppo viene rimossa
    private static final String CREATE_TRIGGER_GROUP_CHAT_DELETE_TRIGGER =
            "CREATE TRIGGER IF NOT EXISTS group_delete_trigger " +
                    "AFTER DELETE ON ChatGroup " +
                    "FOR EACH ROW " +
                    "BEGIN " +
                    "DELETE FROM chatMessage WHERE chatMessage.context_jid = OLD.jabberid; " +
                    "END;";

    /**
     * Received messages (even status) move 'last-sync-ts-r' forward to their sortingTimestamp, and
     * never back. If the key row is missing, the subquery is NULL, the WHEN test is NULL and
     * nothing is updated. INSERT_ZENTERA_DATA seeds the key.
     */
    private static final String CREATE_TRIGGER_CHAT_MESSAGE_INSERT = "CREATE TRIGGER IF NOT EXISTS lastSyncChatMessageTriggerInsert " +
            "  AFTER INSERT ON ChatMessage " +
            "WHEN NEW.status % 2 = 0 " +
            "AND NEW.sortingTimestamp > ( SELECT value FROM ZenteraData WHERE key = 'last-sync-ts-r' ) " +
            " BEGIN UPDATE ZenteraData SET value = NEW.sortingTimestamp WHERE key = 'last-sync-ts-r'; END";

    //se il messaggio viene inserito con ttl_base_ts = -1 lo imposta all'istante attuale in millisecondi
    private static final String CREATE_TRIGGER_CHAT_MESSAGE_INSERT_SELF_DISTRUCTOR = "CREATE TRIGGER IF NOT EXISTS chatMessage_insert_trigger\t\t" +
            "AFTER INSERT ON chatMessage " +
            "BEGIN " +
            " UPDATE ChatMessage set ttl_base_ts = ( SELECT (strftime('%s', 'now') - strftime('%S', 'now') + strftime('%f', 'now')) * 1000 ) " +
            "WHERE chatMessage._ID = NEW._ID AND NEW.ttl_base_ts = -1; " +
            "END";

    /**
     * Fires on any update of a message with an even status, not only an update that changes
     * sortingTimestamp, whenever the new sortingTimestamp is greater than the stored
     * 'last-sync-ts-r'. CAST makes a status stored as text usable with %. A NULL status gives
     * NULL, so the trigger does not fire.
     */
    private static final String CREATE_TRIGGER_CHAT_MESSAGE_UPDATE_RECEIVED = "CREATE TRIGGER IF NOT EXISTS lastSyncChatMessageTriggerUpdate_Received " +
            " AFTER UPDATE ON ChatMessage " +
            "WHEN (CAST (NEW.status AS INTEGER ) % 2 = 0 " +
            " ) AND NEW.sortingTimestamp > ( SELECT value FROM ZenteraData WHERE key = 'last-sync-ts-r' ) " +
            " BEGIN UPDATE ZenteraData SET value = NEW.sortingTimestamp WHERE key = 'last-sync-ts-r'; END";

    /**
     * Counterpart for odd statuses and the 'last-sync-ts-s' key. In SQLite, -1 % 2 is -1, which is
     * <> 0, so a status of -1 counts as odd here. Only even statuses have an insert trigger, so a
     * message inserted with an odd status moves 'last-sync-ts-s' only once that row is updated.
     */
    private static final String CREATE_TRIGGER_CHAT_MESSAGE_UPDATE_SENT = "CREATE TRIGGER IF NOT EXISTS lastSyncChatMessageTriggerUpdate_Sent " +
            " AFTER UPDATE ON ChatMessage " +
            "WHEN (CAST (NEW.status AS INTEGER ) % 2 <> 0 " +
            " ) AND NEW.sortingTimestamp > ( SELECT value FROM ZenteraData WHERE key = 'last-sync-ts-s' ) " +
            " BEGIN UPDATE ZenteraData SET value = NEW.sortingTimestamp WHERE key = 'last-sync-ts-s'; END";

    /**
     * Membership timestamps feed the same 'last-sync-ts-r' key as received messages. The key
     * therefore reflects whichever of the two sources last passed the > test.
     */
    private static final String CREATE_TRIGGER_MEMBERSHIP_CREATE = "CREATE TRIGGER IF NOT EXISTS lastSyncMembershipTriggerInsert " +
            "AFTER INSERT ON Membership " +
            "WHEN NEW.timestamp > ( SELECT value FROM ZenteraData WHERE key = 'last-sync-ts-r' ) " +
            " BEGIN UPDATE ZenteraData SET value = NEW.timestamp WHERE key = 'last-sync-ts-r'; END";

    /**
     * Same rule on update. A NULL timestamp makes the comparison NULL, so nothing changes.
     */
    private static final String CREATE_TRIGGER_MEMBERSHIP_UPDATE = "CREATE TRIGGER IF NOT EXISTS lastSyncMembershipTriggerUpdate " +
            " AFTER UPDATE ON Membership " +
            "WHEN NEW.timestamp > ( SELECT value FROM ZenteraData WHERE key = 'last-sync-ts-r' ) " +
            " BEGIN UPDATE ZenteraData SET value = NEW.timestamp WHERE key = 'last-sync-ts-r'; END";

    /**
     * Any update of a zenteraUser row stamps lastModified, in epoch milliseconds, on every Info row
     * with that jabberid. That update in turn fires info_trig on those rows.
     */
    private static final String CREATE_TRIGGER_TOCTOCUSER_UPDATE = "CREATE TRIGGER zentera_user_update " +
            "AFTER UPDATE ON zenteraUser BEGIN " +
            "UPDATE info " +
            "SET lastModified = (SELECT (strftime('%s', 'now') - strftime('%S', 'now') + strftime('%f', 'now')) * 1000)  " +
            "WHERE jabberid = NEW.jid; " +
            "END;";

    /**
     * Deletes the message's Properties rows by uid and uid_domain, which fires
     * PropertyDeleteTrigger for each of them. It also deletes the message's MessageMediaInfo row
     * by _ID. A message with a NULL uid_domain matches no Properties row, because NULL never
     * equals NULL.
     */
    private static final String CREATE_TRIGGER_CHAT_MESSAGE_DELETE = "CREATE TRIGGER IF NOT EXISTS chat_message_delete " +
            "AFTER DELETE ON chatMessage " +
            "FOR EACH ROW " +
            "BEGIN " +
            "DELETE FROM Properties " +
            "WHERE Properties.uidMessage = OLD.uid " +
            "AND Properties.uid_domain = OLD.uid_domain; " +
            "DELETE FROM MessageMediaInfo WHERE MessageMediaInfo.messageId = OLD._ID; END;";

    /**
     * Counts the ChatMessage rows that have the new property's uid and domain and have status bit
     * 2048 set. A count of exactly 1 sets propertyKey to 'none'; any other count sets it to
     * New.propertyKey. The update applies to every Properties row of that message, not only the
     * inserted one.
     */
    private static final String CREATE_TRIGGER_DISPLAY_RECEIPT_INSERT = "CREATE TRIGGER IF NOT EXISTS  chatMessage_display_receipt_insert " +
            "AFTER INSERT on Properties " +
            "FOR EACH ROW " +
            "BEGIN " +
            "UPDATE Properties " +
            "SET propertyKey =  (CASE (select count(_ID) " +
            " from chatMessage " +
            "WHERE uid = new.uidMessage " +
            "AND uid_domain = new.uid_domain " +
            "AND status & 2048 <> 0) WHEN 1 THEN 'none' ELSE New.propertyKey END) " +
            "WHERE uidMessage = new.uidMessage " +
            "AND uid_domain = new.uid_domain; " +
            "END;";

    /**
     * Same rewrite, run after each Properties update. With recursive triggers off by default, its
     * own UPDATE does not set it off again.
     */
    private static final String CREATE_TRIGGER_DISPLAY_RECEIPT_UPDATE = "CREATE TRIGGER IF NOT EXISTS  chatMessage_display_receipt_update " +
            "AFTER UPDATE on Properties " +
            "FOR EACH ROW " +
            "BEGIN " +
            "UPDATE Properties " +
            "SET propertyKey =  (CASE (select count(_ID) " +
            " from chatMessage " +
            "WHERE uid = new.uidMessage " +
            "AND uid_domain = new.uid_domain " +
            "AND status & 2048 <> 0) WHEN 1 THEN 'none' ELSE New.propertyKey END) " +
            "WHERE uidMessage = new.uidMessage " +
            "AND uid_domain = new.uid_domain; " +
            "END;";

    /**
     * One row per Info. The zenteraUser columns are NULL when no user has its jabberid. Aliases
     * such as Info_JABBERID are the join keys for the views built on top.
     */
    private static final String CREATE_VIEW_INFOS_WITH_JABBERID = "CREATE VIEW Infos_with_JabberId AS " +
            "SELECT " +
            "Info._ID as Info_ID, " +
            "Info.value as Info_VALUE, " +
            "Info.status as Info_STATUS, " +
            "Info.Type as Info_TYPE, " +
            "Info.contactId as Info_CONTACTID, " +
            "Info.idPhoneInfo as Info_IDPPHONEINPHO, " +
            "Info.jabberid as Info_JABBERID, " +
            "Info.alias as Info_ALIAS, " +
            "Info.lastModified as Info_LASTMODIFIED," +
            "zenteraUser._ID as ZenteraUser_ID, " +
            "zenteraUser.jid as ZenteraUser_JID, " +
            "zenteraUser.domain as ZenteraUser_DOMAIN, " +
            "zenteraUser.status as ZenteraUser_STATUS, " +
            "zenteraUser.mood as ZenteraUser_MOOD, " +
            "zenteraUser.profileImageMd5 as ZenteraUser_PROFILEMD5, " +
            "zenteraUser.acl as ZenteraUser_ACL, " +
            "zenteraUser.nickname as ZenteraUser_NICKNAME, " +
            "zenteraUser.value as ZenteraUser_VALUE, " +
            "zenteraUser.ttl as ZenteraUser_TTL " +
            "FROM Info " +
            "LEFT JOIN zenteraUser ON " +
            "Info_JABBERID = ZenteraUser_JID;";

    /**
     * Inner join, so a contact without any Info row is absent, and a contact with three infos
     * gives three rows. lowContactAlias is the alias in lower case, for sorting that ignores case.
     */
    private static final String CREATE_VIEW_CONTACT_WITH_INFO = "CREATE VIEW Contact_with_infos AS " +
            "SELECT Contact._ID as Contact_ID, " +
            "contact.alias as Contact_ALIAS, " +
            "LOWER(contact.alias) AS lowContactAlias, " +
            "contact.idRubricaDevice as Contact_IDRUBRICADEVICE,  " +
            "contact.status as Contact_STATUS, " +
            "Infos_with_JabberId.* " +
            "FROM Contact " +
            "JOIN Infos_with_JabberId ON Contact_ID = Info_CONTACTID";

    /**
     * Keeps only rows where both the contact and the info have bit 1 of status set. For example, a
     * contact with status 1 whose info has status 2 is dropped. onUpgrade drops and recreates this
     * view in more than one case.
     */
    private static final String CREATE_VIEW_CONTACT_WITH_INFO_ACTIVE = "CREATE VIEW Contact_with_infos_active AS " +
                                                                        "SELECT * " +
                                                                        "FROM Contact_with_infos " +
                                                                        "WHERE (Contact_STATUS & 1) <> 0  " +
                                                                        "AND (Info_STATUS & 1) <> 0";

    /**
     * One row per zenteraUser and active contact info with its jid. A user with no active contact
     * still appears once, with NULL contact columns.
     */
    private static final String CREATE_VIEW_ZENTERA_USER_WITH_ASSOCIATED_INFOS_AND_CONTACTS = "CREATE VIEW zentera_user_with_associated_infos_and_contacts AS " +
                                                                                "SELECT " +
                                                                                "zenteraUser._ID AS zenteraUser_with_info_ID, " +
                                                                                "zenteraUser.jid AS zenteraUser_with_info_JID, " +
                                                                                "zenteraUser.status AS zenteraUser_with_info_STATUS, " +
                                                                                "zenteraUser.mood AS zenteraUser_with_info_MOOD, " +
                                                                                "zenteraUser.profileImageMd5 AS zenteraUser_with_info_PROFILE_IMAGE_MD5, " +
                                                                                "zenteraUser.acl AS zenteraUser_with_info_ACL, " +
                                                                                "zenteraUser.nickname AS zenteraUser_with_info_NICKNAME, "+
                                                                                "zenteraUser.value AS zenteraUser_with_info_VALUE, "+
                                                                                "zenteraUser.domain AS zenteraUser_with_info_DOMAIN, "+
                                                                                "zenteraUser.ttl AS zenteraUser_with_info_TTL, "+
                                                                                "Contact_with_infos_active.* " +
                                                                                "FROM zenteraUser " +
                                                                                "LEFT JOIN " +
                                                                                " Contact_with_infos_active ON zenteraUser_with_info_JID = Info_JABBERID;";

    /**
     * Finds the latest sortingTimestamp per interlocutor among one-to-one messages (context_jid
     * NULL), leaving out types 10 and 11. The grouped view joins ChatMessage back on interlocutor
     * and this maximum. If two messages share the maximum, both match, and the view's GROUP BY
     * then keeps one of them, chosen by SQLite.
     */
    private static final String SUBQUERY1 = "SELECT interlocutor_jid,MAX(sortingTimestamp) as MaxTS " +
            "FROM ChatMessage " +
            "WHERE ChatMessage.context_jid IS NULL " +
            "AND ChatMessage.type != 10 " +
            "AND ChatMessage.type != 11 " +
            "GROUP BY interlocutor_jid";

    /**
     * Same per group, keyed on context_jid, so the placeholder row from group_creation_trigger
     * counts as the group's latest message until a newer one arrives.
     */
    private static final String SUBQUERY2 = "SELECT context_jid,MAX(sortingTimestamp) as MaxTS " +
            "FROM ChatMessage " +
            "WHERE ChatMessage.context_jid IS NOT NULL " +
            "AND ChatMessage.type != 10 " +
            "AND ChatMessage.type != 11 " +
            "GROUP BY context_jid";

    /**
     * One row per chat for the conversation list: the latest message with its media, its unread
     * count, and its unread property count (0 when there are none). The first half covers
     * one-to-one chats and inner-joins the user view, so a chat whose interlocutor has no
     * zenteraUser row is left out; the group half left-joins it. In the first half the ChatGroup
     * join also requires context_jid IS NULL, so it never matches. It only pads the columns so
     * they line up with the second half for UNION. messages_unreaded supplies a row with count 0
     * for chats with nothing unread.
     */
    private static final String CREATE_VIEW_MESSAGES_WITH_USERS_AND_INFO_AND_CONTACT_GROUPED = "  CREATE VIEW messages_with_users_and_info_and_contact_grouped AS " +
            "  SELECT ChatMessage.*, " +
            "MessageMediaInfo.*, " +
            "messages_unreaded.*, " +
            "ifnull(properties_notification_unread.unread_notification,0) AS 'unread_notification', " + //prima LEFT JOIN se non ci sono notifiche non compare nel cursore
            " zentera_user_with_associated_infos_and_contacts.*, " +
            "ChatGroup.*, " +
            " ChatMessage._ID AS ChatMessage_ID, " +
            "MessageMediaInfo._ID AS MessageMediaInfo_ID, " +
            "ChatGroup._ID AS ChatGroup_ID, " +
            "ChatMessage.status AS ChatMessage_STATUS, " +
            "ChatGroup.status AS ChatGroup_STATUS, "+
            "ChatMessage.type AS ChatMessage_TYPE, "+
            "ChatGroup.jabberid AS ChatGroup_JABBER_ID, "+
            "ChatGroup.domain AS ChatGroup_DOMAIN, "+
            "ChatGroup._ID AS ChatGroup_ID, "+
            " ChatGroup.ttl AS ChatGroup_TTL " +
            "FROM (" + SUBQUERY1 + ") sq1 " +
            "JOIN ChatMessage ON  sq1.interlocutor_jid = ChatMessage.interlocutor_jid AND sq1.MaxTS = ChatMessage.sortingTimestamp " +
            "LEFT JOIN MessageMediaInfo ON ChatMessage_ID = MessageMediaInfo.messageId " +
            " JOIN messages_unreaded ON ChatMessage.interlocutor_jid = messages_unreaded.Message_unreaded_JID " +
            "LEFT JOIN properties_notification_unread ON ChatMessage.interlocutor_jid = properties_notification_unread.jabberid "+
            "JOIN zentera_user_with_associated_infos_and_contacts ON ChatMessage.interlocutor_jid = zentera_user_with_associated_infos_and_contacts.zenteraUser_with_info_JID " +
            " LEFT JOIN ChatGroup ON ChatMessage.context_jid = ChatGroup_JABBER_ID AND ChatMessage.context_jid IS NULL " +
            "WHERE ChatMessage.context_jid IS NULL "+
            "AND ChatMessage_TYPE != 10 " +
            "AND ChatMessage_TYPE != 11 " +
            "GROUP BY ChatMessage.interlocutor_jid " +
            "UNION " +
            "SELECT ChatMessage.*, " +
            "MessageMediaInfo.*, " +
            "messages_unreaded.*, " +
            "ifnull(properties_notification_unread.unread_notification,0) AS 'unread_notification', " +
            "zentera_user_with_associated_infos_and_contacts.*, " +
            "ChatGroup.*, " +
            " ChatMessage._ID AS ChatMessage_ID, " +
            "MessageMediaInfo._ID AS MessageMediaInfo_ID, " +
            "ChatGroup._ID AS ChatGroup_ID, " +
            "ChatMessage.status AS ChatMessage_STATUS, " +
            "ChatGroup.status AS ChatGroup_STATUS, "+
            "ChatMessage.type AS ChatMessage_TYPE, "+
            "ChatGroup.jabberid AS ChatGroup_JABBER_ID, "+
            "ChatGroup.domain AS ChatGroup_DOMAIN, "+
            "ChatGroup._ID AS ChatGroup_ID, "+
            " ChatGroup.ttl AS ChatGroup_TTL " +
            "FROM (" + SUBQUERY2 + ") sq2 " +
            "JOIN ChatMessage ON sq2.context_jid = ChatMessage.context_jid AND sq2.MaxTS = ChatMessage.sortingTimestamp " +
            "LEFT JOIN MessageMediaInfo ON ChatMessage_ID = MessageMediaInfo.messageId " +
            " JOIN messages_unreaded ON ChatMessage.context_jid = messages_unreaded.Message_unreaded_JID " +
            "LEFT JOIN properties_notification_unread ON ChatMessage.context_jid = properties_notification_unread.jabberid "+
            "LEFT JOIN zentera_user_with_associated_infos_and_contacts ON ChatMessage.interlocutor_jid = zentera_user_with_associated_infos_and_contacts.zenteraUser_with_info_JID " +
            " LEFT JOIN ChatGroup ON ChatMessage.context_jid = ChatGroup_JABBER_ID " +
            " WHERE ChatMessage.context_jid IS NOT NULL " +
            "AND ChatMessage_TYPE != 10 " +
            "AND ChatMessage_TYPE != 11 " +
            "GROUP BY ChatMessage.context_jid ";

    /**
     * Same columns and joins as the grouped view, but with every message instead of the latest per
     * chat, and with no type filter. A message appears once per matching row of the user view. A
     * one-to-one message whose interlocutor is linked to two active contact infos gives two rows,
     * which UNION keeps because their info columns differ. One-to-one messages also need a
     * zenteraUser row for their interlocutor, or they are left out.
     */
    private static final String CREATE_VIEW_MESSAGES_WITH_USERS_AND_INFO_AND_CONTACT = "  CREATE VIEW messages_with_users_and_info_and_contact AS " +
            "  SELECT ChatMessage.*, " +
            "MessageMediaInfo.*, " +
            "messages_unreaded.*, " +
            "ifnull(properties_notification_unread.unread_notification,0) AS 'unread_notification', " + //prima LEFT JOIN se non ci sono notifiche non compare nel cursore
            "zentera_user_with_associated_infos_and_contacts.*, " +
            "ChatGroup.*, " +
            " ChatMessage._ID AS ChatMessage_ID, " +
            "MessageMediaInfo._ID AS MessageMediaInfo_ID, " +
            "ChatGroup._ID AS ChatGroup_ID, " +
            "ChatMessage.status AS ChatMessage_STATUS, " +
            "ChatGroup.status AS ChatGroup_STATUS, "+
            "ChatMessage.type AS ChatMessage_TYPE, "+
            "ChatGroup.jabberid AS ChatGroup_JABBER_ID, "+
            "ChatGroup.domain AS ChatGroup_DOMAIN, "+
            "ChatGroup._ID AS ChatGroup_ID, "+
            " ChatGroup.ttl AS ChatGroup_TTL " +
            "FROM ChatMessage " +
            "LEFT JOIN MessageMediaInfo ON ChatMessage_ID = MessageMediaInfo.messageId " +
            " JOIN messages_unreaded ON ChatMessage.interlocutor_jid = messages_unreaded.Message_unreaded_JID " +
            "LEFT JOIN properties_notification_unread ON ChatMessage.interlocutor_jid = properties_notification_unread.jabberid "+
            "JOIN zentera_user_with_associated_infos_and_contacts ON ChatMessage.interlocutor_jid = zentera_user_with_associated_infos_and_contacts.zenteraUser_with_info_JID " +
            " LEFT JOIN ChatGroup ON ChatMessage.context_jid = ChatGroup_JABBER_ID AND ChatMessage.context_jid IS NULL " +
            "WHERE ChatMessage.context_jid IS NULL "+
            "UNION " +
            "SELECT ChatMessage.*, " +
            "MessageMediaInfo.*, " +
            "messages_unreaded.*, " +
            "ifnull(properties_notification_unread.unread_notification,0) AS 'unread_notification', " +
            "zentera_user_with_associated_infos_and_contacts.*, " +
            "ChatGroup.*, " +
            " ChatMessage._ID AS ChatMessage_ID, " +
            "MessageMediaInfo._ID AS MessageMediaInfo_ID, " +
            "ChatGroup._ID AS ChatGroup_ID, " +
            "ChatMessage.status AS ChatMessage_STATUS, " +
            "ChatGroup.status AS ChatGroup_STATUS, "+
            "ChatMessage.type AS ChatMessage_TYPE, "+
            "ChatGroup.jabberid AS ChatGroup_JABBER_ID, "+
            "ChatGroup.domain AS ChatGroup_DOMAIN, "+
            "ChatGroup._ID AS ChatGroup_ID, "+
            " ChatGroup.ttl AS ChatGroup_TTL " +
            "FROM ChatMessage " +
            "LEFT JOIN MessageMediaInfo ON ChatMessage_ID = MessageMediaInfo.messageId " +
            " JOIN messages_unreaded ON ChatMessage.context_jid = messages_unreaded.Message_unreaded_JID " +
            "LEFT JOIN properties_notification_unread ON ChatMessage.context_jid = properties_notification_unread.jabberid "+
            "LEFT JOIN zentera_user_with_associated_infos_and_contacts ON ChatMessage.interlocutor_jid = zentera_user_with_associated_infos_and_contacts.zenteraUser_with_info_JID " +
            " LEFT JOIN ChatGroup ON ChatMessage.context_jid = ChatGroup_JABBER_ID " +
            " WHERE ChatMessage.context_jid IS NOT NULL ";

    /**
     * Left joins keep every message. Info and Contact rows are joined only while bit 1 of their
     * status is set. Every column comes through *, so names such as _ID and status appear more
     * than once in the result.
     */
    private static final String CREATE_VIEW_MESSAGES_WITH_USERS = "CREATE VIEW messages_with_users AS " +
            "SELECT ChatMessage.*, " +
            "MessageMediaInfo.*, " +
            "zenteraUser.*, " +
            "Info.*, " +
            "Contact.* " +
            "FROM ChatMessage " +
            "LEFT JOIN MessageMediaInfo ON ChatMessage._ID = MessageMediaInfo.messageId " +
            "LEFT JOIN zenteraUser ON ChatMessage.interlocutor_jid = zenteraUser.jid " +
            "LEFT JOIN Info ON zenteraUser.jid = Info.jabberid AND (info.status & 1) <> 0 " +
            "LEFT JOIN Contact ON Info.contactId = Contact._ID AND (Contact.status & 1) <> 0;";

    /**
     * Every message with its media row, or NULL media columns when there is none. A message has at
     * most one media row because messageId is UNIQUE.
     */
    private static final String CREATE_VIEW_MESSAGE_WITH_MEDIA_INFO = "CREATE VIEW messages_with_media_info AS " +
            "SELECT ChatMessage.*, " +
            "MessageMediaInfo.* " +
            "FROM ChatMessage " +
            "LEFT JOIN MessageMediaInfo ON " +
            " ChatMessage._ID = MessageMediaInfo.messageId";


    /**
     * The first half lists calls whose called value is a zenteraUser jid, taking value from the
     * user and adding contact columns when an active info has that jid; the inner join drops calls
     * to a jid with no user row. The second half matches called against Info.value. Its WHERE
     * applies to that half alone and keeps only calls whose status has bit 16 or 32 set.
     * INFO_STATUS and INFO_JABBERID resolve to Info_STATUS and Info_JABBERID because SQLite names
     * are case-insensitive.
     */
    private static final String SQL_CREATE_VIEW_RECENT_CALL_VIEW = "create view recentCallView as " +
            "SELECT " +
            "Contact_ID, " +
            " Contact_ALIAS, " +
            "called, " +
            "zenteraUser.value as value , " +
            "timestamp, duration, " +
            "groupCall.status  AS Call_STATUS,unreaded, INFO_STATUS from  " +
            "groupcall  " +
            "join zenteraUser on groupCall.called = zenteraUser.jid  " +
            "left join Contact_with_infos " +
            "on zenteraUser.jid  = INFO_JABBERID AND (Contact_with_infos.INFO_STATUS & 1) <> 0 " +
            "UNION " +
            "SELECT " +
                "Contact_ID, " +
                " Contact_ALIAS, " +
                "called, " +
                "Info.value as value , " +
                " timestamp, " +
                "duration, " +
                "groupCall.status AS Call_STATUS,unreaded, INFO_STATUS from  groupcall " +
            "left  join Info " +
                "on groupCall.called = Info.value AND (Info.status & 1) <> 0 " +
                "left join Contact_with_infos " +
                "on Info.value  = INFO_VALUE AND (Contact_with_infos.INFO_STATUS & 1) <> 0 " +
                "WHERE groupCall.status  & 16 = 16 OR groupCall.status & 32 = 32";

    /**
     * For each called value, gives the row of its latest call, with unreaded set to how many of
     * its calls have bit 1 of status clear, or 0 through ifnull when there are none. Example:
     * calls to A at 100 (status 0) and 200 (status 1), and to B at 150 (status 0). The result has
     * A at 200 with unreaded 1 and B at 150 with unreaded 1.
     */
    private static final String SQL_CREATE_VIEW_GROUPED_CALL = "CREATE VIEW GroupCall AS " +
            "SELECT t._ID as _ID, " +
                "t.called as called, " +
                "t.timestamp as timestamp, " +
                "t.duration as duration, " +
                "t.status as status, " +
                "t.unread as unreaded " +
                "FROM (" +
                            "SELECT _ID, " +
                                "call.called, " +
                                "timestamp, " +
                                "duration, " +
                                "status, " +
                                "ifnull(t2.callsUnread,0) as unread " +
                        "FROM call " +
                        "JOIN  " +
                            "(SELECT called, MAX(timestamp) as maxTS FROM call GROUP By called) t1 " +
                        "ON call.timestamp = t1.maxTS " +
                        "LEFT JOIN " +
                            "(SELECT called, count(*) as callsUnread FROM call WHERE status & 1 = 0 GROUP BY called) t2 " +
                        "ON call.called = t2.called " +
                        ") t";

    /**
     * Four parts joined by UNION. Per interlocutor, it counts the one-to-one messages whose status
     * is not -1 and has bit 2 clear, then adds a 0 row for interlocutors with no such message. The
     * last two parts do the same per group context_jid. Each chat therefore gets one row, which
     * the message views need for their inner join. Statuses 0, 4 and 2 in one chat give a count of
     * 2, because only 2 has bit 2 set. A NULL status fails both tests and is not counted. If a
     * counted one-to-one message had a NULL interlocutor_jid, the NOT IN list would contain NULL
     * and every 0 row for one-to-one chats would disappear.
     */
    private static final String CREATE_VIEW_MESSAGES_UNREADED = "CREATE VIEW messages_unreaded AS " +
            "SELECT interlocutor_jid as Message_unreaded_JID, " +
            "count(*) AS Message_unreaded_COUNT " +
            "FROM ChatMessage " +
            "WHERE status != -1 " +
            "AND status & 2 = 0 " +
            "AND context_jid IS NULL " +
            "GROUP BY Message_unreaded_JID " +
            "UNION " +
            "SELECT interlocutor_jid as Message_unreaded_JID, " +
            "0 AS Message_unreaded_COUNT " +
            "FROM ChatMessage " +
            "WHERE " +
            "interlocutor_jid " +
            "NOT IN (SELECT interlocutor_jid " +
                "FROM ChatMessage " +
                "WHERE status != -1 " +
                "AND status & 2 = 0 " +
                "AND context_jid IS NULL) " +
            "AND context_jid IS NULL " +
            "GROUP BY Message_unreaded_JID " +
            "UNION " +
            "SELECT context_jid as Message_unreaded_JID, " +
            "count(*) AS Message_unreaded_COUNT " +
            "FROM ChatMessage " +
            "WHERE status != -1 " +
            "AND status & 2 = 0 " +
            "AND context_jid IS NOT NULL " +
            "GROUP BY Message_unreaded_JID " +
            "UNION " +
            "SELECT context_jid as Message_unreaded_JID, " +
            "0 AS Message_unreaded_COUNT " +
            "FROM ChatMessage " +
            "WHERE " +
            "context_jid " +
            "NOT IN (SELECT context_jid " +
                "FROM ChatMessage " +
                "WHERE status != -1 " +
                "AND status & 2 = 0 " +
                "AND context_jid IS NOT NULL) " +
            "AND context_jid IS NOT NULL " +
            "GROUP BY Message_unreaded_JID;";

    /**
     * Every property with its notification status and user columns. Properties with no
     * notification row, such as those with the keys receipt, displayed, played and none, show a
     * NULL PropertyNotification_STATUS. A property appears once per matching row of the user view.
     */
    private static final String CREATE_VIEW_PROPERTIES_WITH_USERS = "CREATE VIEW Properties_with_users AS " +
            "SELECT " +
            "Properties._ID AS Properties_ID, " +
            "Properties.uidMessage AS Properties_UID_MESSAGE, " +
            "Properties.uid_domain AS Properties_UID_DOMAIN, " +
            "Properties.jabberid AS Properties_JABBERID, " +
            "Properties.propertyKey AS Properties_PROPERTY_KEY, " +
            "Properties.properyValue AS Properties_VALUE, " +
            "Properties.timestamp AS Properties_TIMESTAMP, " +
            "Properties.client_timestamp as Properties_CLIENT_TIMESTAMP, " +
            "PropertyNotification.status AS PropertyNotification_STATUS, " +
            "zentera_user_with_associated_infos_and_contacts.* " +
            "FROM Properties " +
            "LEFT JOIN PropertyNotification ON Properties._ID = PropertyNotification.propertyID " +
            "LEFT JOIN zentera_user_with_associated_infos_and_contacts " +
            "ON Properties_JABBERID = zentera_user_with_associated_infos_and_contacts.zenteraUser_with_info_JID;";

    @Deprecated
    private static final String CREATE_VIEW_RECEIPTS_WITH_USERS = "CREATE VIEW Receipts_with_users AS " +
            "SELECT " +
            "Receipt._ID AS Receipts_ID, " +
            "Receipt.uidMessage AS Receipts_UID_MESSAGE, " +
            "Receipt.uid_domain AS Receipts_UID_DOMAIN, " +
            "Receipt.jabberid AS Receipts_JABBERID, " +
            "Receipt.status AS Receipts_STATUS, " +
            "Receipt.timestamp AS Receipts_TIMESTAMP, " +
            "zentera_user_with_associated_infos_and_contacts.* " +


            "FROM Receipt " +
            "LEFT JOIN zentera_user_with_associated_infos_and_contacts " +
            "ON Receipts_JABBERID = zentera_user_with_associated_infos_and_contacts.zenteraUser_with_info_JID;";

    /**
     * Inner join, so a group whose creator has no zenteraUser row does not appear.
     */
    private static final String CREATE_VIEW_GROUP_WITH_CREATOR = "CREATE VIEW group_with_crator AS " +
            "SELECT " +
            "ChatGroup._ID AS Group_ID, " +
            "ChatGroup.name AS Group_NAME, " +
            "ChatGroup.creation_date AS Group_CREATION_DATE, " +
            "ChatGroup.status AS Group_STATUS, " +
            "ChatGroup.jid_creator AS Group_JID_CREATOR, " +
            "ChatGroup.jabberid AS Group_JABBERID, " +
            "ChatGroup.md5Image AS Group_MD5_IMAGE, " +
            "ChatGroup.domain AS Group_DOMAIN, " +
            "ChatGroup.ttl AS Group_TTL, " +
            " zentera_user_with_associated_infos_and_contacts.* " +
            "FROM ChatGroup " +
            "JOIN zentera_user_with_associated_infos_and_contacts " +
            "ON Group_JID_CREATOR = zenteraUser_with_info_JID ";

    /**
     * Every membership, with NULL user columns when the member has no zenteraUser row. Otherwise
     * there is one row for each active contact info linked to that user.
     */
    private static final String CREATE_VIEW_MEMBERSHIP_WITH_ZENTERA_USERS = "CREATE VIEW Membership_with_zenteraUsers AS " +
            "SELECT " +
            "Membership._ID AS Membership_ID, " +
            "Membership.group_jid AS Membership_GROUP_JID, " +
            "Membership.user_jid AS Membership_USER_JID, " +
            "Membership.id_role AS Membership_ID_ROLE, " +
            "Membership.timestamp AS Membership_TIMESTAMP, " +
            "Membership.permission AS MEmbership_PERMISSION, " +
            "zentera_user_with_associated_infos_and_contacts.* " +
            "FROM Membership " +
            "LEFT JOIN zentera_user_with_associated_infos_and_contacts " +
            "ON Membership_USER_JID = zenteraUser_with_info_JID;";

    /**
     * Counts, per chat, the properties whose notification status is exactly 0. One-to-one messages
     * are keyed by interlocutor_jid and group messages by context_jid. A property counts only when
     * a ChatMessage with its uidMessage and uid_domain exists. The message views left-join this
     * view and use ifnull to turn a chat with no row here into 0.
     */
    private static final String CREATE_VIEW_PROPERTIES_UNREAD = "CREATE VIEW IF NOT EXISTS properties_notification_unread " +
            "AS " +
            "SELECT cm.interlocutor_jid AS jabberid, count(*) AS unread_notification " +
            "FROM Properties p " +
            "JOIN PropertyNotification pn ON p._ID = pn.propertyID " +
            "JOIN ChatMessage cm ON p.uidMessage = cm.uid AND p.uid_domain = cm.uid_domain " +
            "WHERE pn.status = 0 " +
            "AND cm.context_jid IS NULL " +
            "GROUP BY cm.interlocutor_jid " +
            "UNION " +
            "SELECT cm.context_jid AS jabberid, count(*) AS unread_notification " +
            "FROM Properties p " +
            "JOIN PropertyNotification pn ON p._ID = pn.propertyID " +
            "JOIN ChatMessage cm ON p.uidMessage = cm.uid AND p.uid_domain = cm.uid_domain " +
            "WHERE pn.status = 0 " +
            "AND cm.context_jid IS NOT NULL " +
            "GROUP BY cm.context_jid";

    /**
     * Same counts with a looser test, status & 1 = 0. A notification with status 2 is counted here
     * but not in properties_notification_unread, while a status of 1 or 3 is counted in neither.
     * The count column keeps the name unread_notification.
     */
    private static final String CREATE_VIEW_PROPERTIES_UNOTIFIED = "CREATE VIEW IF NOT EXISTS properties_notification_unotified " +
            "AS " +
            "SELECT cm.interlocutor_jid AS jabberid, count(*) AS unread_notification " +
            "FROM Properties p " +
            "JOIN PropertyNotification pn ON p._ID = pn.propertyID " +
            "JOIN ChatMessage cm ON p.uidMessage = cm.uid AND p.uid_domain = cm.uid_domain " +
            "WHERE pn.status & 1 = 0 " +
            "AND cm.context_jid IS NULL " +
            "GROUP BY cm.interlocutor_jid " +
            "UNION " +
            "SELECT cm.context_jid AS jabberid, count(*) AS unread_notification " +
            "FROM Properties p " +
            "JOIN PropertyNotification pn ON p._ID = pn.propertyID " +
            "JOIN ChatMessage cm ON p.uidMessage = cm.uid AND p.uid_domain = cm.uid_domain " +
            "WHERE pn.status & 1 = 0 " +
            "AND cm.context_jid IS NOT NULL " +
            "GROUP BY cm.context_jid";

    /**
     * Lists each property that has a notification row, with its message text and type and a
     * display alias. The alias is the contact's alias when the user is linked to an active
     * contact, and the user's value otherwise. All joins are inner, so properties without a stored
     * message or without a zenteraUser row for their jabberid are absent.
     */
    private static final String CREATE_VIEW_PROPERTIES_NOTIFICATION_MESSAGE = "CREATE VIEW IF NOT EXISTS properties_notifcations_messages " +
            "AS " +
            "SELECT p.uidMessage, p.uid_domain, p.jabberid, cm.context_jid,  p.propertyKey, p.properyValue, p.timestamp, p.client_timestamp,  pn.propertyID, pn.status, " +
            "cm.text, cm.type, " +
            "ifnull(uac.Contact_ALIAS,uac.zenteraUser_with_info_VALUE) AS alias, uac.zenteraUser_with_info_STATUS AS 'user_status', uac.zenteraUser_with_info_MOOD AS 'mood' " +
            " FROM Properties p JOIN PropertyNotification pn ON p._ID = pn.propertyID JOIN ChatMessage cm ON p. uidMessage = cm.uid AND p.uid_domain = cm.uid_domain " +
            "JOIN zentera_user_with_associated_infos_and_contacts uac ON  p.jabberid = uac.zenteraUser_with_Info_JID";

    /**
     * All list queries return the same thirteen columns in the same order, so they can be combined
     * with UNION and sorted by section_pos, then lowercase alias. The section values are 0
     * create-group header, 1 zentera header, 2 zentera contacts, 3 non-zentera header, 4 non-zentera
     * contacts, 5 groups header and 6 groups. Here the ACL columns count the contact's active rows
     * whose user acl has bit 2 (chat) or bit 1 (call) set, so 0 means disabled.
     */
    public static final String QUERY_CONTACTS_ZENTERA = "SELECT Contact_ID AS _id, " +
            "Contact_ID, "+
            "ifnull(Contact_ALIAS, ifnull(Info_ALIAS, Info_VALUE) ) AS Contact_ALIAS,  " +
            " LOWER(Contact_ALIAS) AS lowContactAlias, " +
            "ZenteraUser_JID, " +
            "ZenteraUser_DOMAIN," +
            " ZenteraUser_STATUS, " +
            "ZenteraUser_MOOD, \n"+
            "(SELECT count(*) " +
                "FROM Contact_with_infos_active tin " +
                "WHERE tin.Contact_ID = tout.Contact_ID " +
                "AND ZenteraUser_ACL & 2 " +
            ") AS \"ACL_CHAT_ENABLED\", \n" +
            "(SELECT count(*) " +
            "FROM Contact_with_infos_active tin " +
            "WHERE tin.Contact_ID = tout.Contact_ID " +
            "AND ZenteraUser_ACL & 1 " +
            ") AS \"ACL_CALL_ENABLED\",\n" +
            "\"Contact_ROW\" as ROW_TYPE, " +
            "0 AS \"COUNT\", "+
            "2 AS section_pos\n"+
            "FROM Contact_with_infos_active tout\n" +
            "WHERE  ZenteraUser_JID IS NOT NULL " +
                            "AND Contact_ID " +
                                "IN (SELECT DISTINCT(Contact_ID) " +
                                        "FROM  Contact_with_infos_active " +
                                        "WHERE ZenteraUser_JID IS NOT NULL " +
                                    ") \n"+
            "GROUP BY Contact_ID ";


    /**
     * Contacts none of whose active infos belong to a zentera user. Both ACL flags are fixed at 1.
     */
    public static final String QUERY_CONTACTS_NO_ZENTERA = "SELECT Contact_ID AS _id, " +
            "Contact_ID, " +
            "ifnull(Contact_ALIAS, ifnull(Info_ALIAS, Info_VALUE) ) AS Contact_ALIAS,  " +
            " LOWER(Contact_ALIAS) AS lowContactAlias, " +
            "ZenteraUser_JID, " +
            "ZenteraUser_DOMAIN," +
            " ZenteraUser_STATUS, " +
            "ZenteraUser_MOOD, \n"+
            "1 AS \"ACL_CHAT_ENABLED\", \n" +
            "1 AS \"ACL_CALL_ENABLED\",\n" +

            "\"Contact_ROW\" as ROW_TYPE, " +
            "0 AS \"COUNT\","+
            "4 AS section_pos\n"+
            "FROM Contact_with_infos_active tout\n" +
            "WHERE  ZenteraUser_JID IS NULL "
            +"AND Contact_ID "+
                "NOT IN (SELECT DISTINCT(Contact_ID) "+
                    "FROM  Contact_with_infos_active "+
                    "WHERE ZenteraUser_JID IS NOT NULL "+") \n"+
            "GROUP BY Contact_ID ";

    //query utilizzata per la ricerca di gruppi e chat esistenti
    public static final String QUERY_GROUP_LIST = "SELECT _ID AS _id, "+
            " _ID AS  Contact_ID , "+
            " name AS Contact_ALIAS, "+
            "lower(name) AS  lowContactAlias, "+
            "jabberid AS ZenteraUser_JID, "+
            " domain AS ZenteraUser_DOMAIN, "+
            "NULL AS ZenteraUser_STATUS, "+
            "NULL AS  ZenteraUser_MOOD, "+
            " \n" +
            "(SELECT count(*) " +
                "FROM ChatGroup cg " +
                    "JOIN  Membership m ON cg.jabberID = m.group_jid " +
                        " AND m.user_jid = ? "+
                "WHERE cg.jabberid = cgout.jabberid " +
            ") AS " +
            " \"ACL_CHAT_ENABLED\", " +
            "0 AS \"ACL_CALL_ENABLED\", \"groups_LIST\" as " +
            "ROW_TYPE,"+
            "\n" +
            "(SELECT count(*) " +
                "FROM Membership m " +
                "WHERE m.group_jid = cgout.jabberid)  AS \"COUNT\", "+
            "6 AS section_pos\n" +
            "FROM ChatGroup cgout\n" +
            "WHERE ACL_CHAT_ENABLED > 0 ";

        /**
         * Appended after QUERY_GROUP_LIST's WHERE to keep only groups on one domain.
         * QUERY_GROUP_LIST's first ? is the user jid inside its ACL_CHAT_ENABLED subquery, and
         * this clause adds a second ? for the domain, so arguments bind in that order. SQLite lets
         * WHERE use result aliases such as ZenteraUser_DOMAIN. ACL_CHAT_ENABLED is the user's
         * membership count in the group, which is 0 or 1 given Membership's UNIQUE rule, so only
         * the user's groups pass. COUNT holds the group's member count.
         */
        public static final String QUERY_ONLY_LOCAL_GROUPS_CLAUSE = " AND ZenteraUser_DOMAIN = ? ";

//    ordinati per sezione ed infine per Alias
    public static final String QUERY_ORDER_BY = "ORDER BY section_pos,lowContactAlias";

//    query utilizzate per ottenere le sezioni

    public static final String QUERY_CONTACTS_ZENTERA_SECTION = "SELECT 0 AS _id, 0 AS " +
            "Contact_ID, " +
            "NULL AS Contact_ALIAS, " +
            "NULL AS lowContactAlias, NULL AS "+
            "ZenteraUser_JID, NULL AS " +
            "ZenteraUser_DOMAIN, NULL AS " +
            "ZenteraUser_STATUS"+
            ", NULL AS ZenteraUser_MOOD,"+
            " 1 AS \"ACL_CHAT_ENABLED\", " +
            "1 AS \"ACL_CALL_ENABLED\", " +
            "\"zentera_SECTION\" as ROW_TYPE, " +
            "(SELECT  count(*) AS COUNT"+
                            " FROM  (SELECT DISTINCT(Contact_ID) " +
                                "FROM  Contact_with_infos_active " +
                                "WHERE ZenteraUser_JID IS NOT NULL "+
                            ") t) AS \"COUNT\", "+
            "1 AS section_pos";

//    query contatti sezione NO zentera + Header
    public static final String QUERY_CONTACTS_NO_ZENTERA_SECTION = "SELECT 0 AS _id, 0 AS " +
            "Contact_ID, " +
            "NULL AS Contact_ALIAS, " +
            "NULL AS lowContactAlias, NULL AS "+
            "ZenteraUser_JID,  NULL AS " +
            "ZenteraUser_DOMAIN, NULL AS " +
            "ZenteraUser_STATUS"+
            ", NULL AS ZenteraUser_MOOD,"+
            " 1 AS \"ACL_CHAT_ENABLED\", " +
            "1 AS \"ACL_CALL_ENABLED\", " +
            "\"NO_zentera_SECTION\" as ROW_TYPE, " +
            "(SELECT  count(*) AS COUNT"+
            " FROM  (SELECT DISTINCT(Contact_ID) " +
                            "FROM  Contact_with_infos_active " +
                            "WHERE ZenteraUser_JID IS NULL "+
                        ") t2) AS \"COUNT\", "+
            "3 AS section_pos";

    //query per generare la sezione header di Crea Group
    public static final String QUERY_CREATE_GROUP_SECTION = "SELECT 0 AS _id, 0 AS " +
            "Contact_ID, " +
            "NULL AS Contact_ALIAS, " +
            "NULL AS lowContactAlias, NULL AS "+
            "ZenteraUser_JID,  NULL AS " +
            "ZenteraUser_DOMAIN, NULL AS " +
            "ZenteraUser_STATUS"+
            ", NULL AS ZenteraUser_MOOD," +
            " 1 AS \"ACL_CHAT_ENABLED\", " +
            "1 AS \"ACL_CALL_ENABLED\", " +
            "\"CREATE_GROUP_SECTION\" as ROW_TYPE, "+
            "0 AS \"COUNT\"," +
            "0 AS section_pos";

//    query per le sezioni gruppi
    public static final String QUERY_GROUP_SECTION = "SELECT 0 AS _id, 0 AS " +
            "Contact_ID, " +
            "NULL AS Contact_ALIAS, " +
            "NULL AS lowContactAlias, NULL AS "+
            "ZenteraUser_JID,  NULL AS " +
            "ZenteraUser_DOMAIN, NULL AS " +
            "ZenteraUser_STATUS"+
            ", NULL AS ZenteraUser_MOOD," +
            " 1 AS \"ACL_CHAT_ENABLED\", " +
            "1 AS \"ACL_CALL_ENABLED\", " +
            "\"groups_SECTION\" as ROW_TYPE,\n"+

            " (SELECT count(*) " +
                "FROM ChatGroup cg " +
                    "JOIN  Membership m ON cg.jabberID = m.group_jid " +
                    " AND m.user_jid = ?) "+
         "AS \"COUNT\", \n"+
                    "5 AS section_pos";


    public static final int INSERT_QUERY_LIMIT = 50;
    /**
     * Only onCreate inserts these two rows. Upgraded files get the -r and -s keys by copying from
     * 'last-sync-ts' in the fall-through that starts at case 12 or earlier; when that source key
     * is absent, no copy is made.
     */
    private static final String INSERT_ZENTERA_DATA[] = {
            "INSERT INTO ZenteraData (key,value) VALUES ('last-sync-ts-r','-1')",
            "INSERT INTO ZenteraData (key,value) VALUES ('last-sync-ts-s','-1')"
    };

    /**
     * Run once by onCreate. Running any of these again fails on the fixed primary key.
     */
    private static final String INSERT_NOTIFICATION[] = {
            "INSERT INTO Notification (_ID,name) VALUES (1,'Silenzioso')",
            "INSERT INTO Notification (_ID,name) VALUES (2,'Suoneria')",
            "INSERT INTO Notification (_ID,name) VALUES (3,'Vibrazione')",
            "INSERT INTO Notification (_ID,name) VALUES (4,'Led')"
    };

    /**
     * Run once by onCreate. No upgrade case adds or changes roles.
     */
    private static final String INSERT_ROLE[] = {
            "INSERT INTO Role (_ID,name) VALUES (1,'admin')",
            "INSERT INTO Role (_ID,name) VALUES (2,'member')"
    };


    //indici sulle colonne usate nelle query su messaggi, info, contatti, gruppi e proprietà
    private static final String[] CREATE_INDEXES = {
            "CREATE INDEX IF NOT EXISTS Message_InterlocutorJid_Index ON ChatMessage (interlocutor_jid);",
            "CREATE INDEX IF NOT EXISTS Message_ContextJid_Index ON ChatMessage (context_jid);",
            "CREATE INDEX IF NOT EXISTS Message_Status_Index ON ChatMessage (status);",
            "CREATE INDEX IF NOT EXISTS Message_Type_Index ON ChatMessage (type);",
            "CREATE INDEX IF NOT EXISTS Message_Cs_Index ON ChatMessage (creationTimestamp);",
            "CREATE INDEX IF NOT EXISTS Info_JABBERID_INDEX ON Info (jabberid);",
            "CREATE INDEX IF NOT EXISTS zentera_JID_INDEX ON zenteraUser (jid);",
            "CREATE INDEX IF NOT EXISTS Info_STATUS_INDEX ON Info (status);",
            "CREATE INDEX IF NOT EXISTS Info_ContactID_INDEX ON Info (contactId);",
            "CREATE INDEX IF NOT EXISTS Contact_STATUS_INDEX ON Contact (status);",
            "CREATE INDEX IF NOT EXISTS MessageMedia_MESSAGE_ID_INDEX ON MessageMediaInfo (messageId);",
            "CREATE INDEX IF NOT EXISTS Group_JABBERID_INDEX ON ChatGroup (jabberid);",
            "CREATE INDEX IF NOT EXISTS Group_Creator_INDEX ON ChatGroup (jid_creator);",
            "CREATE INDEX IF NOT EXISTS Membership_GroupJid_INDEX ON Membership (group_jid);",
            "CREATE INDEX IF NOT EXISTS Membership_UserJid_INDEX ON Membership (user_jid);",
            "CREATE INDEX IF NOT EXISTS Properties_UserJid_INDEX ON Properties (jabberid);",
            "CREATE INDEX IF NOT EXISTS Properties_UID_INDEX ON Properties (uidMessage, uid_domain);",
            "CREATE INDEX IF NOT EXISTS Properties_VALUE_INDEX ON Properties (properyValue);"
    };

    /**
     * Order matters: tables first, then triggers, then views, then seed rows, then indexes, then
     * settings from the old database. No trigger fires on inserts into Notification, Role or
     * ZenteraData.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables come first so that the triggers and views created below can refer to them.
        // Several of these tables, including ChatMessage, Properties, PropertyNotification,
        // ZenteraData and MessageMediaInfo, are written to by triggers as well as by app code.
        db.execSQL(CREATE_TABLE_CHAT_MESSAGE);
        db.execSQL(CREATE_TABLE_INFO);
        db.execSQL(CREATE_TABLE_CONTACT);
        db.execSQL(CREATE_TABLE_ZENTERA_USER);
        db.execSQL(CREATE_TABLE_PROPERTIES);
        db.execSQL(CREATE_TABLE_PROPERTY_NOTIFICATION);
        // Receipt is created because receipts_insert_trigger and displayed_insert_trigger are
        // attached to it further down.
        db.execSQL(CREATE_TABLE_RECEIPT);
        db.execSQL(CREATE_TABLE_CALL);
        db.execSQL(CREATE_TABLE_CHAT_GROUP);
        db.execSQL(CREATE_TABLE_MEMBERSHIP);
        db.execSQL(CREATE_TABLE_ROLE);
        db.execSQL(CREATE_TABLE_NOTIFICATION);
        db.execSQL(CREATE_TABLE_ACTION_FOR_GROUP_MESSAGE);
        db.execSQL(CREATE_TABLE_FOR_PURCHASE);
        db.execSQL(CREATE_TABLE_ACTION_FOR_MESSAGE);

        // ZenteraData must exist before the sync-key seeds and the migrated settings are inserted
        // into it.
        db.execSQL(CREATE_TABLE_FOR_ZENTERA_DATA);
        db.execSQL(CREATE_TABLE_MESSAGE_MEDIA_INFO);
        db.execSQL(CREATE_TABLE_CONTEXT_PROPRIERTIES);
        db.execSQL(CREATE_TABLE_TUTORIAL);
        db.execSQL(CREATE_TABLE_NOTIFIED_MESSAGESE);
        // ChatMessageDeleted receives rows from chatMessage_store_deletedMessage_reference
        // whenever a message with a positive uid and a domain is deleted.
        db.execSQL(CREATE_TABLE_MESSAGE_DELETED);

        db.execSQL(CREATE_TRIGGER_INFO_TRIG);
        db.execSQL(CREATE_TRIGGER_CONTACT_TRIG);

        db.execSQL(CREATE_TRIGGER_INFO_TRIG_DELETE);
        // Deleting a ChatGroup removes its messages, and each removed message fires the
        // ChatMessage delete triggers. One group delete therefore reaches Properties,
        // PropertyNotification, MessageMediaInfo and ChatMessageDeleted.
        db.execSQL(CREATE_TRIGGER_GROUP_CHAT_DELETE_TRIGGER);
        db.execSQL(CREATE_TRIGGER_CHAT_MESSAGE_DELETE);
        // zentera_data_trig sets lastModified to datetime('now'), UTC text. This differs from the
        // epoch milliseconds used in Info and Contact.
        db.execSQL(CREATE_TRIGGER_ZENTERA_DATA_TRIG);
        db.execSQL(CREATE_TRIGGER_MESSAGE_MEDIA_INFO_TRIG);
        db.execSQL(CREATE_TRIGGER_GROUP_CREATION);
        db.execSQL(CREATE_TRIGGER_GROUP_DELTE);
        db.execSQL(CREATE_TRIGGER_TOCTOCUSER_UPDATE);
        db.execSQL(CREATE_TRIGGER_CHAT_MESSAGE_INSERT);
        db.execSQL(CREATE_TRIGGER_CHAT_MESSAGE_UPDATE_RECEIVED);
        db.execSQL(CREATE_TRIGGER_CHAT_MESSAGE_UPDATE_SENT);
        db.execSQL(CREATE_TRIGGER_MEMBERSHIP_CREATE);
        db.execSQL(CREATE_TRIGGER_MEMBERSHIP_UPDATE);
        // Inserts that pass ttl_base_ts = -1 get the insert time in epoch milliseconds; any other
        // value is stored as given.
        db.execSQL(CREATE_TRIGGER_CHAT_MESSAGE_INSERT_SELF_DISTRUCTOR);
        db.execSQL(CREATE_TRIGGER_STORE_DELETED_MESSAGE_REFERENCE);
        db.execSQL(CREATE_TRIGGER_REMOVE_DELETED_MESSAGE_REFERENCE);
        // These two triggers read from Receipt and write into Properties, and both tables already
        // exist at this point.
        db.execSQL(CREATE_TRIGGER_RECEIPTS_INSERT_TRIGGER);
        db.execSQL(CREATE_TRIGGER_DISPLAYED_INSERT_TRIGGER);
        db.execSQL(CREATE_TRIGGER_PROPERTY_INSERT);
        db.execSQL(CREATE_TRIGGER_PROPERTY_DELETE);

        // Views are created in dependency order. Infos_with_JabberId comes before
        // Contact_with_infos, which comes before Contact_with_infos_active and the user view built
        // on it. Each later view selects only from tables and views created before it.
        db.execSQL(CREATE_VIEW_INFOS_WITH_JABBERID);
        db.execSQL(CREATE_VIEW_CONTACT_WITH_INFO);
        db.execSQL(CREATE_VIEW_CONTACT_WITH_INFO_ACTIVE);
        db.execSQL(CREATE_VIEW_ZENTERA_USER_WITH_ASSOCIATED_INFOS_AND_CONTACTS);
        // messages_unreaded and the two property-count views come before the two
        // messages_with_users_and_info_and_contact views that join them.
        db.execSQL(CREATE_VIEW_MESSAGES_UNREADED);
        db.execSQL(CREATE_VIEW_PROPERTIES_WITH_USERS);
        db.execSQL(CREATE_VIEW_PROPERTIES_UNREAD);
        db.execSQL(CREATE_VIEW_PROPERTIES_UNOTIFIED);
        db.execSQL(CREATE_VIEW_PROPERTIES_NOTIFICATION_MESSAGE);
        db.execSQL(CREATE_VIEW_MESSAGES_WITH_USERS);
        db.execSQL(CREATE_VIEW_MESSAGES_WITH_USERS_AND_INFO_AND_CONTACT);
        db.execSQL(CREATE_VIEW_MESSAGES_WITH_USERS_AND_INFO_AND_CONTACT_GROUPED);
        db.execSQL(CREATE_VIEW_MESSAGE_WITH_MEDIA_INFO);
        db.execSQL(CREATE_VIEW_MEMBERSHIP_WITH_ZENTERA_USERS);
        db.execSQL(CREATE_VIEW_GROUP_WITH_CREATOR);
        // GroupCall is created before recentCallView, which selects from it.
        db.execSQL(SQL_CREATE_VIEW_GROUPED_CALL);
        db.execSQL(SQL_CREATE_VIEW_RECENT_CALL_VIEW);

        for (String insertString : INSERT_NOTIFICATION) {
            db.execSQL(insertString);
        }

        for (String insertString : INSERT_ROLE) {
            db.execSQL(insertString);
        }

        // The ChatMessage and Membership sync triggers only update these seeded rows and never
        // insert them.
        for (String insertString : INSERT_ZENTERA_DATA) {
            db.execSQL(insertString);
        }
        // Indexes come after the tables they cover. IF NOT EXISTS lets upgrade case 16 run the
        // same list again without errors for indexes that are still present.
        for (String index : CREATE_INDEXES) {
            db.execSQL(index);
        }

        //inserimento in ZenteraData dei valori prelevati dal vecchio database
        try{
            // Copies settings from the old database into ZenteraData. Any exception here, including
            // one from opening the old database, is swallowed, so the new database is still
            // created. String.valueOf turns a null value into the text "null", so the first three
            // keys are always attempted. last_web_server and last-ip are added only when
            // non-empty. Each insert has its own try, so a failing key, such as a duplicate of the
            // UNIQUE key column, skips only that key.
            MigrationOldDatabaseHelper oldDB = new MigrationOldDatabaseHelper(mContext);
            List<String[]> insertMigrationList = new ArrayList<>();
            insertMigrationList.add(new String[]{"nkey_key", String.valueOf(oldDB.getValueFromFild("nkey"))});
            insertMigrationList.add(new String[]{"phone_number_key", String.valueOf(oldDB.getValueFromFild("phoneNumber"))});
            insertMigrationList.add(new String[]{"country_iso", String.valueOf(oldDB.getValueFromFild("selectedIso"))});

            String oldNSD = oldDB.getValueFromFild("http_base_Host_key");
            if(!StringUtils.isNullOrEmpty(oldNSD))
                insertMigrationList.add(new String[]{"last_web_server", oldNSD});
            String lastIP = oldDB.getValueFromFild("last_ip_key");
            if(!StringUtils.isNullOrEmpty(lastIP))
                insertMigrationList.add(new String[]{"last-ip", lastIP});
            for (String[] insertValues : insertMigrationList) {
                // Only the key is logged, not the migrated value.
                Log.d(TAG,"insert key "+insertValues[0]);
                // execSQL with bind arguments passes the key and value as parameters, so quotes or
                // other SQL characters in a migrated value do not change the statement.
                try{ db.execSQL("INSERT INTO ZenteraData (key,value) VALUES(?,?)", insertValues);}catch (Exception ex) { Log.e(TAG,"on create Exception "+ex.getLocalizedMessage());}

            }
        }catch (Exception ex){};

    }

    /**
     * No case in the switch breaks before case 19, so execution starts at the case equal to
     * oldVersion and runs every later case in order. For example, oldVersion 17 runs cases 17, 18
     * and 19, and oldVersion 19 runs only case 19. newVersion is not read. An oldVersion outside 1
     * to 19 reaches default and changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
            case 2:
                // Upgrades from 1 or 2 add zentera_user_update. It is created without IF NOT
                // EXISTS, so the file must not already have it.
                db.execSQL(CREATE_TRIGGER_TOCTOCUSER_UPDATE);
            case 3:
                db.execSQL(CREATE_TABLE_TUTORIAL);
            case 4:
            case 5:
            case 6:
            case 7:
                // This DROP VIEW has no IF EXISTS, so every upgrade starting at version 7 or below
                // needs the view to exist; otherwise the upgrade fails and is rolled back.
                db.execSQL("DROP VIEW Contact_with_infos_active ");
                db.execSQL(CREATE_VIEW_CONTACT_WITH_INFO_ACTIVE);
            case 8:
                // Upgrades from 8 or below add notifiedMessages.
                db.execSQL(CREATE_TABLE_NOTIFIED_MESSAGESE);
            case 9:
                // Adds ChatMessageDeleted and its two triggers; references begin with deletions
                // made after the upgrade. Case 17 later drops and recreates this table, emptying
                // it again on paths that pass through both cases.
                db.execSQL(CREATE_TABLE_MESSAGE_DELETED);
                db.execSQL(CREATE_TRIGGER_STORE_DELETED_MESSAGE_REFERENCE);
                db.execSQL(CREATE_TRIGGER_REMOVE_DELETED_MESSAGE_REFERENCE);
            case 10:
            case 11:
            case 12:
                // Replaces the sync triggers with the split received and sent versions. Each DROP
                // uses IF EXISTS, so an older trigger name may or may not be present.
                db.execSQL("DROP TRIGGER IF EXISTS lastSyncChatMessageTriggerInsert");
                db.execSQL(CREATE_TRIGGER_CHAT_MESSAGE_INSERT);
                db.execSQL("DROP TRIGGER IF EXISTS lastSyncChatMessageTriggerUpdate");
                db.execSQL(CREATE_TRIGGER_CHAT_MESSAGE_UPDATE_RECEIVED);
                db.execSQL(CREATE_TRIGGER_CHAT_MESSAGE_UPDATE_SENT);
                db.execSQL("DROP TRIGGER IF EXISTS lastSyncMembershipTriggerInsert");
                db.execSQL(CREATE_TRIGGER_MEMBERSHIP_CREATE);
                db.execSQL("DROP TRIGGER IF EXISTS lastSyncMembershipTriggerUpdate");
                db.execSQL(CREATE_TRIGGER_MEMBERSHIP_UPDATE);
                // The receipt sync triggers are dropped and not replaced. After this, no trigger
                // on Receipt touches ZenteraData.
                db.execSQL("DROP TRIGGER IF EXISTS lastSyncReceiptTriggerInsert");
                db.execSQL("DROP TRIGGER IF EXISTS lastSyncReceiptTriggerUpdate");
                // Splits the single sync key into a received key and a sent key, both starting
                // from the old 'last-sync-ts' value; 'previous-last-sync-ts' is split the same
                // way. INSERT ... SELECT inserts nothing when the source key is absent.
                // ZenteraData.key is UNIQUE, so each target key must not exist yet.
                String searchString = "SELECT 'last-sync-ts-r', value " +
                        "FROM ZenteraData " +
                        "WHERE key = 'last-sync-ts'";
                String insertQuery = "INSERT INTO ZenteraData (key, value) " + searchString;
                db.execSQL(insertQuery);
                searchString = "SELECT 'last-sync-ts-s', value " +
                        "FROM ZenteraData " +
                        "WHERE key = 'last-sync-ts'";
                insertQuery = "INSERT INTO ZenteraData (key, value) " + searchString;
                db.execSQL(insertQuery);
                searchString = "SELECT 'previous-last-sync-ts-r', value " +
                        "FROM ZenteraData " +
                        "WHERE key = 'previous-last-sync-ts'";
                insertQuery = "INSERT INTO ZenteraData (key, value) " + searchString;
                db.execSQL(insertQuery);
                searchString = "SELECT 'previous-last-sync-ts-s', value " +
                        "FROM ZenteraData " +
                        "WHERE key = 'previous-last-sync-ts'";
                insertQuery = "INSERT INTO ZenteraData (key, value) " + searchString;
                db.execSQL(insertQuery);
            // Adds Properties with its indexes and its view. CREATE_TABLE_PROPERTIES and
            // CREATE_VIEW_PROPERTIES_WITH_USERS have no IF NOT EXISTS, so neither may exist yet.
            // PropertyNotification does have it, which lets case 17 run its create again without
            // error.
            case 13:
                db.execSQL(CREATE_TABLE_PROPERTIES);
                db.execSQL(CREATE_TABLE_PROPERTY_NOTIFICATION);
                db.execSQL(CREATE_VIEW_PROPERTIES_WITH_USERS);
                db.execSQL("CREATE INDEX IF NOT EXISTS Properties_UserJid_INDEX ON Properties (jabberid)");
                db.execSQL("CREATE INDEX IF NOT EXISTS Properties_UID_INDEX ON Properties (uidMessage, uid_domain)");
                db.execSQL("CREATE INDEX IF NOT EXISTS Properties_VALUE_INDEX ON Properties (properyValue)");
                // Copies existing Receipt rows into Properties: bit 16 gives a 'receipt' row and
                // bit 32 a 'displayed' row, so a status of 48 gives one of each. UNION removes
                // identical rows, and OR IGNORE skips any row that clashes on the Properties
                // UNIQUE key, so the row inserted first stays.
                String migrationQuery = "INSERT OR IGNORE INTO " +
                        "Properties " +
                        "(uidMessage,uid_domain,jabberid,propertyKey,timestamp)  " +
                        "SELECT uidMessage, uid_domain, jabberid,'receipt', timestamp " +
                        "FROM  Receipt " +
                        "WHERE status & 16 <> 0 "+
                        " UNION "+
                        " SELECT uidMessage, uid_domain, jabberid,'displayed', timestamp "+
                        " FROM  Receipt " +
                        "WHERE status & 32 <> 0 ";
                db.execSQL(migrationQuery);
                // chat_message_delete is rebuilt, so deleting a message now also removes its
                // Properties rows.
                db.execSQL("DROP TRIGGER IF EXISTS chat_message_delete");
                db.execSQL(CREATE_TRIGGER_CHAT_MESSAGE_DELETE);
                db.execSQL("DROP TRIGGER IF EXISTS lastSyncReceiptTriggerInsert");
                db.execSQL("DROP TRIGGER IF EXISTS lastSyncReceiptTriggerUpdate");
                db.execSQL("DROP TRIGGER IF EXISTS chatMessage_display_receipt_insert");
                db.execSQL("DROP TRIGGER IF EXISTS chatMessage_display_receipt_update");
                db.execSQL(CREATE_TRIGGER_DISPLAY_RECEIPT_INSERT);
                db.execSQL(CREATE_TRIGGER_DISPLAY_RECEIPT_UPDATE);

            case 14:
                db.execSQL("DROP TRIGGER IF EXISTS chatMessage_display_receipt_insert");
                db.execSQL("DROP TRIGGER IF EXISTS chatMessage_display_receipt_update");
            case 15:
                // Creates Receipt only if it is absent, then attaches the two receipt triggers.
                // Those triggers have no IF NOT EXISTS, so they must not already be present.
                db.execSQL(CREATE_TABLE_RECEIPT);
                db.execSQL(CREATE_TRIGGER_RECEIPTS_INSERT_TRIGGER);
                db.execSQL(CREATE_TRIGGER_DISPLAYED_INSERT_TRIGGER);
            case 16:
                // Info and Contact are rebuilt in four steps: copy into Info_TMP and Contact_TMP,
                // drop the originals, recreate them, and copy back. The copy back keeps _ID, so
                // Info.contactId still points at the same Contact rows. It also sets every
                // lastModified to the current time in epoch milliseconds. If a copy into a temp
                // table throws, the error is passed on and the whole upgrade is rolled back, so
                // the original tables are kept.
                String tableInfoTmp = "CREATE TABLE IF NOT EXISTS  Info_TMP (" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "value VARCHAR (128) NOT NULL, " +
                        "alias VARCHAR (128) NOT NULL," +
                        "status INTEGER DEFAULT 1, " +
                        "type VARCHAR (32), " +
                        "contactId INTEGER, " +
                        "idPhoneInfo INTEGER, " +
                        "jabberid CHAR (32), " +
                        "lastModified DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                        " UNIQUE(value)" +
                        ");";
                String tableContactTmp = "CREATE TABLE IF NOT EXISTS  Contact_TMP(" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "alias VARCHAR (128) NOT NULL, " +
                        "idRubricaDevice INTEGER, " + // chiave della rubrica del device, identifica univocamente il contatto
                        "status INTEGER DEFAULT 1," + //indica lo stato di cancellazione
                        "lastModified DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                        "UNIQUE(idRubricaDevice)" +
                        ");";

                db.execSQL(tableInfoTmp);
                db.execSQL(tableContactTmp);

                // INSERT ... SELECT * copies by column position, so Info_TMP's nine columns must
                // line up one-to-one with the Info table being upgraded. OR IGNORE drops any row
                // that breaks an Info_TMP constraint.
                db.execSQL("INSERT OR IGNORE INTO Info_TMP SELECT * FROM Info");

                db.execSQL("INSERT OR IGNORE INTO Contact_TMP SELECT * FROM Contact");

                // Dropping a table also drops the triggers and indexes defined on it, so
                // info_trig, contact_trig, info_trig_delete and the Info and Contact indexes go
                // with these tables. info_trig_delete is recreated only in case 17. Views that
                // read Info or Contact stay defined and work again once the tables are recreated.
                db.execSQL("DROP TABLE IF EXISTS  Info");
                db.execSQL("DROP TABLE IF EXISTS  Contact");

                // With IF EXISTS, these drops do not fail when the table drops above have already
                // removed the triggers. zentera_user_update sits on zenteraUser, so it needs its
                // own drop.
                db.execSQL("DROP TRIGGER IF EXISTS info_trig");
                db.execSQL("DROP TRIGGER IF EXISTS contact_trig");
                db.execSQL("DROP TRIGGER IF EXISTS zentera_user_update");

                // Recreated from the current definitions, where lastModified is INTEGER DEFAULT 0
                // in epoch milliseconds instead of the DATETIME used by the temp copies.
                db.execSQL(CREATE_TABLE_INFO);
                db.execSQL(CREATE_TABLE_CONTACT);

                // The triggers exist before the copy back, but they fire on UPDATE only, so the
                // INSERTs below do not run them.
                db.execSQL(CREATE_TRIGGER_INFO_TRIG);
                db.execSQL(CREATE_TRIGGER_CONTACT_TRIG);
                db.execSQL(CREATE_TRIGGER_TOCTOCUSER_UPDATE);

                // The insert has no column list, so it fills Info by position. The SELECT lists
                // the eight kept columns in table order and puts the current epoch milliseconds
                // last, as lastModified.
                db.execSQL("INSERT OR IGNORE INTO Info SELECT _ID, value, alias, status, type, contactId,idPhoneInfo, jabberid,  (SELECT (strftime('%s', 'now') - strftime('%S', 'now') + strftime('%f', 'now')) * 1000) " +
                        "FROM Info_TMP" ) ;


                // Same for Contact: the four kept columns, then the current epoch milliseconds as
                // lastModified.
                db.execSQL("INSERT OR IGNORE INTO Contact SELECT _ID, alias, idRubricaDevice, status, (SELECT (strftime('%s', 'now') - strftime('%S', 'now') + strftime('%f', 'now')) * 1000) " +
                        " FROM Contact_TMP ");

                // The temp tables are dropped only after both copies back have run.
                db.execSQL("DROP TABLE IF EXISTS Info_TMP");
                db.execSQL("DROP TABLE IF EXISTS Contact_TMP");

                // Rebuilds the indexes lost with the dropped tables. Each CREATE INDEX has its own
                // try, so one failure stops neither the others nor the upgrade.
                for (String index : CREATE_INDEXES) {
                    try{db.execSQL(index);}catch (Exception ex){}
                }


            // Brings notifications and the views that read them up to date. It creates
            // PropertyNotification with its two triggers and the property views. Message, contact
            // and call views are dropped where present and recreated from the current definitions.
            case 17:
                db.execSQL(CREATE_TABLE_PROPERTY_NOTIFICATION);
                db.execSQL(CREATE_TRIGGER_PROPERTY_INSERT);
                db.execSQL(CREATE_TRIGGER_PROPERTY_DELETE);
                db.execSQL("DROP VIEW IF EXISTS Properties_with_users");
                db.execSQL(CREATE_VIEW_PROPERTIES_WITH_USERS);
                db.execSQL(CREATE_VIEW_PROPERTIES_UNREAD);
                db.execSQL(CREATE_VIEW_PROPERTIES_UNOTIFIED);
                db.execSQL(CREATE_VIEW_PROPERTIES_NOTIFICATION_MESSAGE);
                // The message views are rebuilt after the property views because they join
                // properties_notification_unread.
                db.execSQL("DROP VIEW IF EXISTS messages_with_users_and_info_and_contact");
                db.execSQL(CREATE_VIEW_MESSAGES_WITH_USERS_AND_INFO_AND_CONTACT);
                db.execSQL("DROP VIEW IF EXISTS messages_with_users_and_info_and_contact_grouped");
                db.execSQL(CREATE_VIEW_MESSAGES_WITH_USERS_AND_INFO_AND_CONTACT_GROUPED);
                db.execSQL("DROP VIEW IF EXISTS Contact_with_infos_active ");
                db.execSQL(CREATE_VIEW_CONTACT_WITH_INFO_ACTIVE);
                db.execSQL("DROP VIEW IF EXISTS messages_with_users");
                db.execSQL(CREATE_VIEW_MESSAGES_WITH_USERS);
                // recentCallView is rebuilt here. GroupCall, which it reads, is created only by
                // onCreate and is not touched by any upgrade case, so it must already exist.
                db.execSQL("DROP VIEW IF EXISTS recentCallView");
                db.execSQL(SQL_CREATE_VIEW_RECENT_CALL_VIEW);
                // Recreating info_trig_delete here restores it on paths that dropped it with
                // Contact in case 16.
                db.execSQL("DROP TRIGGER IF EXISTS info_trig_delete");
                db.execSQL(CREATE_TRIGGER_INFO_TRIG_DELETE);
                // Drops ChatMessageDeleted together with its rows and creates it empty from the
                // current definition.
                db.execSQL("DROP TABLE IF EXISTS ChatMessageDeleted");
                db.execSQL(CREATE_TABLE_MESSAGE_DELETED);


            case 18:
                // ALTER TABLE ADD COLUMN fails if genericInfo already exists, so this step depends
                // on version-18 files not having it.
                db.execSQL("ALTER TABLE MessageMediaInfo ADD COLUMN genericInfo TEXT");

            // Rebuilds the grouped conversation view from the current definition. Every upgrade
            // path ends with this step.
            case 19:
                db.execSQL("DROP VIEW IF EXISTS messages_with_users_and_info_and_contact_grouped");
                db.execSQL(CREATE_VIEW_MESSAGES_WITH_USERS_AND_INFO_AND_CONTACT_GROUPED);
                // The only break, which ends the fall-through after case 19.
                break;
            // Reached for an oldVersion outside 1 to 19 and runs no statements. SQLiteOpenHelper
            // still records the new version afterwards.
            default:
                break;
        }
    }

    /**
     * The first call opens the database, which is when onCreate or onUpgrade runs, so it may take
     * long. Later calls return the helper's open connection. getWritableDatabase throws
     * SQLiteException if the file cannot be opened for writing.
     */
    public SQLiteDatabase getDatabase() {
        return super.getWritableDatabase();
    }
}
