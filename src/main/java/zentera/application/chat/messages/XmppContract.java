/*
 * Holds string constants for building and reading the XMPP stanzas the app exchanges: action
 * words, stanza names, namespace URIs and media type values. There are no methods and no state.
 * Callers send or compare these literals directly, so changing any value changes what goes on the
 * wire and what incoming stanzas will match. Prefixes group them: ACTION_ for actions, TAG_ for
 * names, NAMESPACE_ and EXTENSION_ for namespaces and extension element names, and VALUE_TYPE_ for
 * type values. Four deprecated tags sit next to a _NEW successor whose value adds -new.
 */
package zentera.application.chat.messages;

public class XmppContract {
	/**
	 * ACTION_QUIT and TAG_QUIT hold the same string "quit", so text comparison alone cannot tell
	 * which constant was meant.
	 */
	public static final String ACTION_BAN = "ban";
	public static final String ACTION_INVITE = "invite";
	public static final String ACTION_QUIT = "quit";
	public static final String ACTION_ALLOW = "allow";
	public static final String ACTION_DENY = "deny";
	
	/**
	 * TAG_PUBSUB and TAG_EVENT have matching namespaces further down, NAMESPACE_PUBSUB and
	 * NAMESPACE_PUBSUB_EVENT.
	 */
	public static final String TAG_PUBSUB = "pubsub";
	public static final String TAG_EVENT = "event";
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_ADMIN = "admin";
	public static final String TAG_ID = "id";
	public static final String TAG_ENABLED = "enabled";
	public static final String TAG_PERMS = "perms";
	public static final String TAG_BANNED = "banned";
	public static final String TAG_CONTEXT = "context";
	public static final String TAG_ALIAS = "alias";
	public static final String TAG_TYPE = "type";
	public static final String TAG_JID = "jid";
	public static final String TAG_QUIT = "quit";
	/**
	 * Name paired with NAMESPACE_MSG_REPO on the next line.
	 */
	public static final String TAG_MSG_REPO = "msg-repo";
	public static final String NAMESPACE_MSG_REPO = "http://messenger.example/msg-repo";
	public static final String TAG_FUNCTION = "function";
	/**
	 * Secret-context tags come in a plain form and an -onclient form with distinct values.
	 */
	public static final String TAG_SET_SECRET_CONTEXT = "set-secret-context";
	public static final String TAG_SET_SECRET_CONTEXT_ON_CLIENT = "set-secret-context-onclient";
	public static final String TAG_SEND_CONVERSATION_VIA_MAIL = "send-conversation-via-mail";
	public static final String TAG_RESEND_BY_UID = "resend-by-uid";
	public static final String TAG_UID_PROPERTIES = "uid-properties";
	public static final String TAG_PENDING = "pending";
	public static final String TAG_REINSTALL = "reinstall";
	public static final String TAG_RESTORE = "restore";
	public static final String TAG_UID = "uid";
	public static final String TAG_PUSH = "push";
	public static final String TAG_FOREGROUND = "foreground";
	public static final String TAG_OPTIONS = "options";
	public static final String TAG_SELF_DES = "self-des";
	public static final String TAG_INFO_CONTATTO = "infoContatto";
	public static final String TAG_UID_DOMAIN = "uid-dom";
	/**
	 * Kept alongside TAG_ALL_UPDATES_BY_LASTSYNCTS_NEW, whose value differs by the -new suffix;
	 * the two are not interchangeable when matching.
	 */
	@Deprecated
	public static final String TAG_ALL_UPDATES_BY_LASTSYNCTS = "all-updates-by-lastsyncts";
	public static final String TAG_ALL_UPDATES_BY_LASTSYNCTS_NEW = "all-updates-by-lastsyncts-new";
	public static final String TAG_LAST_SYNC_TS = "last-sync-ts";
	public static final String TAG_PREVIOUS_LAST_SYNC_TS = "previous-last-sync-ts";
	/**
	 * The wire value is zentera-uid-offset whatever the constant is called; the _NEW variant adds
	 * -new.
	 */
	@Deprecated
	public static final String TAG_TOCTOCUID_OFFSET = "zentera-uid-offset";
	public static final String TAG_TOCTOCUID_OFFSET_NEW = "zentera-uid-offset-new";
	/**
	 * The c- and s- prefixes give separate values, and the disp- forms are distinct from the plain
	 * ones, so each acknowledgement must be matched exactly.
	 */
	public static final String TAG_C_ACK = "c-ack";
	public static final String TAG_S_ACK = "s-ack";
	public static final String TAG_DISP_C_ACK = "disp-c-ack";
	public static final String TAG_DISP_S_ACK = "disp-s-ack";
	public static final String TAG_DELETE = "delete";
	public static final String TAG_PREVIEW = "preview";
	public static final String TAG_BASE_64 = "base64";
	public static final String TAG_MD5 = "md5";
	public static final String TAG_PREVIEW_MD5 = "preview-md5";
	/**
	 * These delete variants are strings separate from TAG_DELETE, so each must be matched on its
	 * own.
	 */
	public static final String TAG_DELETE_CASCADE = "delete-cascade";
	public static final String TAG_DELETE_CLEAR_CONTEXT = "clear-context";
	public static final String TAG_DELETE_CLEAR_ALL_CONTEXTS = "clear-all-contexts";
	public static final String TAG_DELETE_ON_CLIENT = "delete-onclient";
	public static final String TAG_NODISP = "nodisp";
	/**
	 * Has a successor, TAG_LAST_BY_CONTEXT_NEW, whose value adds a -new suffix.
	 */
	@Deprecated
	public static final String TAG_LAST_BY_CONTEXT = "last-by-context";
	public static final String TAG_LAST_BY_CONTEXT_NEW = "last-by-context-new";
	public static final String TAG_PHN = "phn";
	public static final String TAG_FAILEDS = "faileds";
	public static final String TAG_QUERY = "query";
	public static final String TAG_DISPLAYED = "displayed";
	public static final String TAG_FORWARD = "forward";
	public static final String TAG_TS = "ts";
	public static final String TAG_DEVICEID = "deviceid";
	public static final String TAG_SECRET = "secret";
	public static final String TAG_SENDER = "sender";
	public static final String TAG_NEWUSER = "newuser";
	public static final String TAG_WHO = "who";
	public static final String TAG_NEWTS = "newts";
	public static final String TAG_MOOD = "mood";  
	public static final String TAG_N_RECEIVED = "n-received";
	public static final String TAG_NEW = "new";
	public static final String TAG_OFFSET = "offset";
	public static final String TAG_COUNT = "count";
	/**
	 * TAG_MR and the mr- prefixed tags below share a prefix with the value of NAMESPACE_MR at the
	 * end of the class.
	 */
	public static final String TAG_MR = "mr";
	public static final String TAG_MR_DISPLAYED = "mr-d";
	public static final String TAG_MR_DELETE = "mr-del";
	public static final String TAG_MR_MESSAGE = "mr-m";
	public static final String TAG_MR_SECRET = "mr-s";
	public static final String TAG_TC = "tc";
	/**
	 * EXTENSION_AUDIO_NAMESPACE and EXTENSION_VIDEO_NAMESPACE hold the same URI, so only the
	 * element name, transferAudio or transferVideo, tells the two apart.
	 */
	public static final String EXTENSION_AUDIO = "transferAudio";
	public static final String EXTENSION_AUDIO_NAMESPACE = "http://jabber.org/protocol/transferMedia";
	public static final String TAG_NOT_FOUND = "not-found";
	public static final String TAG_SIZE = "size";
	public static final String EXTENSION_VIDEO = "transferVideo";
	public static final String EXTENSION_VIDEO_NAMESPACE = "http://jabber.org/protocol/transferMedia";
	/**
	 * The image namespace ends in lowercase transferinfo, a different string from the
	 * transferMedia namespace above; XML namespace names compare case-sensitively.
	 */
	public static final String EXTENSION_IMAGE = "transferInfo";
	public static final String EXTENSION_IMAGE_NAMESPACE = "http://jabber.org/protocol/transferinfo";
	/**
	 * Standard XMPP chat state namespace.
	 */
	public static final String NAMESPACE_CHATSTATE = "http://jabber.org/protocol/chatstates";
	public static final String TAG_COMPOSING = "composing";
	public static final String TAG_NAME = "name";
	public static final String TAG_BODY = "body";
	public static final String TAG_PAUSE = "pause";
	public static final String TAG_RECEIVED = "received";
	public static final String TAG_M2 = "m2";
	public static final String NAMESPACE_PENDING = "http://messenger.example/pending";
	public static final String NAMESPACE_M2 = "http://messenger.example/m2";
	public static final String NAMESPACE_TC = "http://messenger.example/tc";
	public static final String TAG_MAILTO = "mailto";
	public static final String NAMESPACE_GROUP = "http://messenger.example/group";
	public static final String TAG_GROUP = "group";
	public static final String TAG_MEMBERS = "members";
	public static final String TAG_MEMBERS_LIST = "memberslist";
	public static final String NAMESPACE_NOTIFICATION = "http://messenger.example/notifications";
	public static final String TAG_NOTIFICATION = "notification";
	public static final String TAG_N = "n";
	public static final String TAG_M = "m";
	public static final String TAG_P = "p";
	/**
	 * Default namespace of client stanzas in XMPP.
	 */
	public static final String NAMESPACE_JABBER_CLIENT = "jabber:client";
	public static final String TAG_CWHEN = "cwhen";
	public static final String TAG_UID_ID = "uid-id";
	public static final String TAG_DELETED = "deleted";
	/**
	 * TAG_DEFAULTTTL and TAG_DEFAULT_TTL are different strings, defaultttl and default-ttl, so
	 * using one in place of the other breaks matching.
	 */
	public static final String TAG_DEFAULTTTL = "defaultttl";
	public static final String TAG_STS = "sts";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_DEFAULT_TTL = "default-ttl";
	public static final String TAG_LENGHT = "lenght";
	public static final String NAMESPACE_UID = "http://messenger.example/uid";
	/**
	 * The event namespace is the pubsub URI plus #event; the two are separate namespaces.
	 */
	public static final String NAMESPACE_PUBSUB = "http://jabber.org/protocol/pubsub";
	public static final String NAMESPACE_PUBSUB_EVENT = "http://jabber.org/protocol/pubsub#event";
	public static final String TAG_TO = "to";
	public static final String TAG_V = "v";
	/**
	 * Namespace of the standard XMPP last-activity query.
	 */
	public static final String NAMESPACE_JABBER_ID_LAST = "jabber:iq:last";
	/**
	 * Type values; the image type is img while TAG_IMAGE is image, so the two are not
	 * interchangeable.
	 */
	public static final String VALUE_TYPE_PDF = "pdf";
	public static final String TAG_IMAGE = "image";
	public static final String VALUE_TYPE_AUDIO = "audio";
	public static final String VALUE_TYPE_IMAGE = "img";
	public static final String VALUE_TYPE_VIDEO = "video";
	public static final String VALUE_TYPE_VCARD = "vcard";
	public static final String VALUE_TYPE_URL = "url";
	public static final String TAG_STATUS = "status";
	public static final String TAG_DOMAIN = "domain";
	public static final String TAG_DONE = "done";
	public static final String TAG_WHEN = "when";
	public static final String TAG_WHEN_WHO = "whenwho";
	public static final String TAG_TOCTOCJOINED = "toctocnetjoined";
	public static final String TAG_DUMP = "dump";
	/**
	 * Has a successor, TAG_DUMP_RESULT_NEW, whose value adds -new.
	 */
	@Deprecated
	public static final String TAG_DUMP_RESULT = "dump-result";
	public static final String TAG_DUMP_RESULT_NEW = "dump-result-new";
	public static final String TAG_LIST = "list";
	public static final String TAG_PROMOTIONS = "promotions";
	public static final String TAG_TTL = "ttl";
	public static final String TAG_PROMOTION = "promotion";
	public static final String TAG_TITLE = "title";
	public static final String TAG_PHONE = "phone";
	public static final String TAG_BLOCK = "block";
	/**
	 * The delivery-failure tag and its -ack form are distinct values.
	 */
	public static final String TAG_DELIVERY_FAILED = "delivery-failed";
	public static final String TAG_DELIVERY_FAILED_ACK = "delivery-failed-ack";
	/**
	 * Each of these namespaces uses the same base URI as the other custom NAMESPACE_ constants,
	 * with its own final path segment.
	 */
	public static final String NAMESPACE_MOOD = "http://messenger.example/mood";
	public static final String NAMESPACE_PROMOTIONS = "http://messenger.example/promotions";
	public static final String NAMESPACE_UID_PROPERTIES = "http://messenger.example/uid-properties";
	public static final String NAMESPACE_MR = "http://messenger.example/mr";
}
