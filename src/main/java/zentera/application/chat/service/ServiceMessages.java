/*
 * Runs one XMPP TCP connection (Smack) for the chat app as an Android Service and hands it to
 * bound clients through the IMessageService binder. onCreate registers stanza parsers, builds the
 * packet listeners, starts one-time setup on a background thread and watches network broadcasts
 * and the phone book. IMessageService.connect then configures a new connection, attaches listeners
 * and IQ handlers, connects and logs in, and login resends pending messages and properties. A
 * shared ReentrantLock keeps connect, the network receiver and onDestroy from working on the
 * connection at once. Timers drive message deletion, resending, reconnection pings and the delayed
 * offline presence, while offline sync requests queue in a static list gated by the static
 * offlineProcess flag.
 */
package zentera.application.chat.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.debugger.ReflectionDebuggerFactory;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.provided.SASLPlainMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;
import org.jivesoftware.smackx.pubsub.provider.PubSubProvider;
import org.jivesoftware.smackx.pubsub.provider.SubscriptionProvider;
import org.jivesoftware.smackx.pubsub.provider.SubscriptionsProvider;

import zentera.application.BaseApplication;
import zentera.application.ZenteRaActivity;
import zentera.application.billing.Purchase;
import zentera.application.chat.extensions.CustomIQRequest;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.extensions.UidExtension;
import zentera.application.chat.extensions.pubsub.PubSubExtension;
import zentera.application.chat.extensions.pubsub.PublishExtension;
import zentera.application.chat.iqRequestHandlers.MRHandler;
import zentera.application.chat.iqRequestHandlers.MSGRepoHandler;
import zentera.application.chat.iqRequestHandlers.PingRequestHandler;
import zentera.application.chat.iqRequestHandlers.UidPropertiesHandler;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageImage;
import zentera.application.chat.messages.ChatMessageMedia;
import zentera.application.chat.messages.ChatMessageSignalationForTimer;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.DeletedMessageContract;
import zentera.application.chat.messages.contract.MessageMediaInfoContract;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.messages.contract.PropertiesContract;
import zentera.application.chat.messages.properties.PropertiesTask;
import zentera.application.chat.messages.properties.Property;
import zentera.application.chat.messages.tasks.MediaDownloaderTask;
import zentera.application.chat.messages.tasks.MediaForwarderTask;
import zentera.application.chat.messages.tasks.ResendingTimerTask;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.packetlistener.AckPacketListener;
import zentera.application.chat.packetlistener.ChatMessagePacketListener;
import zentera.application.chat.packetlistener.ChatReceivedAnswerPacketListener;
import zentera.application.chat.packetlistener.CustomConnectionListener;
import zentera.application.chat.packetlistener.CustomPacketListener;
import zentera.application.chat.packetlistener.CustomPresenceListener;
import zentera.application.chat.packetlistener.DeliveryFailedPacketListener;
import zentera.application.chat.packetlistener.DisplayReceivedPacketListener;
import zentera.application.chat.packetlistener.DisplayedAckPacketListener;
import zentera.application.chat.packetlistener.GroupChatPacketListener;
import zentera.application.chat.packetlistener.MsgRepoPacketListener;
import zentera.application.chat.packetlistener.PubsubPacketListener;
import zentera.application.chat.providers.AckProvider;
import zentera.application.chat.providers.DefaultExtensionProvider;
import zentera.application.chat.providers.DisplayProvider;
import zentera.application.chat.providers.GenericExtensionProvider;
import zentera.application.chat.providers.GenericExtensionWithAttributesProvider;
import zentera.application.chat.providers.GroupProvider;
import zentera.application.chat.providers.IQGroupProvider;
import zentera.application.chat.providers.IQMRProvider;
import zentera.application.chat.providers.IQMsgRepoProvider;
import zentera.application.chat.providers.IQUidPropertiesProvider;
import zentera.application.chat.providers.M2Provider;
import zentera.application.chat.providers.NotificationProvider;
import zentera.application.chat.providers.PromotionsIQProvider;
import zentera.application.chat.providers.RestoreProvider;
import zentera.application.chat.providers.TCExtensionProvider;
import zentera.application.chat.providers.UidProvider;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.MyImageDownloaderTask;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.task.AllThumbsDownloader;
import zentera.application.database.DatabaseHelper;
import zentera.application.mood.MoodManager;
import zentera.application.mood.MyProfile;
import zentera.application.network.NetworkManager;
import zentera.application.network.WebAPI;
import zentera.application.notifications.PushNotificationsUtility;
import zentera.application.utilis.CompressionManager;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class ServiceMessages extends Service {
	private static final String TAG = "ServiceMessages";
	/**
	 * Replaced on every configure() call after the previous instance is disconnected, so listeners
	 * and IQ handlers must be attached again each time; addListeners does this right after
	 * configure.
	 */
	private XMPPTCPConnection mConnection;
	private ConnectionListener mConnectionListener;
	/**
	 * Local record of this user's own presence. updateMyOnlinePresence creates or retypes it,
	 * clearMyOnlinePresence sets it to null, and losing the network marks it unavailable. imOnLine
	 * reads only this field and never asks the server.
	 */
	private Presence myPresence;

	/**
	 * Held by IMessageService.connect for the whole configure/connect/login sequence. The network
	 * receiver and onDestroy use tryLock, so they skip their work while a connect is running, and
	 * isConnecting probes it without blocking.
	 */
	private Lock lock = new ReentrantLock();
	private String user;
	private String password;
	private String domain;
	private int port;
	/**
	 * The chat currently open on screen, or null. When a conversation arrives for it, the update
	 * methods mark inbound messages read and reset the unread count.
	 */
	private Chattable actualChattable;
	/**
	 * Both timers are daemon timers created in onCreate and cancelled in onDestroy. A cancelled
	 * Timer cannot take new tasks, so ResetReconnectionTimer creates a fresh reconnection timer
	 * instead of reusing the old one.
	 */
	private Timer resendingTimer;
	private Timer reconectionTimer;

	/**
	 * Guards setupUtilities so the background setup runs once per service instance, even though
	 * both onCreate and setupDeviceUtilities call it.
	 */
	private boolean setupUtilitiesDone = false;
	private IMessageService mIMessageService = new IMessageService();
	private NetworkStateReceive mNetworkStateReceive = new NetworkStateReceive();
	private BookChangeListener mBookChangeListener = new BookChangeListener(new Handler());

	/**
	 * Filled with the message listeners in onCreate and with the two presence listeners on the
	 * first addListeners call. The whole list is registered again on every new connection.
	 */
	private List<CustomPacketListener> packetListeners = new ArrayList<CustomPacketListener>();
	private ChatMessagePacketListener mChatMessagePacketListener;
	private MsgRepoPacketListener mMsgRepoPacketListener;
	private DisplayedAckPacketListener mDisplayedAckPacketListener;
	private boolean messagesLoaded = false;

	/**
	 * Static, so it outlives a service instance in the same process. It is true while an offline
	 * sync request is outstanding. dispatchOfflineRequest runs queued work only when it is false,
	 * and onCreate, the network receiver and clearMyOnlinePresence reset it.
	 */
	public static boolean offlineProcess = false;

	/**
	 * Delays the unavailable presence for ten seconds after the last client unbinds.
	 * sendOnlinePresence and clearOfflineTimer cancel it and set it to null, and onUnbind replaces
	 * it.
	 */
	private static Timer offlineTimer = new Timer();
	private Boolean contactUploader = false;
	private DeletingTimer mTimer;
	private LocalNotificator mLocalNotificator;

	private LocalRubricaUpdaterExecutor mLocalRubricaUpdaterExecutor;

	private CustomPresenceListener mPresenceListener;

	/**
	 * Queue of pending offline sync requests. Every access shown synchronizes on the list itself.
	 */
	public static final List<OfflineMessageRequest> offlineRequestList = new ArrayList<OfflineMessageRequest>();

	/**
	 * Used only as the monitor that OfflinerTimerTask locks while deciding whether to send the
	 * offline presence.
	 */
	private static Boolean syncClearTask = true;

	private GroupChatPacketListener mGroupChatPacketListener;

	private boolean bindedBillingService = false;

	private boolean pingFailed = false;

	private IInAppBillingService mBillingService;

	/**
	 * Runs only when social chat is enabled. It empties the in-memory property map and then fills
	 * it again from every stored property whose key is not receipt, displayed or none, so callers
	 * such as reloadPropertties get a full refresh rather than a merge.
	 */
	private void loadProperties() {
		if (ZenteraConfigurationManager.useSocialChat()) {
			Property.clearAllProperties();

			String selection = "propertyKey != ? AND "
					+ "propertyKey != ? "
					+ " AND " + "propertyKey != ? ";

			String[] selectionArgs = {
					"receipt",
					"displayed",
					"none"
			};

			Cursor c = getContentResolver().query(
					PropertiesContract.CONTENT_URI, null, selection,
					selectionArgs, null);

			Property[] properties = Property.createPropteries(c);
			Property.putInMap(properties);
		}
	}

	/**
	 * Two passes over messages that carry a TTL. The first deletes messages that have already
	 * expired, and the second schedules deletion for messages whose countdown has started but not
	 * finished. It needs mLocalNotificator and mTimer, which onCreate creates before
	 * setupUtilities starts the thread that calls this.
	 */
	private void setupDestructionTimers() {
		long curenttime = System.currentTimeMillis();
		String sort = "sortingTimestamp DESC";

		// A row counts as expired when now minus ttl_base_ts exceeds ttl, or when ttl_base_ts is
		// 0. For example, with now=100000, ttl_base_ts=40000 and ttl=50000, 60000 > 50000 selects
		// the row. With ttl_base_ts=70000 the gap is 30000 and the row is not selected.
		String selection = "ttl > 0 AND "
				+ "ttl_base_ts >= 0 AND ((" + " ? - "
				+ "ttl_base_ts > "
				+ "ttl) OR "
				+ "ttl_base_ts = 0)";
		String[] selectionArgs = { String.valueOf(curenttime) };
		Cursor cTtl = getContentResolver().query(
				MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null,
				selection, selectionArgs, sort);
		ChatMessage[] expiredMessages = ChatMessage
				.createChatMessagesArrayWithUsersAndUnreadedMessages(cTtl);
		for (ChatMessage cm : expiredMessages) {
			try {
				// Inbound messages are deleted at once. Outbound ones are deleted only after they
				// have been acked, receipted or read by the receiver, so an undelivered outbound
				// message survives even when expired. Failures on a single message are ignored so
				// the loop continues.
				if (!cm.isOutbound() || cm.isAcked() || cm.isReceipied() || cm.isReadedByReceiver())
					cm.deleteFromDatabase(ServiceMessages.this);
			} catch (Exception ex) {
			}
		}
		// The notification receives the whole expired array, including outbound rows that were
		// kept because they have no delivery confirmation yet.
		mLocalNotificator.sendNotificationForDeletingMessages(expiredMessages);

		// Only rows whose countdown has a start (base above 0) are considered. The check below
		// then skips those with no remaining time and applies the same delivery rule as the
		// deletion pass.
		selection = "ttl > 0 AND "
				+ "ttl_base_ts > 0 ";
		cTtl = getContentResolver().query(
				MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null,
				selection, null, sort);
		ChatMessage[] pendingMessages = ChatMessage
				.createChatMessagesArrayWithUsersAndUnreadedMessages(cTtl);
		for (ChatMessage cm : pendingMessages) {
			Log.d(TAG,
					"setupDestructionTimers setting timer for message "
							+ cm.getId() + " getRemainingTime "
							+ cm.getRemainingTime() + " text " + cm.getText());
			if (cm.getRemainingTime() > 0
					&& (!cm.isOutbound() || cm.isAcked() || cm.isReceipied() || cm.isReadedByReceiver())) {
				mIMessageService.setupDeletingTimer(cm);
			}
		}
	}

	/**
	 * Builds a new connection from the stored settings but does not connect it. The default reply
	 * timeout and debugger factory set here are Smack globals, so they also affect later
	 * connections. It throws only the TLS context errors, which reach IMessageService.connect.
	 */
	private void configure() throws NoSuchAlgorithmException,
			KeyManagementException {
		Log.d(TAG, "Configure");

		int timeout = ZenteraConfigurationManager.getOpenfireTimeout(this);

		SmackConfiguration.setDefaultPacketReplyTimeout(timeout);

		SmackConfiguration
				.setDebuggerFactory(new ReflectionDebuggerFactory());

		// A negative interval turns off Smack's own periodic pings; liveness is checked instead by
		// ReconnectionTimerTask through PingMyServer.
		PingManager.setDefaultPingInterval(-1);

		String tempDomain;
		String openfireDomain = ZenteraConfigurationManager.getOpenfireDomain(this);
		// The socket host is the XMPP domain when the HTTP base URL is the default one or the
		// domain equals that literal. Otherwise it is the last_web_server preference, defaulting
		// to the same literal. The service name and user JID always use the XMPP domain, so host
		// and domain can differ.
		if (ZenteraConfigurationManager.getHTTPBaseURL(this).equals(ZenteraConfigurationManager.getHTTPBaseURLDefault())
				|| openfireDomain.equals("xmpp-server.example")) {
			tempDomain = openfireDomain;
		} else {
			tempDomain = ZenteraConfigurationManager
					.getPreferenceStringValue(this, "last_web_server", "xmpp-server.example");
		}

		SASLAuthentication.registerSASLMechanism(new SASLPlainMechanism());

		XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();

		config.setDebuggerEnabled(false);
		// No presence goes out on login; sendOnlinePresence sends it when the caller decides.
		config.setSendPresence(false);

		config.setSecurityMode(getConnectionSecurityMode());
		// The user name is the full JID built from the stored jabber id and the XMPP domain; the
		// password is the value onCreate read.
		config.setUsernameAndPassword(ZenteraConfigurationManager.getJabberId(this) + "@" + openfireDomain, password);
		config.setResource(ZenteraConfigurationManager.getOpenfireResource(this));
		config.setServiceName(openfireDomain);
		config.setHost(tempDomain);
		config.setPort(port);

		config.setCompressionEnabled(true);

		// default trust managers of the platform validate the server certificate
		final SSLContext sslContext = SSLContext.getInstance("SSL");
		sslContext.init(null, null, new SecureRandom());
		config.setCustomSSLContext(sslContext);

		config.setSocketFactory(SocketFactory.getDefault());
		Log.d(TAG, "Configure server " + tempDomain + "  securty " + getConnectionSecurityMode());

		// The old connection is disconnected before being replaced, so its listeners stop
		// receiving stanzas and only the new instance is in use.
		if (mConnection != null)
			mConnection.disconnect();
		mConnection = new XMPPTCPConnection(config.build());
		Log.d(TAG, "Sto registrando handler");
	}

	/**
	 * Maps the xmpp_security_mode preference to a Smack mode. required gives required, and
	 * optional or any other non-empty value gives ifpossible. When the preference is missing or
	 * empty, the mode is disabled on ship and ifpossible otherwise.
	 */
	public ConnectionConfiguration.SecurityMode getConnectionSecurityMode() {

		String preferenceValue = ZenteraConfigurationManager.getPreferenceStringValue(ServiceMessages.this, "xmpp_security_mode", null);
		if (!StringUtils.isNullOrEmpty(preferenceValue)) {
			if (preferenceValue.equals("optional")) {
				return ConnectionConfiguration.SecurityMode.ifpossible;
			} else if (preferenceValue.equals("required")) {
				return ConnectionConfiguration.SecurityMode.required;
			} else {
				return ConnectionConfiguration.SecurityMode.ifpossible;
			}
		} else
			return ZenteraConfigurationManager.IMOnShip(ServiceMessages.this) ? ConnectionConfiguration.SecurityMode.disabled : ConnectionConfiguration.SecurityMode.ifpossible;
	}

	/**
	 * Must run once for each connection that configure creates, after onCreate has built the
	 * message listeners it hands to the IQ handlers. Each listener supplies its own stanza filter
	 * and is added as a synchronous listener, so it runs on Smack's processing thread.
	 */
	private void addListeners() {
		mConnectionListener = new CustomConnectionListener(mIMessageService);
		mConnection.addConnectionListener(mConnectionListener);

		// The presence listeners are created only on the first call; later calls reuse the same
		// list entries and just register them on the new connection.
		if (mPresenceListener == null) {
			mPresenceListener = new CustomPresenceListener(this, PresenceTypeFilter.AVAILABLE, mIMessageService, mLocalNotificator);
			packetListeners.add(mPresenceListener);
			packetListeners.add(new CustomPresenceListener(this, PresenceTypeFilter.UNAVAILABLE, mIMessageService, mLocalNotificator));
		}
		for (CustomPacketListener cspl : packetListeners) {
			mConnection.addSyncStanzaListener(cspl, cspl.getPacketFilter());
		}

		// The four IQ request handlers receive the same listener instances that handle plain
		// stanzas, so IQ-borne messages go through the same processing.
		mConnection.registerIQRequestHandler(new MSGRepoHandler(this, mMsgRepoPacketListener));
		mConnection.registerIQRequestHandler(new MRHandler(this, mChatMessagePacketListener, mGroupChatPacketListener, mDisplayedAckPacketListener, mMsgRepoPacketListener, mIMessageService, mLocalNotificator));
		mConnection.registerIQRequestHandler(new UidPropertiesHandler(this, mIMessageService, mLocalNotificator));
		mConnection.registerIQRequestHandler(new PingRequestHandler(this, mIMessageService));
	}

	/**
	 * Returns false without touching the socket when the host fails the reachability check; the
	 * caller then skips login. The host is picked with the same rule as configure, so the check
	 * targets the host the connection will use.
	 */
	private boolean connect() throws SmackException, IOException, XMPPException {
		Log.d(TAG, "connect is connected " + mConnection.isConnected());
		boolean connected = false;
		String tempDomain;
		String openfireDomain = ZenteraConfigurationManager.getOpenfireDomain(this);
		if (ZenteraConfigurationManager.getHTTPBaseURL(this).equals(ZenteraConfigurationManager.getHTTPBaseURLDefault())
				|| openfireDomain.equals("xmpp-server.example")) {
			tempDomain = openfireDomain;
		} else {
			tempDomain = ZenteraConfigurationManager
					.getPreferenceStringValue(this, "last_web_server", "xmpp-server.example");
		}
		if (!NetworkManager.checkHost(tempDomain, ZenteraConfigurationManager.getOpefirePort())) {
			Log.d(TAG, "connect host " + tempDomain + ":" + ZenteraConfigurationManager.getOpefirePort() + " check failed ");
			return connected;
		}

		mConnection.connect();
		connected = mConnection.isConnected();
		return connected;
	}

	/**
	 * Once authenticated, it first resends stored unsent messages and then pending properties,
	 * both before returning to connect. If authentication fails, Smack throws or false is
	 * returned, and nothing is resent.
	 */
	private boolean login() throws XMPPException, SmackException, IOException {
		boolean loggedIn = false;

		mConnection.login();
		if (mConnection.isAuthenticated()) {
			loggedIn = true;
			sendOldMessages();
			sendPendingProperties();
		}
		return loggedIn;
	}

	/**
	 * Registers the parsers globally in Smack's ProviderManager, keyed by element name and
	 * namespace. It runs in onCreate before any connection exists, so every stanza parsed later
	 * can use them. subscription is registered under both the owner and basic pubsub namespaces,
	 * and mood under three namespaces, one of which is a single space.
	 */
	@SuppressWarnings("deprecation")
	private void addProviders() {

		ProviderManager.addExtensionProvider("infoContatto",
				"http://jabber.org/protocol/pubsub",
				new DefaultExtensionProvider());

		ProviderManager.addIQProvider("pubsub",
				"http://jabber.org/protocol/pubsub", new PubSubProvider());
		ProviderManager.addExtensionProvider("subscriptions",
				"http://jabber.org/protocol/pubsub#owner",
				new SubscriptionsProvider());
		ProviderManager.addExtensionProvider("subscription",
				PubSubNamespace.OWNER.getXmlns(), new SubscriptionProvider());
		ProviderManager.addExtensionProvider("subscription",
				PubSubNamespace.BASIC.getXmlns(), new SubscriptionProvider());

		// per messaggi
		ProviderManager.addExtensionProvider("s-ack", "http://toctocapp.com/uid",
				new AckProvider());

		ProviderManager.addExtensionProvider("uid", "http://toctocapp.com/uid",
				new UidProvider());
		ProviderManager.addExtensionProvider("tc", "http://toctocapp.com/tc",
				new TCExtensionProvider());
		ProviderManager.addExtensionProvider("n-received",
				"http://toctocapp.com/uid",
				new GenericExtensionWithAttributesProvider());
		ProviderManager.addExtensionProvider("delivery-failed",
				"http://toctocapp.com/uid",
				new GenericExtensionWithAttributesProvider());
		ProviderManager.addExtensionProvider("self-des",
				"http://toctocapp.com/uid",
				new GenericExtensionWithAttributesProvider());

		ProviderManager.addExtensionProvider("m2", "http://toctocapp.com/m2",
				new M2Provider());
		ProviderManager.addExtensionProvider("displayed",
				"http://toctocapp.com/uid", new DisplayProvider());

		ProviderManager.addExtensionProvider("disp-s-ack",
				"http://toctocapp.com/uid", new DisplayProvider());

		ProviderManager.addExtensionProvider("restore",
				"http://toctocapp.com/uid", new RestoreProvider());

		ProviderManager
				.addExtensionProvider("notification", "http://toctocapp.com/group",
						new GroupProvider());

		ProviderManager.addIQProvider("group", "http://toctocapp.com/group",
				new IQGroupProvider());

		ProviderManager.addExtensionProvider("sender", "http://toctocapp.com/group",
				new GenericExtensionProvider());

		ProviderManager.addIQProvider("msg-repo",
				"http://toctocapp.com/msg-repo", new IQMsgRepoProvider());

		ProviderManager.addIQProvider("promotions",
				"http://toctocapp.com/promotions", new PromotionsIQProvider());

		// For LastActivity
		ProviderManager.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());

		ProviderManager.addExtensionProvider("mood", "jabber:client", new GenericExtensionProvider());
		ProviderManager.addExtensionProvider("mood", "http://toctocapp.com/mood", new GenericExtensionProvider());
		ProviderManager.addExtensionProvider("mood", " ", new GenericExtensionProvider());
		ProviderManager.addExtensionProvider("notification",
				"http://toctocapp.com/notifications",
				new NotificationProvider());
		ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());

		ProviderManager.addIQProvider("mr", "http://toctocapp.com/mr", new IQMRProvider());
		ProviderManager.addIQProvider("uid-properties", "http://toctocapp.com/uid-properties", new IQUidPropertiesProvider());

	}

	/**
	 * Selects this user's properties whose key is not receipt, displayed or none and whose
	 * timestamp is 0 or less. It passes them to PropertiesTask on the shared property executor, so
	 * the sending happens off the login thread.
	 */
	private void sendPendingProperties() {

		String selection = "propertyKey != ? AND "
				+ "propertyKey != ? AND "
				+ "propertyKey != ? AND "
				+ "jabberid = ? AND "
				+ "timestamp <= ? ";
		List<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add("receipt");
		selectionArgs.add("displayed");
		selectionArgs.add("none");
		selectionArgs.add(ZenteraConfigurationManager.getJabberId(this));
		selectionArgs.add(String.valueOf(0));

		Cursor c = getContentResolver()
				.query(PropertiesContract.CONTENT_URI, null, selection,
						selectionArgs.toArray(new String[selectionArgs.size()]),
						null);
		new PropertiesTask(this, mIMessageService, Property.createPropteries(c)).executeOnExecutor(BaseApplication.PROPERTY_EXECUTOR, (Void[]) null);
	}

	/**
	 * Finds stored messages to resend after login, ordered by creation time so they go out in
	 * their original order. For a media message, only those whose media server state is ACCEPTED
	 * are resent here; the others are skipped.
	 */
	private void sendOldMessages() {
		String status = "status";
		String chatMessageType = "ChatMessage_TYPE";
		String creationTs = "creationTimestamp";


		// Status bit tests: the row needs bit 1 set and bits 8, 512 and 128 clear, and status must
		// not be -1. For example, status 1 qualifies, while status 9 (1+8) and 129 (1+128) do not.
		String selection = status + " != -1" + " AND ";
		selection += "(" + status + " & 1) != 0 AND ";
		selection += "(" + status + " & 8) = 0 AND ";
		selection += "(" + status + " & 512) = 0 AND ";
		selection += "(" + status + " & 128) = 0 AND ";
		// Inside the parentheses AND binds tighter than OR. So a type in the first list always
		// qualifies, and a type in the second list qualifies only with a non-null mediaUri.
		selection += "(" + chatMessageType +
				" IN (1, 4, 14, 13, 12) OR ";
		selection += chatMessageType + " IN (5, 3, 6) AND " + "mediaUri IS NOT NULL" + ")";
		String sortOrder = creationTs;
		ChatMessage[] chatMessages;
		Cursor c = getContentResolver().query(
				MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null,
				selection, null, sortOrder);
		chatMessages = ChatMessageImage
				.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
		for (ChatMessage cmm : chatMessages) {
			if (cmm instanceof ChatMessageMedia) {
				if (((ChatMessageMedia) cmm).getMediaServier() == MessageMediaInfoContract.MEDIA_SERVER_ACCEPTED) {
					Log.d(TAG, "sendOldMessages resending old messages "
							+ cmm.getText());
					mIMessageService.sendMessage(cmm);
				}
			} else
				mIMessageService.sendMessage(cmm);
		}
	}

	private static final String PUBSUB_NODE_ID_PREFIX = "NEWNODE-";

	private static final String PUBSUB_DOMAIN_PREFIX = "pubsub.";

	private synchronized void updatePubsubNode() {
		if (!ZenteraConfigurationManager.IMOnShip(ServiceMessages.this)) {
			String nodeID = PUBSUB_NODE_ID_PREFIX
					+ ZenteraConfigurationManager.getJabberId(this)
					+ "@" + ZenteraConfigurationManager.getOpenfireDomain(this);
			MyProfile mp = MyProfile.getInstance(this);
			if (!mp.isStatusUpdated()) {
				if (sendIQPublishForStatus(nodeID)) {
					mp.setStatusUpdatedValues(true);
				}
			}
			if (!mp.isMoodUpdated()) {
				if (sendIQPublishForMood(nodeID)) {
					mp.setMoodUpdatedValues(true);
				}
			}

			// The image is compressed and hashed, then uploaded over HTTP. The pubsub preview is
			// published only when the upload returns 200, with the same MD5 included. Any
			// exception leaves the image flag false.
			if (!mp.isImageUpdated()) {
				try {
					Uri uri = FileSystemUtils.getMediaFileUri(this, "ZenteRaProfileImage", "MyProfileImage.jpg");
					byte[] my_image_bytes = CompressionManager.compress(ImageManager.Compression(this, uri, 307200));
					String md5 = Utils.generateMD5(my_image_bytes);
					int pushResult = WebAPI.pushMyProfileImage(this, my_image_bytes, md5);
					if (pushResult == 200)
						if (sendIQPublishForImage(nodeID, md5)) {
							mp.setImageUpdatedValues(true);
						}
					System.gc();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Sends a pubsub set IQ to pubsub.<domain> carrying one item with id status. sendIQForResult
	 * returns null when the connection is not ready; calling getType on it throws, and the catch
	 * turns that into false just like an error reply.
	 */
	private boolean sendIQPublishForStatus(String nodeID) {
		try {
			Log.i(TAG, "updatePubsubNode " + nodeID);
			String pubsubDomain = PUBSUB_DOMAIN_PREFIX + ZenteraConfigurationManager.getOpenfireDomain(this);
			List<PayloadItem<SimplePayload>> items = new ArrayList<PayloadItem<SimplePayload>>();
			items.add(generatePayLoadItemForStatus());
			PublishExtension publishExt = new PublishExtension(items, nodeID);
			PubSubExtension pubsubExt = new PubSubExtension(publishExt);
			CustomIQRequest request = new CustomIQRequest(pubsubDomain, "sendpublish", IQ.Type.set, pubsubExt);
			IQ result = mIMessageService.sendIQForResult(request);
			return result.getType().equals(IQ.Type.result);
		} catch (Exception ex) {
			Log.e(TAG, "sendIqPublish Exception");
			return false;
		}
	}

	private PayloadItem<SimplePayload> generatePayLoadItemForStatus() {
		SimplePayload payload = new SimplePayload("infoContatto", "jabber:client", generateXMLPayloadForStatus());
		return new PayloadItem<SimplePayload>("status", payload);
	}

	/**
	 * Wraps the current status text in an infoContatto element, inserting it exactly as MyProfile
	 * returns it.
	 */
	private String generateXMLPayloadForStatus() {
		MyProfile mp = MyProfile.getInstance(this);
		String xml = "<infoContatto>";
		xml += "<status>" + mp.getMyStatus() + "</status>";
		return xml + "</infoContatto>";
	}

	/**
	 * Same request shape as the status publish, with a single item whose id is mood. A null reply
	 * or an error type gives false.
	 */
	private boolean sendIQPublishForMood(String nodeID) {
		try {
			Log.i(TAG, "sendIQPublishForMood " + nodeID);
			String pubsubDomain = PUBSUB_DOMAIN_PREFIX + ZenteraConfigurationManager.getOpenfireDomain(this);
			List<PayloadItem<SimplePayload>> items = new ArrayList<PayloadItem<SimplePayload>>();
			items.add(generatePayLoadItemForMood());
			PublishExtension publishExt = new PublishExtension(items, nodeID);
			PubSubExtension pubsubExt = new PubSubExtension(publishExt);
			CustomIQRequest request = new CustomIQRequest(pubsubDomain, "sendpublish", IQ.Type.set, pubsubExt);
			IQ result = mIMessageService.sendIQForResult(request);
			return result.getType().equals(IQ.Type.result);
		} catch (Exception ex) {
			Log.e(TAG, "sendIqPublish Exception");
			return false;
		}
	}

	private PayloadItem<SimplePayload> generatePayLoadItemForMood() {
		SimplePayload payload = new SimplePayload("infoContatto", "jabber:client", generateXMLPayloadForMood());
		return new PayloadItem<SimplePayload>("mood", payload);
	}

	/**
	 * Writes the mood's key field, not its display text, into the payload.
	 */
	private String generateXMLPayloadForMood() {
		MyProfile mp = MyProfile.getInstance(this);
		MoodManager.Moods mood = mp.getMyMood();
		String xml = "<infoContatto>";
		xml += "<mood>" + mood.key + "</mood>";
		return xml + "</infoContatto>";
	}

	/**
	 * Same request shape with item id preview. Any exception, including one from building the
	 * payload, is logged and gives false, so the image flag stays unset.
	 */
	private boolean sendIQPublishForImage(String nodeID, String md5) {
		try {
			Log.i(TAG, "sendIQPublishForImage " + nodeID);
			String pubsubDomain = PUBSUB_DOMAIN_PREFIX + ZenteraConfigurationManager.getOpenfireDomain(this);
			List<PayloadItem<SimplePayload>> items = new ArrayList<PayloadItem<SimplePayload>>();
			items.add(generatePayLoadItemForPreview(md5));
			PublishExtension publishExt = new PublishExtension(items, nodeID);
			PubSubExtension pubsubExt = new PubSubExtension(publishExt);
			CustomIQRequest request = new CustomIQRequest(pubsubDomain, "sendpublish", IQ.Type.set, pubsubExt);
			IQ result = mIMessageService.sendIQForResult(request);
			return result.getType().equals(IQ.Type.result);
		} catch (Exception ex) {
			Log.e(TAG, "sendIqPublish Exception " + ex.getLocalizedMessage());
			ex.printStackTrace();
			return false;
		}
	}

	private PayloadItem<SimplePayload> generatePayLoadItemForPreview(String md5) throws Exception {
		SimplePayload payload = new SimplePayload("infoContatto", "jabber:client",
				generateXMLPayloadForPreview(md5));
		return new PayloadItem<SimplePayload>("preview", payload);
	}

	/**
	 * Builds the preview from a thumbnail of the stored profile image encoded as base64, followed
	 * by the MD5 of the uploaded file. It throws when the thumbnail or its encoding is missing,
	 * and sendIQPublishForImage catches that.
	 */
	private String generateXMLPayloadForPreview(String md5) throws Exception {
		Uri imageUri = FileSystemUtils.getMediaFileUri(this, "ZenteRaProfileImage", "MyProfileImage.jpg");
		String xml = "<infoContatto>";
		byte[] thumb = ImageManager.getThumbForPubsub(this, imageUri);
		if (thumb == null) {
			throw new IllegalStateException("Profile image not found");
		}
		String preview64 = Utils.byte2string64(thumb);
		if (StringUtils.isNullOrEmpty(preview64)) {
			throw new NullPointerException("Preview64 for pubsub is null!");
		}
		xml += "<preview>" + preview64 + "</preview>";
		xml += "<preview-md5>" + md5 + "</preview-md5>";
		return xml + "</infoContatto>";
	}

	/**
	 * Runs the one-time device setup on a background thread
	 */
	private void setupUtilities() {
		// The flag is set before the thread starts, so a second call made while the first setup is
		// still running also returns at once. Inside the thread the steps run in sequence:
		// destruction timers, push registration, billing bind, then the ship user row.
		if (!setupUtilitiesDone) {
			setupUtilitiesDone = true;
			new Thread(new Runnable() {
				public void run() {
					setupDestructionTimers();
					reigsterForGCMTOken();
					startInAppBillingService();
					updateShipUser();
				}
			}).start();
		}
	}

	/**
	 * Push registration is skipped on ship; everywhere else it runs once per service instance
	 * through setupUtilities.
	 */
	private void reigsterForGCMTOken() {
		if (!ZenteraConfigurationManager.IMOnShip(ServiceMessages.this)) {
			PushNotificationsUtility.getInstance().registerDevice(
					ServiceMessages.this);
		}
	}

	/**
	 * Binds only when getExplicitIapIntent resolves a single billing service. The recorded bind
	 * result decides whether onDestroy unbinds.
	 */
	private void startInAppBillingService() {
		if (!ZenteraConfigurationManager.IMOnShip(ServiceMessages.this)) {
			Intent serviceIntent = getExplicitIapIntent("com.android.vending.billing.InAppBillingService.BIND");
			if (serviceIntent != null) {
				bindedBillingService = bindService(serviceIntent,
						mBillingServiceConn, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the domain and the ship name as value and nickname on the zenteraUser row with that
	 * fixed jid. Any failure is ignored, and the update does nothing if no such row exists.
	 */
	private void updateShipUser() {
		try {
			ContentValues cv = new ContentValues();
			cv.put("domain",
					ZenteraConfigurationManager.getDomain((ServiceMessages.this)));
			cv.put("value",
					ZenteraConfigurationManager.getShipName((ServiceMessages.this)));
			cv.put("nickname",
					ZenteraConfigurationManager.getShipName((ServiceMessages.this)));
			String where = "jid = ? ";
			String[] selectionArgs = { "eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee" };
			getContentResolver()
					.update(ZenteraUserContract.CONTENT_URI, cv, where,
							selectionArgs);
		} catch (Exception ex) {
		}
	}

	/**
	 * Each call queues one more updater run on the serial executor, so phone-book refreshes never
	 * overlap.
	 */
	private void startRubricaUpdater(long lastTs) {
		new LocalRubricaUpdaterTask(lastTs, 0).executeOnExecutor(mLocalRubricaUpdaterExecutor, (Void[]) null);
	}

	/**
	 * Fetches unconsumed purchases through the bound billing service and consumes each one only
	 * after activate succeeds. A purchase that fails to activate stays unconsumed and comes back
	 * on the next bind. A null array is treated as empty.
	 */
	private void managePurchases() {
		Purchase[] purchases = Purchase.getUnconsumedPurchased(
				mBillingService, getPackageName(), 3);
		for (int i = 0; purchases != null && i < purchases.length; ++i) {
			if (purchases[i].activate(this)) {
				purchases[i].consume(mBillingService);
			}
		}
	}

	/**
	 * On connect, the binder interface is stored and purchases are handled on a new thread,
	 * because the billing calls block and this callback runs on the main thread. On disconnect,
	 * the interface is set to null.
	 */
	ServiceConnection mBillingServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBillingService = IInAppBillingService.Stub.asInterface(service);
			new Thread(new Runnable() {
				public void run() {
					managePurchases();
				}
			}).start();
		}
	};

	/**
	 * Turns the implicit billing action into an explicit intent. Zero matches, several matches or
	 * a null list all give null, so no bind is attempted. The package is also pinned to
	 * com.android.vending.
	 */
	private Intent getExplicitIapIntent(String implicitActionName) {
		Intent iapIntent = null;
		PackageManager pm = getPackageManager();
		Intent implicitIntent = new Intent(implicitActionName);
		List<ResolveInfo> infos = pm.queryIntentServices(implicitIntent, 0);
		if (infos != null && infos.size() == 1) {
			ResolveInfo serviceInfo = infos.get(0);
			String packageName = serviceInfo.serviceInfo.packageName;
			String className = serviceInfo.serviceInfo.name;
			ComponentName component = new ComponentName(packageName, className);
			iapIntent = new Intent();
			iapIntent.setComponent(component);
			iapIntent.setPackage("com.android.vending");
		}
		return iapIntent;
	}

	/**
	 * Order matters here. Parsers are registered before any connection can exist.
	 * mLocalNotificator, the timers and the listeners are created before setupUtilities starts its
	 * thread, which uses them. The receiver and content observer are registered last, so their
	 * callbacks find a ready service.
	 */
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");

		// offlineProcess is static, so a flag left by an earlier instance in the same process is
		// cleared here.
		offlineProcess = false;
		mTimer = new DeletingTimer();
		resendingTimer = new Timer(true);
		reconectionTimer = new Timer(true);

		addProviders();
		user = ZenteraConfigurationManager.getOpenfireUser(this);
		password = ZenteraConfigurationManager.getOpenfirePassword(this);
		domain = ZenteraConfigurationManager.getOpenfireDomain(this);
		port = ZenteraConfigurationManager.getOpefirePort();
		mLocalNotificator = new LocalNotificator(this);
		mChatMessagePacketListener = new ChatMessagePacketListener(this, mIMessageService, mLocalNotificator);
		packetListeners.add(mChatMessagePacketListener);
		packetListeners.add(new ChatReceivedAnswerPacketListener(this, mIMessageService));
		packetListeners.add(new AckPacketListener(this, mIMessageService));
		packetListeners.add(new DisplayReceivedPacketListener(this, mIMessageService));
		mDisplayedAckPacketListener = new DisplayedAckPacketListener(this, mIMessageService);
		packetListeners.add(mDisplayedAckPacketListener);
		packetListeners.add(new PubsubPacketListener(this, mIMessageService, mLocalNotificator));
		mGroupChatPacketListener = new GroupChatPacketListener(this, mIMessageService, mLocalNotificator);
		packetListeners.add(mGroupChatPacketListener);
		mMsgRepoPacketListener = new MsgRepoPacketListener(this, mIMessageService, mLocalNotificator);
		packetListeners.add(mMsgRepoPacketListener);
		packetListeners.add(new DeliveryFailedPacketListener(this, mIMessageService, mLocalNotificator));
		messagesLoaded = false;
		mLocalRubricaUpdaterExecutor = new LocalRubricaUpdaterExecutor();
		setupUtilities();
		registerReceiver(mNetworkStateReceive, new IntentFilter("zentera.network.state.changed"));
		getContentResolver().registerContentObserver(android.provider.ContactsContract.Contacts.CONTENT_URI, true, mBookChangeListener);
		if (!MyProfile.getInstance(this).isMyPhotoChecked()) {
			new MyImageDownloaderTask(ServiceMessages.this).executeOnExecutor(BaseApplication.IMAGE_EXECUTOR, (Void[]) null);
		}
		loadProperties();
		startRubricaUpdater(ZenteraConfigurationManager.getPreferenceLongValue(this, "contact_last_update", 0L));
	}

	/**
	 * Release all resources
	 */
	@Override
	public void onDestroy() {
		// The billing unbind runs only when a bind succeeded. Disconnection happens on a new
		// thread because it may block, and it is skipped if a connect holds the lock at that
		// moment. Receiver, observer and timer failures are swallowed so teardown always reaches
		// the end.
		Log.d(TAG, "onDestroy");
		if (bindedBillingService) {
			unbindService(mBillingServiceConn);
			bindedBillingService = false;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// tryLock avoids waiting for a running connect; the unlock in finally throws
					// when the lock was not taken, and that exception is ignored.
					if (lock.tryLock()) {
						mConnection.disconnect();
						mIMessageService.clearMyOnlinePresence();
					}
				} catch (Exception ex) {
					Log.e(TAG, "onDestroy Exception " + ex.getLocalizedMessage());
				} finally {
					try {
						lock.unlock();
					} catch (Exception ex) {

					}
				}
			}
		}).start();
		try {
			unregisterReceiver(mNetworkStateReceive);
			getContentResolver().unregisterContentObserver(mBookChangeListener);
		} catch (Exception ex) {
		}
		messagesLoaded = false;
		try {
			mTimer.cancel();
			resendingTimer.cancel();
			reconectionTimer.cancel();
		} catch (Exception ex) {
		}
	}

	@Override
	public IBinder onBind(Intent arg) {
		// Every client gets the same binder instance, so all of them share one connection and its
		// state.
		return mIMessageService;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Schedules the unavailable presence ten seconds after the last unbind; a rebind that
		// calls sendOnlinePresence cancels it first. Returning true asks Android to call onRebind
		// for later binds instead of onBind.
		Log.d(TAG, "onUnbind");
		try {
			if (offlineTimer != null)
				offlineTimer.cancel();
			offlineTimer = new Timer();
			offlineTimer.schedule(new OfflinerTimerTask(), 10 * 1000);// invio 10 secondi dopo l'offline presence
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * The binder that clients, listeners, IQ handlers and tasks use to reach the connection and
	 * the service state. Most methods read or change fields of the outer service, so everything
	 * shares a single state.
	 */
	public class IMessageService extends Binder implements XMPPManager
	{
		public IMessageService() {
			super();
		}

		@Override
		public void setupDeviceUtilities() {
			setupUtilities();
		}

		@Override
		public void startRubricaUpdate(long lastTs) {
			startRubricaUpdater(lastTs);
		}

		/**
		 * Returns true if the connection lock is currently held elsewhere
		 */
		public boolean isConnecting()
		{
			// tryLock succeeds immediately if no other thread holds the lock, and the lock is
			// released at once, so the method reports false. A thread that already holds the lock
			// gets it again, because the lock is reentrant, so it also sees false.
			boolean locked = true;
			try
			{
				locked = !lock.tryLock();
			} finally 
	    	{
	    		if (!locked)
	    	    {
	    			try
	    			{
	    				lock.unlock();
	    			} catch (Exception ex) 
	    			{
	    				
	    			}
	    	    }
	    	}
			return locked;
		}
		
		/**
		 * Try to connect on XMPP Server
		 */
		@Override
		public synchronized boolean connect() throws Exception {

			// Synchronized on the binder and holding the shared lock, so only one full configure,
			// listeners, connect and login sequence runs at a time. Because of the short-circuit
			// in the && below, login is skipped when the host check fails. Exceptions reach the
			// caller only after the finally block has released the lock.
			boolean connected = false;
			try {
				lock.lock();
				configure();
				Log.d(TAG,"IMessageService addListeners");
				addListeners();
				connected = ServiceMessages.this.connect()
						&& ServiceMessages.this.login();
				Log.d(TAG, "IMessageService connection result " + connected);
				// Only a successful login restarts the ping schedule; after a failed attempt the
				// existing reconnection timer keeps its old schedule.
				if (connected)
				{
					ResetReconnectionTimer();
				}
				pingFailed = false;
			} catch (Exception ex) {
				throw ex;
			} finally {
				try {
					lock.unlock();
				} catch (Exception ex) {
					Log.e(TAG, "connect internale Exception "
							+ ex.getLocalizedMessage());
				}
			}

			return connected;
		}

		@Override
		public void setupDestructionTimers() {
			ServiceMessages.this.setupDestructionTimers();
		}

		public void clearOfflineTimer()
		{
			try
			{
			if (offlineTimer != null)
			{
				offlineTimer.cancel();
				
			}
			offlineTimer =  null;
			} catch (Exception ex)
			{
				
			}
		}
		
		/**
		 * Set up a timer for deleting the message
		 * 
		 * @param cm
		 *            chat message for destruction
		 */
		public void setupDeletingTimer(ChatMessage cm) {
			// Hands the message to DeletingTimer; any scheduling error is ignored, so the message
			// simply keeps no timer.
			try {
				mTimer.scheduleDeletingAction(ServiceMessages.this, mIMessageService, cm);
			} catch (Exception ex) {

			}
		}

		/**
		 * set re-tray for re-send chat message not-acked
		 * 
		 * @param cm
		 *            chat message
		 */
		public void setupResendingTask(ChatMessage cm) {
			// One-shot retry ten seconds later. Only the message id is passed, so the task works
			// from that id rather than this object. After onDestroy the timer is cancelled, and
			// scheduling throws IllegalStateException, which is logged.
			try {
				resendingTimer.schedule(new ResendingTimerTask(ServiceMessages.this, mIMessageService, cm.getId()), 10 * 1000);
			} catch (Exception ex) {
				Log.e(TAG, "setupResendingTask Exception " + ex.getLocalizedMessage());
			}
		}

		@Override
		public void updateContacts(Contact[] contact) {
		}

		public void forwardMessage(ChatMessage originalMessage, String oldJabberId) {
			// Media messages go through MediaForwarderTask on the shared thread pool with the
			// previous jabber id. Any other message is passed to sendMessage as it is.
			if (originalMessage.isMediaMessage()) {
				new MediaForwarderTask(ServiceMessages.this, mIMessageService, (ChatMessageMedia) originalMessage,
						mLocalNotificator, null,
						null, null, oldJabberId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else
				sendMessage(originalMessage);
		}

		@Override
		public Chattable getActualChattable() {
			return actualChattable;
		}

		public void removeMessageAndReplace(ChatMessage cmToClone,
				ChatMessage cmToReplace) {
		}

		/**
		 * Manage a standard conversation
		 * 
		 * @param conversations
		 */
		public void updateConversations(Conversation[] conversations) {
			// For each conversation, the chattable is the message's context JID when set,
			// otherwise its interlocutor. When it equals the open chat, an inbound message is
			// marked read and saved and the unread count drops to 0. Every message, matching or
			// not, goes into one update notification marked as not from a restore.
			List<ChatMessage> notificationMessages = new ArrayList<ChatMessage>();
			for (Conversation conversation : conversations) {
				if (actualChattable != null) {
					Chattable cmChattable = null;
					if (conversation.getChatMessage().getContextJid() != null) {
						cmChattable = conversation.getChatMessage().getContextJid();
					} else
						cmChattable = conversation.getChatMessage().getInterlocutorJid();
					if (cmChattable != null && cmChattable.equals(actualChattable))
					{
						try {
							if (!conversation.getChatMessage().isOutbound()) {
								conversation.getChatMessage().setReaded()
										.saveInDatabase(ServiceMessages.this);
							}
							conversation.setUnreadMessage(0);
						} catch (Exception ex) {
							Log.e(TAG, "updateConversation Exception "
									+ ex.getLocalizedMessage());
						}
					}
				}
				notificationMessages.add(conversation.getChatMessage());
			}
			mLocalNotificator.sendNotificationForUpdateMessages(notificationMessages
					.toArray(new ChatMessage[notificationMessages.size()]), false);
		}

		public void updateChattables(Chattable[] chattables) {
			mLocalNotificator.sendNotificationForUpdateChattables(chattables);
		}

		public void updateConversationForChattable(Chattable chattable) {
			mLocalNotificator
					.sendNotificationForUpdateConversationForChattables(chattable);
		}

		/**
		 * Manage notifications on a new conversation
		 * 
		 * @param conversations
		 */
		@Override
		public void addNewConversations(Conversation[] conversations, boolean fromBackup) {
			// Matches the open chat through getMainChattable rather than picking context or
			// interlocutor. It then notifies about every message with the given fromBackup flag.
			List<ChatMessage> notificationMessages = new ArrayList<ChatMessage>();
			for (Conversation conversation : conversations) {
				if (actualChattable != null) {
					Chattable cmChattable = conversation.getChatMessage().getMainChattable();
					if (cmChattable != null
							&& cmChattable
							.equals(actualChattable)) {
						try {
							if (!conversation.getChatMessage().isOutbound()) {
								conversation.getChatMessage().setReaded()
										.saveInDatabase(ServiceMessages.this);
							}
							conversation.setUnreadMessage(0);
						} catch (Exception ex) {
							Log.e(TAG, "addNewConversation Exception "
									+ ex.getLocalizedMessage());
						}
					}
				}
				notificationMessages.add(conversation.getChatMessage());
			}
			ChatMessage[] messages = notificationMessages.toArray(new ChatMessage[notificationMessages.size()]);
				mLocalNotificator.sendNotificationForMessages(messages, fromBackup);
		}

		@Override
		public void addNewConversations(Conversation[] conversations) {
			addNewConversations(conversations, false);
		}

		@Override
		public void addNewConversationsFromRestore(Conversation[] conversations) {
			// Same read handling as updateConversations, but timer signal messages are left out of
			// the notification and the update is flagged as coming from a restore.
			List<ChatMessage> notificationMessages = new ArrayList<ChatMessage>();
			for (Conversation conversation : conversations) {
				if (actualChattable != null) {
					Chattable cmChattable = null;
					if (conversation.getChatMessage().getContextJid() != null)
						cmChattable = conversation.getChatMessage().getContextJid();
					else
						cmChattable = conversation.getChatMessage().getInterlocutorJid();
					if (cmChattable != null
							&& cmChattable
							.equals(actualChattable)) {
						try {
							if (!conversation.getChatMessage().isOutbound()) {
								conversation.getChatMessage().setReaded()
										.saveInDatabase(ServiceMessages.this);
							}
							conversation.setUnreadMessage(0);
						} catch (Exception ex) {
							Log.e(TAG, "updateConversation Exception "
									+ ex.getLocalizedMessage());
						}
					}
				}
				if (!(conversation.getChatMessage() instanceof ChatMessageSignalationForTimer))
					notificationMessages.add(conversation.getChatMessage());
			}
			mLocalNotificator.sendNotificationForUpdateMessages(notificationMessages
					.toArray(new ChatMessage[notificationMessages.size()]), true);
		}

		/**
		 * Update ZenteraUser
		 */
		@Override
		public void updateZenteraUsers(ZenteraUser[] users, boolean reloadGroup) {
			// Sends an update with no messages before the user update, so observers refresh their
			// message views as well.
			mLocalNotificator.sendNotificationForUpdateMessages(null, false);
			mLocalNotificator.sendNotificationForUser(users, reloadGroup);
		}

		/**
		 * Send chat message
		 * 
		 * @param chatMessage
		 */
		@Override
		public WorkerTask sendMessage(ChatMessage chatMessage) {
			// Builds the upload task through the message itself, so each message subclass decides
			// how it is sent. The task is returned so callers can follow it.
			WorkerTask wt = chatMessage.generateTask(ServiceMessages.this,
					this,
					mLocalNotificator,
					ChatMessage.TaskType.UPLOAD);
			return wt;
		}

		/**
		 * Download media message
		 * 
		 * @param chatMessage
		 */
		@Override
		public MediaDownloaderTask downloadMediaMessage(ChatMessageMedia chatMessage) {
			// Builds a DOWNLOAD task; the cast relies on media messages returning a
			// MediaDownloaderTask for that type.
			return (MediaDownloaderTask) chatMessage.generateTask(ServiceMessages.this,
					this,
					mLocalNotificator,
					ChatMessage.TaskType.DOWNLOAD);
		}

		@Override
		public void sendDisplayedNotification(Chattable chattable) {
			Log.d(TAG,"sendDisplayedNotification start ");
			String selection = "(status & ?) = 0 AND ";
			selection += "(status & ?) = 0 AND ";
			selection += "(status != ?) AND ";
			selection += "(uid != ?) AND ";
			// AND binds tighter than OR here, so a row matches either as a direct chat
			// (interlocutor equals the jid and no context) or as a group chat (context equals the
			// jid and an interlocutor is present).
			selection += "("
					+ "interlocutor_jid"
					+ " = ? AND "
					+ "context_jid"
					+ " IS NULL OR "
					+ "context_jid"
					+ " = ? AND "
					+ "interlocutor_jid"
					+ " IS NOT NULL) AND ";
			selection += "type"
					+ " IN (?,?, ?, ?, ?, ?, ?, ?)";

			// The arguments follow the placeholders in order: two status bits, the error status,
			// the zero uid, the jid twice, then the eight type codes.
			String[] selectionArgs = { String.valueOf(ChatMessageContract.STATUS_OUTBOUND),
					String.valueOf(ChatMessageContract.STATUS_DISPLAYED_ACK),
					String.valueOf(ChatMessageContract.STATUS_GENERIC_ERROR),
					"0",
					chattable.getJidName(), chattable.getJidName(),
					String.valueOf(ChatMessageContract.TYPE_TEXT),
					String.valueOf(ChatMessageContract.TYPE_MOOD),
					String.valueOf(ChatMessageContract.TYPE_IMAGE),
					String.valueOf(ChatMessageContract.TYPE_AUDIO),
					String.valueOf(ChatMessageContract.TYPE_VIDEO),
					String.valueOf(ChatMessageContract.TYPE_CONTACT),
					String.valueOf(ChatMessageContract.TYPE_URL),
					String.valueOf(ChatMessageContract.TYPE_PDF),
			};

			String[] columns = {
					"uid", "uid_domain"
			};
			Cursor c = getContentResolver()
					.query(ChatMessageContract.CONTENT_URI, columns, selection, selectionArgs, null);

			if (c != null) {
				Log.d(TAG,"sendDisplayedNotification size " + c.getCount());
				if (c.getCount() > 0) {

					int uidIndex = c.getColumnIndex("uid");
					int uidDomainIndex = c
							.getColumnIndex("uid_domain");
					// The uid and its domain are sent as attributes, so the receiving side can
					// match each message by uid.
					GenericExtensionsWithAttributes packetExt = new GenericExtensionsWithAttributes("displayed", "http://toctocapp.com/uid");

					Message packet = new Message();
					packet.setFrom(ZenteraConfigurationManager.getJabberId(ServiceMessages.this) + "@"
							+ ZenteraConfigurationManager.getOpenfireDomain(ServiceMessages.this));
					packet.setTo(chattable.getJidName() + "@" + chattable.getChatDomain());
					while (c.moveToNext()) {
						GenericExtensionsWithAttributes cpe = new GenericExtensionsWithAttributes("uid", null);
						long uid = c.getLong(uidIndex);
						String uidDomain = c.getString(uidDomainIndex);
						cpe.addAttribute("uid-id", String.valueOf(uid));
						cpe.addAttribute("uid-dom", uidDomain);
						packetExt.addPacketExtension(cpe);
					}
					packet.addExtension(packetExt);
					Log.d(TAG,"sendDisplayedNotification " + packet.toXML());
					try {
						sendPacket(packet);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				c.close();
			}
		}

		@Override
		public IQ sendIQForResult(IQ request) throws XMPPException,
				SmackException.NoResponseException, SmackException.NotConnectedException {
			Log.d(TAG,"sendIQForResult mConnection " + String.valueOf(mConnection));
			if (mConnection != null)
				Log.d(TAG,"sendIQForResult isConnected " + mConnection.isConnected() + " isAuthenticated " + mConnection.isAuthenticated());
			if (mConnection != null && mConnection.isConnected()
					&& mConnection.isAuthenticated())
			{
				Log.d(TAG,"sendIQForResult " + request.toXML());
				return (IQ) SyncPacketSendCustom
						.getReply(mConnection, request);
			}
			Log.d(TAG,"sendIQForResult Non ha inviato un cazzo ");
			return null;
		}

		@Override
		public void updatePubsub() {
			updatePubsubNode();
		}

		@Override
		public long getLastActivity(Chattable chattable) {
			// Queries the server only when the connection can chat and the jid is neither of the
			// two fixed ids. It returns the reported idle time. Any exception, or a skipped query,
			// gives 0, which callers cannot tell apart from a real value of 0.
			if (mConnection != null && canChat() && !chattable.getJidName().equalsIgnoreCase("ffffffffffffffffffffffffffffffff") && !chattable.getJidName().equalsIgnoreCase("eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee")) {

				try {
					return LastActivityManager.getInstanceFor(mConnection).getLastActivity(chattable.getJidName() + "@" + chattable.getChatDomain()).getIdleTime();
				} catch (Exception e) {
					Log.e(TAG, "getLastActivity Exception " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			return 0;
		}

		@Override
		public synchronized Conversation[] getSortedConversationSet(String sortedField) {
			// Returns an empty array for any field name.
			return new Conversation[0];
		}

		@Override
		public void reloadPropertties() {
			loadProperties();
		}

		public boolean imOnLine() {
			// True only when a presence has been recorded and its type is available.
			boolean imOnLine = myPresence != null && myPresence.getType() == Presence.Type.available;
			Log.d(TAG,"imOnLine " + imOnLine);
			return imOnLine;
		}

		public void sendOnlinePresence() {
			// Cancels a pending offline timer first so a late unavailable presence cannot follow
			// this one. The queued offline requests are cleared once the send thread has started,
			// without waiting for the send to finish.
			Log.d(TAG,"sendOnlinePresence");
			if (offlineTimer != null) {
				offlineTimer.cancel();
				offlineTimer = null;
			}
			Presence presence = new Presence(Presence.Type.available);
			try {
				sendAsyncPacket(presence);
				synchronized (offlineRequestList)
				{
					offlineRequestList.clear();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void dispatchOfflineRequest() {
			// Appends a new request and, if no sync is running, removes and runs the head at once
			// on the calling thread while still holding the list lock. Other dispatchers therefore
			// wait until it returns. While offlineProcess is true, requests stay queued until
			// sendOnlinePresence clears the list.
			synchronized (offlineRequestList) {
				Log.d(TAG,"dispatchOfflineRequest offlineProcess " + offlineProcess + " count " + offlineRequestList.size());
				offlineRequestList
						.add(new OfflineMessageRequest());
				if (!offlineProcess)
					try {
						offlineRequestList.remove(0).run();
					} catch (Exception ex) {

					}
			}
		}

		public void clearActualChat() {
			// Afterwards no conversation matches the open chat, so new messages stay unread.
			actualChattable = null;
		}

		public void setActualChat(Chattable chattable) {
			actualChattable = chattable;
		}

		@Override
		public void sendAsyncPacket(final Stanza packet) {
			new Thread(new Runnable() {
				public void run() {
					try {
						sendPacket(packet);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		@Override
		public boolean canChat() {
			// Connected and authenticated are both required; a connected but unauthenticated
			// session cannot chat.
			return mConnection != null && mConnection.isConnected()
					&& mConnection.isAuthenticated();
		}

		@Override
		public boolean PingMyServer() {
			// Any exception, including one from a missing connection, counts as a failed ping.
			boolean pinged = false;
			try {
				PingManager mPingManager = PingManager
						.getInstanceFor(mConnection);
				pinged = mPingManager.pingMyServer();
			} catch (Exception ex) {
			}
			return pinged;
		}

		public void ResetReconnectionTimer() {
			// The old timer is cancelled and replaced because a cancelled Timer rejects new tasks.
			// The first ping runs pingTimeout ms from now, and later pings follow at fixed delay.
			try {
				reconectionTimer.cancel();
			} catch (Exception ex) {

			}
			reconectionTimer = new Timer(true);
			// Repeated, so a quiet connection is checked again after every successful ping.
			int pingTimeout = ZenteraConfigurationManager.getOpenfirePingTimeout(ServiceMessages.this);
			reconectionTimer.schedule(new ReconnectionTimerTask(this), pingTimeout, pingTimeout);
			pingFailed = false;
		}

		@Override
		public void sendPacket(Stanza packet) throws Exception
		{
			mConnection.sendStanza(packet);
		}

		@Override
		public void updateMyOnlinePresence(Presence.Type type) {
			try {
				if (myPresence == null)
					myPresence = new Presence(type);
				else
					myPresence.setType(type);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Log.d(TAG,"updateMyOnlinePresence myPresence " + String.valueOf(myPresence));
		}

		@Override
		public void clearMyOnlinePresence() {
			Log.d(TAG,"clearMyOnlinePresence ");
			myPresence = null;
			offlineProcess = false;
			ZenteraUser.clearOnlineList();
			GroupChat.clearComposingMap();
		}
	}

	public class OfflineMessageRequest implements Runnable {
		/**
		 * One offline sync pass: pending deletions are pushed to the server first, then the
		 * last-sync IQ is sent.
		 */
		public OfflineMessageRequest() {

		}

		@Override
		public void run() {
			try
			{
				processDeletedMessages();
			} catch (Exception ex)
			{
				Log.e(TAG, "OfflineMessageRequest processDeletedMessages Exception " + ex.getLocalizedMessage());
			}
			IQService mIQService = new IQService(mIMessageService);
			// set before asking: the server's list, which ends the sync, may come in before the answer
			ServiceMessages.offlineProcess = true;
			// When the IQ cannot be sent, the flag is cleared again so the next dispatch is not
			// blocked.
			if (!mIQService.sendIQForLastSync(ServiceMessages.this, ZenteRaActivity.foreground))
				ServiceMessages.offlineProcess = false;
		}

		private void processDeletedMessages() {
			// Rows with status bit 2 go out as delete-cascade before rows with bit 1 go out as
			// plain delete. A sent row's status becomes 0, so a row with status 3 is sent only in
			// the cascade pass. Context deletions and the delete-all request follow.
			processDeleteForSingleMessages(2);
			processDeleteForSingleMessages(1);
			processDeleteForContext();
			processDeleteAllContext();
		}

		private void processDeleteForSingleMessages(int pendingStatusToProcess) {
			// The selection holds a bit test, with the bit value placed directly into the SQL.
			String selection = "(status & " + pendingStatusToProcess + ") <> 0 ";
			Cursor c = getContentResolver().query(DeletedMessageContract.CONTENT_URI, null, selection, null, null);
			if (c != null) {
				IQService mIQService = new IQService(mIMessageService);
				int progressive = 0;
				List<UidExtension> uidsExt = new ArrayList<UidExtension>();
				String whereSelection = "0 ";
				List<String> selectionArgs = new ArrayList<String>();
				int column = c.getCount();
				while (c.moveToNext()) {
					long uid = c.getLong(c.getColumnIndex("uid"));
					String uid_domain = c.getString(c.getColumnIndex("uid_domain"));
					uidsExt.add(new UidExtension(uid, uid_domain, -1L, null));
					// The where clause starts with the always-false 0 and grows one OR term per
					// row, so for two rows it reads 0 OR uid = ? AND uid_domain = ? OR uid = ? AND
					// uid_domain = ?. Each row adds two arguments.
					whereSelection += " OR uid = ? AND uid_domain = ? ";
					selectionArgs.add(String.valueOf(uid));
					selectionArgs.add(uid_domain);
					progressive++;
					// send in batches, or when the last row is reached
					if (selectionArgs.size() >= 400 || progressive == column) {
						// A batch goes out at 400 arguments (200 rows) or at the last row. A
						// failed send keeps the lists, so those rows join the next attempt; once
						// past 400, every further row triggers another try. An empty cursor sends
						// nothing.
						boolean sent = mIQService.sendIQForDelete(ServiceMessages.this,
								((pendingStatusToProcess == 2) ? "delete-cascade" : "delete"),
								uidsExt.toArray(new UidExtension[uidsExt.size()]));
						if (sent) {
							ContentValues cv = new ContentValues();
							cv.put("status", 0);
							// Only after the server accepted the batch are the matching rows set
							// to status 0, which clears both pending bits.
							getContentResolver().update(DeletedMessageContract.CONTENT_URI, cv, whereSelection, selectionArgs.toArray(new String[selectionArgs.size()]));
							uidsExt.clear();
							whereSelection = "0 ";
							selectionArgs.clear();
						}
					}
				}
				c.close();
			}
		}

		private void processDeleteForContext() {
			// Lists contexts flagged for local deletion: user contexts joined with zenteraUser,
			// and group contexts joined with ChatGroup in conference.<domain>. Columns are read by
			// position: jid, domain, key, then the stored value used as sts.
			String sqlQuery = "SELECT * FROM (";
			sqlQuery += " SELECT cp.jid as JID, domain as DOMAIN, key, cp.value AS STS "
					+ " FROM contextProperties cp "
					+ "JOIN zenteraUser tu ON cp.jid = tu.jid WHERE key = ? ";
			sqlQuery += " UNION ";
			sqlQuery += " SELECT cp.jid as JID, domain as DOMAIN, key, cp.value AS STS "
					+ " FROM contextProperties cp "
					+ "JOIN ChatGroup gc ON cp.jid = gc.jabberid WHERE key = ? AND DOMAIN = ? ";
			sqlQuery += ") t ";

			String[] selectionArgs = {
					"key_require_local_delete",
					"key_require_local_delete", "conference." + ZenteraConfigurationManager.getOpenfireDomain(ServiceMessages.this) };
			Cursor c = DatabaseHelper.getInstance(ServiceMessages.this).getDatabase().rawQuery(sqlQuery, selectionArgs);
			String jids = "key = ? AND jid"
					+ " IN (0 ";
			List<String> selectionJidsArgs = new ArrayList<String>();
			selectionJidsArgs
					.add("key_require_local_delete");
			List<SimpleGenericExentsion> jidExt = new ArrayList<SimpleGenericExentsion>();
			IQService mIQService = new IQService(mIMessageService);
			if (c != null) {
				int column = c.getCount();
				int progressive = 0;
				while (c.moveToNext()) {
					String jabberId = c.getString(0);
					String domain = c.getString(1);
					long sts = c.getLong(3);
					jids += ", ?";
					selectionJidsArgs.add(jabberId);
					SimpleGenericExentsion mJidExtension = new SimpleGenericExentsion(
							"jid", null, jabberId + "@" + domain);
					// The sts attribute is added only for values above 0, so 0 or negative values
					// send the jid alone.
					if (sts > 0)
						mJidExtension.setAttribute("sts", String.valueOf(sts));
					jidExt.add(mJidExtension);
					progressive++;
					// Sends every 50 rows or at the last row. On success, the flag rows for the
					// sent jids are deleted. On failure or an exception, the jids stay in the
					// lists and go out with the next batch.
					if (progressive % 50 == 0 || progressive == column) {
						try {
							boolean result = mIQService.sendIQForClearContext(
									ServiceMessages.this, jidExt
											.toArray(new SimpleGenericExentsion[jidExt
													.size()]));
							if (result) {
								jids += ")";
								getContentResolver().delete(
										ContextPropriertiesContract.CONTENT_URI,
										jids,
										selectionJidsArgs
												.toArray(new String[selectionJidsArgs
														.size()]));
								jids = "key = ? AND jid"
										+ " IN (0 ";
								selectionJidsArgs.clear();
								selectionJidsArgs.add("key_require_local_delete");
								jidExt.clear();
							}
						} catch (Exception ex) {

						}
					}
				}
				c.close();
			}
		}

		private void processDeleteAllContext() {
			// The preference default -1 means nothing is pending. The preference is removed only
			// after the request succeeds, so a failed one is retried on the next offline pass.
			long sts = ZenteraConfigurationManager.getPreferenceLongValue(ServiceMessages.this, "pending-delete-all-contexts", -1L);
			if (sts >= 0) {
				IQService iQService = new IQService(mIMessageService);
				if (iQService.sendIQForClearAllContexts(ServiceMessages.this, sts))
					ZenteraConfigurationManager.removePreference(ServiceMessages.this, "pending-delete-all-contexts");
			}
		}
	}

	/**
	 * Runs the submitted tasks one at a time, each on a new thread. After the queue drains, if at
	 * least one task completed without an exception, it runs a single contact synchronization
	 * followed by notifications.
	 */
	public class LocalRubricaUpdaterExecutor implements Executor {
		private static final String TAG = "RubricaUpdaterExecutor";
		private Queue<Runnable> qTask = new LinkedList<Runnable>();
		private Runnable actualRunnable;
		private boolean needSync = false;

		@Override
		public synchronized void execute(final Runnable newTask) {
			synchronized (qTask) {
				qTask.add(newTask);
			}
			if (actualRunnable == null)
				scheduleNext();
		}

		/**
		 * Polls the next task, and a null result ends the chain unless a sync is due. needSync is
		 * set only after a task returns normally. The sync runnable occupies actualRunnable while
		 * it runs, so tasks submitted meanwhile queue up and run when it calls scheduleNext.
		 */
		private synchronized void scheduleNext() {
			synchronized (qTask) {
				actualRunnable = qTask.poll();
			}
			if (actualRunnable != null) {
				new Thread(new Runnable() {
					public void run() {
						try {
							actualRunnable.run();
							needSync = true;
						} catch (Exception ex)
						{
							Log.e(TAG, "scheduleNext Exception " + ex.getLocalizedMessage());
						} finally {
							scheduleNext();
						}
					}
				}).start();
			} else if (needSync) {
				needSync = false;
				actualRunnable = new Runnable() {
					public void run() {
						long ts = ZenteraConfigurationManager.getPreferenceLongValue(ServiceMessages.this, "contact_last_update", 0L);
						// A stored update time of 0 or less asks for a full synchronization
						// instead of an incremental one.
						ContactsManager.Synchronize(ServiceMessages.this, null, mIMessageService, ts <= 0);
						LocalNotificator localNotificator = new LocalNotificator(ServiceMessages.this);
						localNotificator.sendNotificationForContactsChanged(0);
						localNotificator.sendNotificationForReloadAllCalls();
						scheduleNext();
					}
				};
				new Thread(actualRunnable).start();
			}
		}
	}

	/**
	 * Runs ten seconds after the last unbind. The foreground check is repeated inside the try so
	 * an activity coming back at the last moment stops the offline presence. Sending is
	 * asynchronous, but the local presence state is cleared right away.
	 */
	private class OfflinerTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				synchronized (syncClearTask) {
					if (!ZenteRaActivity.foreground) {
						Presence presence = new Presence(Presence.Type.unavailable);
						try {
							if (!ZenteRaActivity.foreground) {
								Log.d(TAG, "OfflinerTimerTask sending offline presence");
								mIMessageService.sendAsyncPacket(presence);
								mIMessageService.clearMyOnlinePresence();
							}
						} catch (Exception ex) {
							Log.e(TAG, "Send offline presence Exception " + ex.getLocalizedMessage());
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "OfflinerTimerTask Exception " + ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * Refreshes contacts from lastTS, parses the phone book and starts thumbnail downloads on the
	 * image executor. With time at 2 or more it returns at once; the service always passes 0.
	 * Exceptions are logged, so the executor still moves on to its next task.
	 */
	private class LocalRubricaUpdaterTask extends AsyncTask<Void, Boolean, Boolean> {

		private long lastTS;
		int time = 0;

		public LocalRubricaUpdaterTask(long lastTS, int time) {
			this.lastTS = lastTS;
			this.time = time;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Log.d(TAG, "LocalRubricaUpdaterTask start con lastTs " + lastTS);
			try {
				if (time >= 2)
					return true;
				ContactsManager.updateRubrica(ServiceMessages.this, null, mIMessageService, lastTS);
				ContactsManager.parseContactsForPhoneBook(ServiceMessages.this);
				new AllThumbsDownloader(ServiceMessages.this, mLocalNotificator).executeOnExecutor(BaseApplication.IMAGE_EXECUTOR);
			} catch (Exception e) {
				Log.e(TAG, "startRubricaUpdater Exception " + e.getLocalizedMessage());
			}
			return false;
		}

		@Override
		public void onPostExecute(Boolean needToTryAgain) {
		}
	}

	/**
	 * Runs at every reconnection-timer tick, passing the work to a new thread so a blocking ping
	 * or reconnect does not hold up the timer thread. A successful connect cancels this timer
	 * through ResetReconnectionTimer; that does not disturb the running thread.
	 */
	public class ReconnectionTimerTask extends TimerTask {
		private IMessageService mIMessageService;

		public ReconnectionTimerTask(IMessageService mIMessageService) {
			this.mIMessageService = mIMessageService;
		}

		@Override
		public void run() {
			new Thread(new Runnable() {
				public void run() {
					try {
						// Reconnects only after a failed ping, and starts an offline sync only
						// when the reconnect succeeds.
						if (!mIMessageService.PingMyServer()) {
							Log.d(TAG, "Ping server failed");
							if (mIMessageService.connect())
								mIMessageService.dispatchOfflineRequest();
						} else
							Log.d(TAG, "Ping server success");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Handles the app's own network-state broadcast. Going online starts a reconnect on a
	 * background thread. Going offline marks the local presence unavailable and notifies the UI.
	 */
	private class NetworkStateReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			offlineProcess = false;
			if (NetworkManager.isOnLine(context)) {
				new Thread(new Runnable() {
					public void run() {
						try {
							// The reconnect is skipped when another thread holds the lock or the
							// app is in the background. connect() takes the same lock again, which
							// is allowed because it is reentrant.
							if (lock.tryLock()) {
								if (ZenteRaActivity.foreground) {
									String tempDomain;
									String openfireDomain = ZenteraConfigurationManager.getOpenfireDomain(ServiceMessages.this);
									if (ZenteraConfigurationManager.getHTTPBaseURL(ServiceMessages.this).equals(ZenteraConfigurationManager.getHTTPBaseURLDefault())
											|| openfireDomain.equals("xmpp-server.example")) {
										tempDomain = openfireDomain;
									} else {
										tempDomain = ZenteraConfigurationManager
												.getPreferenceStringValue(ServiceMessages.this, "last_web_server", "xmpp-server.example");
									}
									// The reachability check runs separately from connect, and the
									// offline sync is dispatched when the host was reachable,
									// whatever connect returned.
									boolean ready = NetworkManager.checkHost(tempDomain, ZenteraConfigurationManager.getOpefirePort());
									mIMessageService.connect();
									if (ready)
										mIMessageService.dispatchOfflineRequest();
								}
							}
						} catch (Exception ex) {
						} finally {
							try {
								lock.unlock();
							} catch (Exception ex) {
								Log.e(TAG, "NetworkStateReceive Exception " + ex.getLocalizedMessage());
								ex.printStackTrace();
							}
						}
					}
				}).start();
			} else {
				if (myPresence != null)
					myPresence.setType(Presence.Type.unavailable);
				mLocalNotificator.sendNotificationForChangeNetwork();
			}
		}
	}

	/**
	 * Every phone-book change queues another updater run from the stored last-update time; the
	 * serial executor keeps these runs from overlapping.
	 */
	private class BookChangeListener extends ContentObserver {

		public BookChangeListener(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			startRubricaUpdater(ZenteraConfigurationManager.getPreferenceLongValue(ServiceMessages.this, "contact_last_update", 0L));
		}

	}

	private static final class SyncPacketSendCustom {
		/**
		 * Blocks until a stanza with the same id arrives or the timeout runs out. The collector is
		 * cancelled in finally on every path, and no reply within the timeout raises
		 * NoResponseException. The reply can be an error IQ; callers check its type.
		 */
		public static Stanza getReply(XMPPConnection connection, Stanza packet,
				long timeout) throws XMPPException, SmackException.NoResponseException,
				SmackException.NotConnectedException {
			StanzaFilter responseFilter = new StanzaIdFilter(
					packet.getStanzaId());
			PacketCollector response = connection
					.createPacketCollector(responseFilter);

			// Now we can sent the packet as we know the response filter is installed.
			Stanza result;
			try {
				connection.sendStanza(packet);
				result = response.nextResult(timeout);
			} finally {
				response.cancel();
			}
			if (result == null) {
				throw SmackException.NoResponseException.newWith(connection);
			}
			return result;
		}

		/**
		 * Uses the connection's own reply timeout, which starts from the default that configure
		 * sets.
		 */
		public static Packet getReply(XMPPConnection connection, Stanza packet)
				throws XMPPException, SmackException.NoResponseException, SmackException.NotConnectedException {
			return getReply(connection, packet,
					connection.getPacketReplyTimeout());
		}
	}
}
