// Stand-in for the app's XMPP server: Apache Vysper serves standard XMPP; the app's own answers (acks, msg-repo, mr, uid-properties, groups, promotions, pending, last activity, pubsub) are handled here on the server's state.
package zentera.standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.Renderer;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.MessageHandler;
import org.apache.vysper.xmpp.modules.core.im.handler.PresenceHandler;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.MessageStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import zentera.application.chat.messages.XmppContract;
import zentera.standin.StandInServers.User;

class XmppStandIn extends DefaultModule implements HandlerDictionary, StanzaHandler {

	private static final String NS = StandInServers.NS;
	private static final String UID = NS + "uid", GROUP = NS + "group", MSG_REPO = NS + "msg-repo";
	private static final String PUBSUB_NS = "http://jabber.org/protocol/pubsub";
	private static final String CHATSTATES = "http://jabber.org/protocol/chatstates";
	private static final String DOMAIN = StandInServers.DOMAIN, CONFERENCE = StandInServers.CONFERENCE;
	private static final Set<String> IQ_NAMESPACES = new HashSet<String>(Arrays.asList(MSG_REPO, NS + "uid-properties",
			GROUP, NS + "promotions", NS + "pending", "jabber:iq:last", PUBSUB_NS));
	private static final String[] PERMS = { "perm-name", "perm-image", "perm-invite" };

	private final StandInServers mServers;
	private XMPPServer mServer;
	private ResourceRegistry mRegistry;
	private AccountManagement mAccounts;
	private ServerRuntimeContext mContext;
	private final MessageHandler mMessageHandler = new MessageHandler();
	private final PresenceHandler mPresenceHandler = new PresenceHandler();
	private final List<Runnable> mLater = new ArrayList<Runnable>();
	private final Map<String, List<String>> mHeld = new HashMap<String, List<String>>();

	private long mLastUid = 1000;
	private final Map<Long, Msg> mByUid = new HashMap<Long, Msg>();
	private final Map<String, Msg> mBySenderId = new HashMap<String, Msg>();
	private final List<Msg> mHistory = new ArrayList<Msg>();
	private final Map<String, Group> mGroups = new LinkedHashMap<String, Group>();
	private final Map<String, Group> mCreated = new HashMap<String, Group>();
	private final Map<Long, String[]> mPromotions = new LinkedHashMap<Long, String[]>();
	private final Set<Long> mAutoExtended = new HashSet<Long>(); // cdr ids renewed automatically
	private long mLastCdr = 100;

	/** A message as the server routed it: the sender's stanza, its uid and what became of it. */
	private static class Msg {
		long uid, sts;
		String id, sender, senderFull, peer;
		boolean group;
		Stanza original;
		final Map<String, Long> received = new HashMap<String, Long>(), displayed = new HashMap<String, Long>();
		final Set<String> deletedFor = new HashSet<String>();
	}

	private static class Group {
		String id, name = "", image, admin;
		long created;
		final Map<String, String> members = new LinkedHashMap<String, String>(); // jid -> phone
		final Map<String, Set<String>> perms = new LinkedHashMap<String, Set<String>>();
		final Set<String> blocked = new HashSet<String>(), muted = new HashSet<String>();
	}

	XmppStandIn(StandInServers servers) {
		mServers = servers;
		// the promotions on offer: id -> title, type, background, activation fee, minutes, extensibility, legal text
		mPromotions.put(1L, new String[] { "100 minutes", "bucket", "#1565C0", "200", "100", "yes", null });
		mPromotions.put(2L, new String[] { "Chat week", "promotion", "#2E7D32", "0", "0", "automatic",
				"Chat week: unlimited chat for 30 days from activation. Renewed at its end only with automatic renewal on." });
	}

	void start() throws Exception {
		MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
		registry.add(new MemoryOfflineStorageProvider());
		mAccounts = (AccountManagement) registry.retrieve(AccountManagement.class);
		mServer = new XMPPServer(DOMAIN);
		mServer.addEndpoint(new LocalEndpoint());
		mServer.setStorageProviderRegistry(registry);
		mServer.setTLSCertificateInfo(mServers.keyStore(), StandInServers.STORE_PASSWORD);
		mServer.start();
		mServer.addModule(new XmppPingModule());
		mServer.addModule(this);
		mContext = mServer.getServerRuntimeContext();
		mRegistry = mContext.getResourceRegistry();
	}

	void stop() {
		mServer.stop();
	}

	void setAccount(String jid, String password) throws Exception {
		Entity user = new EntityImpl(jid, DOMAIN, null);
		if (mAccounts.verifyAccountExists(user))
			mAccounts.changePassword(user, password);
		else
			mAccounts.addUser(user, password);
	}

	/** Listens on 127.0.0.1 only; a client that skips TLS is taken as already secure, so SASL PLAIN is offered at once. */
	private static class LocalEndpoint implements Endpoint {
		private ServerRuntimeContext mContext;
		private NioSocketAcceptor mAcceptor;
		private final ProtocolWorker mWorker = new ProtocolWorker();

		public void setServerRuntimeContext(ServerRuntimeContext context) {
			mContext = context;
		}

		public void start() throws java.io.IOException {
			mAcceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			mAcceptor.setFilterChainBuilder(chain);
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
				@Override
				public void sessionCreated(IoSession session) throws Exception {
					super.sessionCreated(session);
					((SessionStateHolder) session.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER)).setState(SessionState.ENCRYPTED);
				}

				@Override
				public void messageReceived(IoSession session, Object message) throws Exception {
					if (!(message instanceof Stanza)) {
						super.messageReceived(session, message);
						return;
					}
					// a session's stanzas one after the other, as they came: Vysper's own queue runs them side by side, and under
					// load a client's stream then broke during login
					mWorker.processStanza(mContext, (SessionContext) session.getAttribute(ATTRIBUTE_VYSPER_SESSION), (Stanza) message,
							(SessionStateHolder) session.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER));
				}
			};
			handler.setServerRuntimeContext(mContext);
			mAcceptor.setHandler(handler);
			mAcceptor.setReuseAddress(true);
			mAcceptor.bind(new InetSocketAddress("127.0.0.1", 5222));
		}

		public void stop() {
			mAcceptor.unbind();
			mAcceptor.dispose();
		}
	}

	// ---- module and dictionary

	@Override
	public String getName() {
		return "stand-in";
	}

	@Override
	public String getVersion() {
		return "1";
	}

	@Override
	public List<HandlerDictionary> getHandlerDictionaries() {
		return Collections.<HandlerDictionary>singletonList(this);
	}

	/**
	 * The handler passed in is dropped, unlike Vysper's NamespaceHandlerDictionary, which keeps
	 * each registered handler for later lookup. Here get picks this module's handler from the
	 * stanza's name, type and first child's namespace alone, so registering a handler has no
	 * effect on routing.
	 */
	public void register(StanzaHandler handler) {
	}

	/**
	 * Sealing does nothing here, so nothing changes after it. Vysper's NamespaceHandlerDictionary
	 * refuses any further register call once it is sealed.
	 */
	public void seal() {
	}

	public StanzaHandler get(Stanza s) {
		String name = s.getName();
		if ("message".equals(name) || "presence".equals(name))
			return this;
		if (!"iq".equals(name))
			return null;
		String type = s.getAttributeValue("type"), to = s.getAttributeValue("to");
		if (("result".equals(type) || "error".equals(type)) && (to == null || to.equals(DOMAIN)))
			return this; // answers to the server's pushes
		XMLElement first = s.getInnerElements().isEmpty() ? null : s.getInnerElements().get(0);
		return first != null && IQ_NAMESPACES.contains(first.getNamespaceURI()) ? this : null;
	}

	/**
	 * Every stanza passes this check. Vysper's own stanza handlers check the stanza's name or
	 * shape here before execute runs, so a malformed stanza reaches execute only in this module.
	 */
	public boolean verify(Stanza s) {
		return true;
	}

	public boolean isSessionRequired() {
		return true;
	}

	public ResponseStanzaContainer execute(Stanza s, ServerRuntimeContext context, boolean outbound, SessionContext session, SessionStateHolder holder) {
		if (!outbound) { // delivery to this session
			session.getResponseWriter().write(s);
			return null;
		}
		boolean presence = "presence".equals(s.getName());
		if (session.getInitiatingEntity() == null || presence && s.getTo() != null)
			return presence ? mPresenceHandler.execute(s, context, true, session, holder)
					: "message".equals(s.getName()) ? mMessageHandler.execute(s, context, true, session, holder) : null;
		String full = fullJid(session);
		boolean wasAvailable = presence && !mRegistry.getAvailableResources(session.getInitiatingEntity().getBareJID()).isEmpty();
		if (presence) { // the standard handling first, outside this server's lock
			ResponseStanzaContainer response = mPresenceHandler.execute(s, mContext, true, session, holder);
			if (response != null && response.hasResponse())
				session.getResponseWriter().write(response.getResponseStanza());
		}
		boolean routed = true;
		try {
			synchronized (mServers) {
				User me = mServers.userByJid(session.getInitiatingEntity().getNode());
				if (presence)
					presence(s, me, full, session, wasAvailable);
				else if ("message".equals(s.getName()))
					routed = message(s, me, full, session);
				else
					iq(s, me, full, session);
				for (Runnable r : mLater)
					r.run();
			}
		} catch (Refused e) {
			write(session, error(s, full, "cancel", e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			if ("iq".equals(s.getName()))
				write(session, error(s, full, "wait", "internal-server-error"));
		} finally {
			synchronized (mServers) { // another stanza's thread may be filling or running the list
				mLater.clear();
			}
		}
		return routed ? null : mMessageHandler.execute(s, context, true, session, holder);
	}

	/** The error answer to the IQ {@code s}, from the address it went to. */
	private static String error(Stanza s, String full, String type, String condition) {
		return "<iq xmlns='jabber:client' type='error' id='" + s.getAttributeValue("id") + "' from='" + (s.getTo() == null ? DOMAIN
				: s.getTo().getFullQualifiedName()) + "' to='" + full + "'><error type='" + type + "'><" + condition
				+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>";
	}

	private static class Refused extends Exception {
		Refused(String condition) {
			super(condition);
		}
	}

	// ---- presence: the standard handling, then fanned out to the users who have this one in their phone book

	private void presence(Stanza s, User me, String full, SessionContext session, boolean wasAvailable) {
		boolean away = "unavailable".equals(s.getAttributeValue("type"));
		if (me == null || s.getAttributeValue("type") != null && !away)
			return;
		me.lastSeen = System.currentTimeMillis();
		for (User w : mServers.watchersOf(me))
			toSessions(w.jid, "<presence xmlns='jabber:client' from='" + full + "' to='%s'" + (away ? " type='unavailable'/>" : "/>"));
		if (!away && !wasAvailable && mHeld.containsKey(me.jid))
			for (String xml : mHeld.remove(me.jid))
				write(session, xml);
		if (!away && !wasAvailable)
			for (User c : mServers.contactsOf(me))
				for (SessionContext cs : mRegistry.getSessions(new EntityImpl(c.jid, DOMAIN, null)))
					if (!mRegistry.getAvailableResources(cs.getInitiatingEntity().getBareJID()).isEmpty())
						write(session, "<presence xmlns='jabber:client' from='" + fullJid(cs) + "' to='" + full + "'/>");
	}

	// ---- messages

	/** Returns false for a message that only needs standard routing. */
	private boolean message(Stanza s, User me, String full, SessionContext session) throws Exception {
		Entity to = s.getTo();
		String type = s.getAttributeValue("type");
		if (me == null || child(s, "c-ack", UID) != null || child(s, "disp-c-ack", UID) != null || child(s, "delivery-failed-ack", UID) != null)
			return true;
		if (to == null || to.getNode() == null)
			return false;
		String peer = to.getNode();
		boolean toGroup = to.getDomain().startsWith("conference."), elsewhere = !toGroup && !to.getDomain().equals(DOMAIN);
		long now = System.currentTimeMillis();
		XMLElement receipt = child(s, "n-received", UID), displayed = child(s, "displayed", UID);
		if (receipt != null) {
			Msg m = mByUid.get(Long.parseLong(receipt.getAttributeValue("uid-id")));
			if (m != null) {
				m.received.put(me.jid, now);
				relay(m.sender, "<message xmlns='jabber:client' from='" + (m.group ? m.peer + "@" + CONFERENCE : full) + "' to='" + m.sender + "@" + DOMAIN
						+ "'><n-received xmlns='" + UID + "' uid-id='" + m.uid + "' uid-dom='" + DOMAIN + "' when='" + now + "'"
						+ (m.group ? " who='" + me.jid + "'" : "") + "/></message>");
			}
			return true;
		}
		if (displayed != null) {
			StringBuilder acked = new StringBuilder();
			for (XMLElement u : displayed.getInnerElementsNamed("uid")) {
				Msg m = mByUid.get(Long.parseLong(u.getAttributeValue("uid-id")));
				if (m == null)
					continue;
				m.displayed.put(me.jid, now);
				String uid = "uid-id='" + m.uid + "' uid-dom='" + DOMAIN + "'";
				acked.append("<uid ").append(uid).append("/>");
				relay(m.sender, "<message xmlns='jabber:client' from='" + (m.group ? m.peer + "@" + CONFERENCE : full) + "' to='" + m.sender + "@" + DOMAIN
						+ "'><displayed xmlns='" + UID + "'><uid " + uid + " when='" + now + "'" + (m.group ? " who='" + me.jid + "'" : "")
						+ "/></displayed></message>");
			}
			write(session, "<message xmlns='jabber:client' from='" + DOMAIN + "' to='" + full + "'><disp-s-ack xmlns='" + UID + "' when='" + now + "'>"
					+ acked + "</disp-s-ack></message>");
			return true;
		}
		Group g = toGroup ? mGroups.get(peer) : null;
		if (child(s, "composing", CHATSTATES) != null || child(s, "pause", CHATSTATES) != null) {
			if (!toGroup) {
				toSessions(peer, render(copy(s, full, "%s", "")));
			} else if (g != null && g.members.containsKey(me.jid)) {
				String sender = "<sender xmlns='" + GROUP + "'>" + me.jid + "@" + DOMAIN + "</sender>";
				for (String member : g.members.keySet())
					if (!member.equals(me.jid))
						toSessions(member, render(copy(s, peer + "@" + CONFERENCE, "%s", sender)));
			}
			return true;
		}
		if (!"chat".equals(type) && !"groupchat".equals(type))
			return false;
		String key = me.jid + "/" + s.getAttributeValue("id");
		Msg m = mBySenderId.get(key);
		boolean fresh = m == null;
		if (fresh) {
			m = new Msg();
			m.uid = ++mLastUid;
			m.sts = now;
			m.id = s.getAttributeValue("id");
			m.sender = me.jid;
			m.senderFull = full;
			m.peer = peer;
			m.group = toGroup;
			m.original = s;
			mByUid.put(m.uid, m);
			mBySenderId.put(key, m);
			mHistory.add(m);
		}
		write(session, "<message xmlns='jabber:client' from='" + DOMAIN + "' to='" + full + "'><s-ack xmlns='" + UID + "' id='" + m.id
				+ "' sts='" + m.sts + "' uid-id='" + m.uid + "' uid-dom='" + DOMAIN + "'/></message>");
		User r = toGroup ? null : mServers.userByJid(peer);
		boolean refused = toGroup ? g == null || !g.members.containsKey(me.jid) : r == null || !WebApiStandIn.allows(r, me, true);
		if (refused)
			write(session, "<message xmlns='jabber:client' from='" + DOMAIN + "' to='" + full + "'><delivery-failed xmlns='" + UID + "' uid-id='"
					+ m.uid + "' uid-dom='" + DOMAIN + "'/></message>");
		else if (fresh && elsewhere)
			notifyPending(m);
		else if (fresh)
			deliver(m);
		return true;
	}

	/** A message to the user's address on another domain waits there; the user is told who left how many (pending). */
	private void notifyPending(Msg m) {
		int count = 0;
		for (Msg h : mHistory)
			count += !h.group && h.sender.equals(m.sender) && h.peer.equals(m.peer) && !h.received.containsKey(m.peer) ? 1 : 0;
		relay(m.peer, "<message xmlns='jabber:client' type='chat' id='" + m.sts + "' from='" + m.sender + "@" + DOMAIN + "' to='" + m.peer + "@" + DOMAIN
				+ "'><notification xmlns='" + NS + "notifications'><pending count='" + count + "' alias='" + mServers.userByJid(m.sender).phone
				+ "'/></notification><uid xmlns='" + UID + "' uid-id='" + ++mLastUid + "' uid-dom='" + DOMAIN + "' sts='" + m.sts + "'/></message>");
	}

	private void deliver(Msg m) throws Exception {
		if (!m.group) {
			relay(m.peer, render(delivered(m, m.peer)));
			return;
		}
		Group g = mGroups.get(m.peer);
		for (String member : g.members.keySet())
			if (!member.equals(m.sender) && !g.blocked.contains(member))
				relay(member, render(delivered(m, member)));
	}

	/** The copy a recipient gets: from the sender (or the group), stamped with the uid. */
	private Stanza delivered(Msg m, String recipient) {
		return copy(m.original, m.group ? m.peer + "@" + CONFERENCE : m.senderFull, recipient + "@" + DOMAIN, "<uid xmlns='" + UID + "' uid-id='"
				+ m.uid + "' uid-dom='" + DOMAIN + "' sts='" + m.sts + "'" + (m.group ? " who='" + m.sender + "'" : "") + "/>");
	}

	/** The message with new from/to and extra children; the app's receivers read a message's own children only. */
	private Stanza copy(Stanza s, String from, String to, String extra) {
		StringBuilder sb = new StringBuilder("<message xmlns='jabber:client'");
		for (Attribute a : s.getAttributes())
			if (!a.getName().equals("from") && !a.getName().equals("to"))
				sb.append(' ').append(a.getName()).append("='").append(StandInServers.esc(a.getValue())).append('\'');
		sb.append(" from='").append(from).append('\'');
		if (to != null)
			sb.append(" to='").append(to).append('\'');
		sb.append('>');
		for (XMLFragment f : s.getInnerFragments())
			sb.append(f instanceof XMLElement ? render((XMLElement) f) : StandInServers.esc(((XMLText) f).getText()));
		return parse(sb.append(extra).append("</message>").toString());
	}

	// ---- IQs

	private void iq(Stanza s, User me, String full, SessionContext session) throws Exception {
		String type = s.getAttributeValue("type");
		if (me == null || "result".equals(type) || "error".equals(type) || s.getInnerElements().isEmpty())
			return;
		XMLElement q = s.getInnerElements().get(0);
		String ns = q.getNamespaceURI(), body;
		if (ns.equals(MSG_REPO))
			body = msgRepo(q, me, full, type);
		else if (ns.equals(NS + "uid-properties"))
			body = uidProperties(q, me);
		else if (ns.equals(GROUP))
			body = group(s, q, me, type);
		else if (ns.equals(NS + "promotions"))
			body = promotions(q, me);
		else if (ns.equals(NS + "pending")) {
			String peer = q.getAttributeValue("username");
			for (Msg m : mHistory)
				if (!m.group && m.sender.equals(peer) && m.peer.equals(me.jid) && !m.received.containsKey(me.jid))
					deliver(m);
			body = "";
		} else if (ns.equals("jabber:iq:last")) {
			User u = s.getTo() == null ? null : mServers.userByJid(s.getTo().getNode());
			if (u == null)
				throw new Refused("item-not-found");
			boolean online = !mRegistry.getAvailableResources(new EntityImpl(u.jid, DOMAIN, null)).isEmpty();
			body = "<query xmlns='jabber:iq:last' seconds='" + (online || u.lastSeen == 0 ? 0 : (System.currentTimeMillis() - u.lastSeen) / 1000) + "'/>";
		} else
			body = publish(q, me);
		String from = s.getTo() == null ? DOMAIN : s.getTo().getFullQualifiedName();
		write(session, "<iq xmlns='jabber:client' type='result' id='" + s.getAttributeValue("id") + "' from='" + from + "' to='" + full + "'>" + body + "</iq>");
	}

	private String msgRepo(XMLElement q, User me, String full, String type) throws Exception {
		String function = q.getAttributeValue("function");
		long now = System.currentTimeMillis();
		if ("all-updates-by-lastsyncts-new".equals(function)) {
			XMLElement ts = child(q, "ts", null);
			final boolean reinstalled = ts == null || "-1".equals(ts.getAttributeValue("i"));
			final long t = now, after = ts == null ? -1 : Long.parseLong(ts.getAttributeValue("r"));
			// the asked timestamps echoed, "none" (-1) as 0, so that the app drops them and asks from the new ones next time
			final String to = full, asked = ts == null ? "" : "<ts i='" + Math.max(0, Long.parseLong(ts.getAttributeValue("i"))) + "' r='" + Math.max(0, after) + "'/>";
			final User user = me;
			final List<String> held = new ArrayList<String>();
			for (Msg m : mHistory)
				if (inContext(m, me, null) && !m.sender.equals(me.jid) && m.sts > after)
					held.add(render(delivered(m, me.jid)));
			mLater.add(new Runnable() {
				public void run() {
					if (reinstalled)
						restoreSent(user, to);
					if (!held.isEmpty())
						write(to, "<iq xmlns='jabber:client' type='set' id='held" + t + "' from='" + DOMAIN + "' to='" + to + "'><msg-repo xmlns='" + MSG_REPO
								+ "'><list count='" + held.size() + "'>" + String.join("", held) + "</list></msg-repo></iq>");
					toSessions(user.jid, "<iq xmlns='jabber:client' type='set' id='sync" + t + "' from='" + DOMAIN + "' to='%s'><msg-repo xmlns='" + MSG_REPO
							+ "'><list count='0'/>" + asked + "<newts i='" + t + "' r='" + t + "'/><last-sync-ts>" + t + "</last-sync-ts></msg-repo></iq>");
				}
			});
			return "";
		}
		if ("last-by-context-new".equals(function) || "zentera-uid-offset-new".equals(function)) {
			XMLElement uid = child(q, "uid", UID), context = child(q, "context", null);
			Msg from = uid == null ? null : mByUid.get(Long.parseLong(uid.getAttributeValue("uid-id")));
			String peer = context != null ? text(context).split("@")[0] : from == null ? null : from.sender.equals(me.jid) ? from.peer : from.group ? from.peer : from.sender;
			int offset = child(q, "offset", null) == null ? 90 : Integer.parseInt(text(child(q, "offset", null)));
			List<String> list = new ArrayList<String>();
			for (Msg m : mHistory)
				if (inContext(m, me, peer) && (from == null || m.uid < from.uid))
					list.add(m.sender.equals(me.jid) ? render(copy(m.original, me.jid + "@" + DOMAIN, (m.group ? m.peer + "@" + CONFERENCE : m.peer + "@" + DOMAIN),
							"<restore xmlns='" + UID + "' uid-id='" + m.uid + "' uid-dom='" + DOMAIN + "' sts='" + m.sts + "'/>")) : render(delivered(m, me.jid)));
			list = list.subList(Math.max(0, list.size() - offset), list.size());
			StringBuilder sb = new StringBuilder("<msg-repo xmlns='" + MSG_REPO + "'><list count='" + list.size() + "'>");
			for (String m : list)
				sb.append(m);
			return sb.append("</list></msg-repo>").toString();
		}
		if ("resend-by-uid".equals(function)) {
			Msg m = msg(child(q, "uid", UID));
			if (m == null || !m.sender.equals(me.jid))
				throw new Refused("item-not-found");
			deliver(m);
		} else if ("delete".equals(function) || "delete-cascade".equals(function)) {
			for (XMLElement u : q.getInnerElementsNamed("uid")) {
				Msg m = msg(u);
				if (m == null)
					continue;
				m.deletedFor.add(me.jid);
				if ("delete-cascade".equals(function) && m.sender.equals(me.jid))
					for (String r : recipients(m)) {
						m.deletedFor.add(r);
						toSessions(r, "<iq xmlns='jabber:client' type='set' id='del" + m.uid + "' from='" + DOMAIN + "' to='%s'><msg-repo xmlns='" + MSG_REPO
								+ "' function='delete-onclient'><uid xmlns='" + UID + "' uid-id='" + m.uid + "' uid-dom='" + DOMAIN + "'/></msg-repo></iq>");
					}
			}
		} else if ("clear-context".equals(function) || "clear-all-contexts".equals(function)) {
			List<XMLElement> jids = q.getInnerElementsNamed("jid");
			for (Msg m : mHistory) {
				boolean clear = jids.isEmpty() && "clear-all-contexts".equals(function) && inContext(m, me, null);
				for (XMLElement j : jids)
					clear |= inContext(m, me, text(j).split("@")[0]) && (j.getAttributeValue("sts") == null || m.sts <= Long.parseLong(j.getAttributeValue("sts")));
				if (clear)
					m.deletedFor.add(me.jid);
			}
		} else if ("set-secret-context".equals(function)) {
			XMLElement j = child(q, "jid", null);
			String peer = text(j).split("@")[0], ttl = "true".equals(j.getAttributeValue("secret")) && j.getAttributeValue("default-ttl") != null
					? j.getAttributeValue("default-ttl") : "0";
			Group g = mGroups.get(peer);
			for (String r : g != null ? g.members.keySet() : Collections.singleton(peer))
				if (!r.equals(me.jid))
					toSessions(r, "<iq xmlns='jabber:client' type='set' id='sec" + now + "' from='" + DOMAIN + "' to='%s'><msg-repo xmlns='" + MSG_REPO
							+ "' function='set-secret-context-onclient'><jid default-ttl='" + ttl + "' alias='" + me.phone + "' who='" + me.jid + "'>"
							+ (g != null ? peer + "@" + CONFERENCE : me.jid + "@" + DOMAIN) + "</jid></msg-repo></iq>");
		} else if ("send-conversation-via-mail".equals(function)) {
			String peer = text(child(q, "context", null)).split("@")[0];
			int n = 0;
			for (Msg m : mHistory)
				n += inContext(m, me, peer) ? 1 : 0;
			StandInServers.log("Mail to " + text(child(q, "mailto", null)) + ": conversation of +" + me.phone + " with " + peer + ", " + n + " messages");
		}
		return "";
	}

	/** After a new install: the user's own sent texts, for the app to rebuild them (mr). */
	private void restoreSent(User me, String full) {
		StringBuilder sb = new StringBuilder();
		for (Msg m : mHistory) {
			XMLElement body = child(m.original, "body", null);
			if (m.sender.equals(me.jid) && !m.deletedFor.contains(me.jid) && body != null && m.original.getInnerElements().size() <= 2)
				sb.append("<m type='text' to='").append(m.group ? m.peer + "@" + CONFERENCE : m.peer + "@" + DOMAIN).append("' id='").append(m.id)
						.append("' sts='").append(m.sts).append("' uid-id='").append(m.uid).append("' uid-dom='").append(DOMAIN).append("' phn='")
						.append(me.phone).append("'><body>").append(StandInServers.esc(text(body))).append("</body></m>");
		}
		if (sb.length() > 0)
			write(full, "<iq xmlns='jabber:client' type='set' id='mr" + System.currentTimeMillis() + "' from='" + DOMAIN + "' to='" + full
					+ "'><mr xmlns='" + NS + "mr'><mr-m>" + sb + "</mr-m></mr></iq>");
	}

	private boolean inContext(Msg m, User me, String peer) {
		if (m.deletedFor.contains(me.jid))
			return false;
		boolean mine = m.sender.equals(me.jid) || (m.group ? mGroups.containsKey(m.peer) && mGroups.get(m.peer).members.containsKey(me.jid) : m.peer.equals(me.jid));
		return mine && (peer == null || m.peer.equals(peer) || !m.group && m.sender.equals(peer) && m.peer.equals(me.jid));
	}

	private Msg msg(XMLElement uid) {
		return uid == null ? null : mByUid.get(Long.parseLong(uid.getAttributeValue("uid-id")));
	}

	private List<String> recipients(Msg m) {
		List<String> out = new ArrayList<String>();
		if (!m.group)
			out.add(m.peer);
		else if (mGroups.containsKey(m.peer))
			for (String member : mGroups.get(m.peer).members.keySet())
				if (!member.equals(m.sender))
					out.add(member);
		return out;
	}

	private String uidProperties(XMLElement q, User me) {
		long now = System.currentTimeMillis();
		for (XMLElement p : q.getInnerElementsNamed("p")) {
			Msg m = msg(p);
			if (m == null)
				continue;
			XMLElement v = child(p, "v", null);
			String push = "<p n='" + StandInServers.esc(p.getAttributeValue("n")) + "' uid-id='" + m.uid + "' uid-dom='" + DOMAIN + "' when='" + now + "' cwhen='"
					+ p.getAttributeValue("cwhen") + "' who='" + me.jid + "'>" + (v == null ? "" : "<v>" + StandInServers.esc(text(v)) + "</v>")
					+ "<phn>" + me.phone + "</phn></p>";
			Set<String> others = new LinkedHashSet<String>(recipients(m));
			others.add(m.sender);
			others.remove(me.jid);
			for (String o : others)
				toSessions(o, "<iq xmlns='jabber:client' type='set' id='prop" + now + "' from='" + DOMAIN + "' to='%s'><uid-properties xmlns='" + NS
						+ "uid-properties'>" + push + "</uid-properties></iq>");
		}
		return "<uid-properties xmlns='" + NS + "uid-properties'><when>" + now + "</when></uid-properties>";
	}

	// ---- groups on conference.<domain>

	private String group(Stanza s, XMLElement q, User me, String type) throws Exception {
		String jid = q.getAttributeValue("jid");
		long now = System.currentTimeMillis();
		if (jid == null || jid.isEmpty()) {
			if (!"set".equals(type))
				throw new Refused("bad-request");
			String key = me.jid + "/" + s.getAttributeValue("id");
			Group g = mCreated.get(key);
			if (g == null) {
				g = new Group();
				g.id = StandInServers.hex(16);
				g.admin = me.jid;
				g.created = now;
				XMLElement name = find(q, "name");
				g.name = name == null ? "" : text(name);
				g.members.put(me.jid, me.phone);
				XMLElement list = find(q, "memberslist");
				for (XMLElement j : list == null ? Collections.<XMLElement>emptyList() : list.getInnerElementsNamed("jid")) {
					User u = mServers.userByJid(text(j));
					if (u != null)
						g.members.put(u.jid, u.phone);
				}
				for (String perm : PERMS)
					g.perms.put(perm, new LinkedHashSet<String>(g.members.keySet()));
				mGroups.put(g.id, g);
				mCreated.put(key, g);
				notifyGroup(g, g.members.keySet(), "", true);
			}
			return "<group xmlns='" + GROUP + "'><jid>" + g.id + "@" + CONFERENCE + "</jid></group>";
		}
		Group g = mGroups.get(jid.split("@")[0]);
		if (g == null || !g.members.containsKey(me.jid))
			throw new Refused(g == null ? "item-not-found" : "forbidden");
		String open = "<group xmlns='" + GROUP + "' jid='" + g.id + "@" + CONFERENCE + "'>";
		XMLElement what = q.getInnerElements().isEmpty() ? null : q.getInnerElements().get(0);
		if (what == null)
			throw new Refused("bad-request");
		String op = what.getName(), value = text(what);
		if ("get".equals(type)) {
			if ("perms".equals(op)) {
				List<String> asked = new ArrayList<String>();
				for (XMLElement p : what.getInnerElements())
					asked.add(p.getName());
				return open + perms(g, asked) + "</group>";
			}
			return open + part(g, op) + "</group>";
		}
		Set<String> notify = new LinkedHashSet<String>(g.members.keySet());
		String changes = "";
		if ("name".equals(op) || "image".equals(op)) {
			allowed(g, me, "perm-" + op);
			if ("name".equals(op))
				g.name = value;
			else
				g.image = value;
		} else if ("invite".equals(op)) {
			allowed(g, me, "perm-invite");
			StringBuilder added = new StringBuilder();
			for (XMLElement j : what.getInnerElementsNamed("jid")) {
				User u = mServers.userByJid(text(j));
				if (u != null && !g.members.containsKey(u.jid)) {
					g.members.put(u.jid, u.phone);
					notify.add(u.jid);
					added.append(member(u.jid, u.phone));
				}
			}
			changes = "<members><new>" + added + "</new></members>";
		} else if ("ban".equals(op)) {
			if (!me.jid.equals(g.admin))
				throw new Refused("forbidden");
			StringBuilder banned = new StringBuilder();
			for (XMLElement j : what.getInnerElementsNamed("jid")) {
				String out = text(j).split("@")[0];
				if (g.members.containsKey(out) && !out.equals(me.jid)) {
					banned.append(member(out, g.members.remove(out)));
					for (Set<String> p : g.perms.values())
						p.remove(out);
				}
			}
			changes = "<members><banned>" + banned + "</banned></members>";
		} else if ("quit".equals(op)) {
			g.members.remove(me.jid);
			for (Set<String> p : g.perms.values())
				p.remove(me.jid);
			if (me.jid.equals(g.admin) && !g.members.isEmpty())
				g.admin = g.members.keySet().iterator().next();
			changes = "<members><quit>" + member(me.jid, me.phone) + "</quit></members>";
		} else if ("block".equals(op) || "push".equals(op)) {
			Set<String> set = "block".equals(op) ? g.blocked : g.muted;
			if ("true".equals(what.getAttributeValue("enabled")))
				set.add(me.jid);
			else
				set.remove(me.jid);
			return "";
		} else if ("perms".equals(op)) {
			if (!me.jid.equals(g.admin))
				throw new Refused("forbidden");
			for (XMLElement p : what.getInnerElements()) {
				Set<String> set = "true".equals(p.getAttributeValue("reset")) || !g.perms.containsKey(p.getName()) ? new LinkedHashSet<String>() : g.perms.get(p.getName());
				for (XMLElement rule : p.getInnerElements())
					for (XMLElement j : rule.getInnerElementsNamed("jid"))
						if ("allow".equals(rule.getName()))
							set.add(text(j).split("@")[0]);
						else
							set.remove(text(j).split("@")[0]);
				g.perms.put(p.getName(), set);
			}
		} else
			throw new Refused("feature-not-implemented");
		notifyGroup(g, notify, changes, false);
		return "";
	}

	private void allowed(Group g, User me, String perm) throws Refused {
		if (!me.jid.equals(g.admin) && !g.perms.get(perm).contains(me.jid))
			throw new Refused("forbidden");
	}

	private String part(Group g, String name) {
		if ("name".equals(name))
			return "<name>" + StandInServers.esc(g.name) + "</name>";
		if ("image".equals(name))
			return g.image == null ? "<image/>" : "<image>" + g.image + "</image>";
		if ("admin".equals(name))
			return "<admin>" + g.admin + "@" + DOMAIN + "</admin>";
		if ("whenwho".equals(name))
			return "<whenwho><when>" + g.created + "</when><who alias='" + phoneOf(g.admin) + "'>" + g.admin + "@" + DOMAIN + "</who></whenwho>";
		StringBuilder sb = new StringBuilder("<memberslist>");
		for (Map.Entry<String, String> m : g.members.entrySet())
			sb.append(member(m.getKey(), m.getValue()));
		return sb.append("</memberslist>").toString();
	}

	private String perms(Group g, List<String> names) {
		StringBuilder sb = new StringBuilder("<perms>");
		for (String p : names) {
			sb.append('<').append(p).append('>');
			for (String j : g.perms.containsKey(p) ? g.perms.get(p) : Collections.<String>emptySet())
				sb.append("<jid>").append(j).append('@').append(DOMAIN).append("</jid>");
			sb.append("</").append(p).append('>');
		}
		return sb.append("</perms>").toString();
	}

	private String phoneOf(String jid) {
		User u = mServers.userByJid(jid);
		return u == null ? "" : u.phone;
	}

	private static String member(String jid, String phone) {
		return "<jid alias='" + phone + "'>" + jid + "@" + DOMAIN + "</jid>";
	}

	/** The group's state (and what changed) as a groupchat notification to each of {@code to}. */
	private void notifyGroup(final Group g, final Set<String> to, final String changes, final boolean created) {
		mLater.add(() -> notifyNow(g, to, changes, created));
	}

	private void notifyNow(Group g, Set<String> to, String changes, boolean created) {
		long uid = ++mLastUid, now = System.currentTimeMillis();
		String body = "<notification xmlns='" + GROUP + "'>" + part(g, "name") + (g.image == null ? "" : part(g, "image")) + part(g, "admin")
				+ (created ? part(g, "whenwho") : "") + part(g, "memberslist") + perms(g, Arrays.asList(PERMS)) + changes + "</notification>";
		for (String member : to)
			relay(member, "<message xmlns='jabber:client' type='groupchat' id='" + now + "' from='" + g.id + "@" + CONFERENCE + "' to='" + member + "@"
					+ DOMAIN + "'>" + body + "<uid xmlns='" + UID + "' uid-id='" + uid + "' uid-dom='" + DOMAIN + "' sts='" + now + "'/></message>");
	}

	String groupImage(String jid) {
		synchronized (mServers) {
			Group g = mGroups.get(jid.split("@")[0]);
			return g == null ? null : g.image;
		}
	}

	// ---- promotions

	private String promotions(XMLElement q, User me) throws Exception {
		XMLElement p = child(q, "promotion", null);
		if (p != null) {
			String action = p.getAttributeValue("action");
			if ("activate".equals(action)) {
				long id = Long.parseLong(p.getAttributeValue("id"));
				String[] promo = mPromotions.get(id);
				if (promo == null || me.credit < Long.parseLong(promo[3]))
					throw new Refused(promo == null ? "item-not-found" : "not-allowed");
				me.credit -= Long.parseLong(promo[3]);
				me.promotions.put(++mLastCdr, id);
			} else if ("close".equals(action))
				me.promotions.remove(Long.parseLong(p.getAttributeValue("cdr-id")));
			else if (!me.promotions.containsKey(Long.parseLong(p.getAttributeValue("cdr-id"))))
				throw new Refused("item-not-found");
			else if ("autoextend".equals(action)) {
				long cdr = Long.parseLong(p.getAttributeValue("cdr-id"));
				if (!"automatic".equals(mPromotions.get(me.promotions.get(cdr))[5]))
					throw new Refused("not-allowed");
				if ("true".equals(p.getAttributeValue("value")))
					mAutoExtended.add(cdr);
				else
					mAutoExtended.remove(cdr);
			}
			return "";
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String start = f.format(new Date()), end = f.format(new Date(System.currentTimeMillis() + 30L * 86400000));
		StringBuilder sb = new StringBuilder("<promotions xmlns='" + NS + "promotions'><list>");
		List<Long[]> shown = new ArrayList<Long[]>();
		for (Long id : mPromotions.keySet())
			shown.add(new Long[] { id, null });
		for (Map.Entry<Long, Long> a : me.promotions.entrySet())
			shown.add(new Long[] { a.getValue(), a.getKey() });
		for (Long[] s : shown) {
			String[] promo = mPromotions.get(s[0]);
			sb.append("<promotion><id>").append(s[0]).append("</id><title>").append(promo[0]).append("</title><short_title>").append(promo[0])
					.append("</short_title><short_description>").append(promo[0]).append("</short_description><description>").append(promo[0])
					.append(" for 30 days</description><background>").append(promo[2]).append("</background><foreground>#FFFFFF</foreground><type>")
					.append(promo[1]).append("</type><start_date_validity>").append(start).append("</start_date_validity><end_date_validity>").append(end)
					.append("</end_date_validity><duration_in_day>30</duration_in_day><extensibility>").append(promo[5]).append("</extensibility><subscription_fee>0</subscription_fee>")
					.append("<activation_fee>").append(promo[3]).append("</activation_fee><extension_fee>").append(promo[3])
					.append("</extension_fee><closing_fee>0</closing_fee><id_billing>").append(s[0]).append("</id_billing><jabberid>").append(me.jid)
					.append("</jabberid><options><option><type>voice</type><target>all</target><consumed>0</consumed><available>").append(promo[4])
					.append("</available></option></options>");
			if (promo[6] != null)
				sb.append("<legal_text>").append(StandInServers.esc(promo[6])).append("</legal_text>");
			if (s[1] != null)
				sb.append("<cdr_id>").append(s[1]).append("</cdr_id><created>").append(start).append("</created><start_date>").append(start)
						.append("</start_date><end_date>").append(end).append("</end_date><status>1</status><automatic>").append(mAutoExtended.contains(s[1]) ? 1 : 0).append("</automatic><calc_date>30</calc_date>");
			sb.append("</promotion>");
		}
		return sb.append("</list></promotions>").toString();
	}

	/** A promotion's picture: a plain block of its background colour. */
	byte[] promotionImage(long id) throws Exception {
		String[] promo = mPromotions.get(id);
		if (promo == null)
			return null;
		BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(Color.decode(promo[2]));
		g.fillRect(0, 0, 320, 160);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---- pubsub: status, mood and picture published to the users who have this one in their phone book

	private String publish(XMLElement q, User me) throws Exception {
		XMLElement publish = child(q, "publish", null);
		if (publish == null)
			throw new Refused("feature-not-implemented");
		for (XMLElement item : publish.getInnerElementsNamed("item")) {
			XMLElement info = item.getInnerElements().isEmpty() ? null : item.getInnerElements().get(0);
			if (info == null)
				continue;
			if (child(info, "status", null) != null)
				me.status = text(child(info, "status", null));
			if (child(info, "mood", null) != null)
				me.mood = text(child(info, "mood", null));
			if (child(info, "preview-md5", null) != null)
				me.imageMd5 = text(child(info, "preview-md5", null));
			String id = item.getAttributeValue("id"), payload = render(info).replaceFirst("xmlns=(['\"])[^'\"]*\\1", "xmlns='" + PUBSUB_NS + "'");
			me.pubsub.put(id, payload);
			for (User w : mServers.watchersOf(me))
				relay(w.jid, "<message xmlns='jabber:client' from='" + StandInServers.PUBSUB + "' to='" + w.jid + "@" + DOMAIN + "'><event xmlns='"
						+ PUBSUB_NS + "#event'><items node='" + StandInServers.esc(publish.getAttributeValue("node")) + "'><item id='" + id + "'>" + payload
						+ "</item></items></event></message>");
		}
		return "";
	}

	/** Tells the users who have a new user's number that it joined. */
	void announceJoined(User u) {
		long now = System.currentTimeMillis();
		for (User w : mServers.watchersOf(u)) {
			long uid = ++mLastUid;
			relay(w.jid, "<message xmlns='jabber:client' type='chat' id='" + now + "' from='" + u.jid + "@" + DOMAIN + "' to='" + w.jid + "@" + DOMAIN
					+ "'><notification xmlns='" + NS + "notifications'><" + XmppContract.TAG_TOCTOCJOINED + " phone='" + u.phone + "' newuser='true' domain='"
					+ StandInServers.LOCATION + "'/></notification><uid xmlns='" + UID + "' uid-id='" + uid + "' uid-dom='" + DOMAIN + "' sts='" + now
					+ "'/></message>");
		}
	}

	// ---- delivery and XML helpers

	/** To a user's bare JID: its available sessions, else the offline storage until its next presence. */
	private void relay(String jid, String xml) {
		String local = jid.split("@")[0];
		if (xml.matches("<message[^>]* type=[\"']groupchat[\"'].*")) { // the offline storage keeps no groupchat
			List<String> available = mRegistry.getAvailableResources(new EntityImpl(local, DOMAIN, null));
			if (available.isEmpty()) {
				if (!mHeld.containsKey(local))
					mHeld.put(local, new ArrayList<String>());
				mHeld.get(local).add(xml);
			}
			for (String resource : available)
				write(mRegistry.getSessionContext(resource), xml);
			return;
		}
		try {
			mContext.getStanzaRelay().relay(new EntityImpl(jid.split("@")[0], DOMAIN, null), new MessageStanza(parse(xml)), IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** To each connected session of a user now; "%s" in the XML becomes the session's full JID. */
	private void toSessions(String jid, String xml) {
		for (SessionContext sc : mRegistry.getSessions(new EntityImpl(jid, DOMAIN, null)))
			write(sc, xml.replace("%s", fullJid(sc)));
	}

	private void write(String full, String xml) {
		SessionContext sc = mRegistry.getSessionContext(full.substring(full.indexOf('/') + 1));
		if (sc != null)
			write(sc, xml);
	}

	private static void write(SessionContext session, String xml) {
		session.getResponseWriter().write(parse(xml));
	}

	private String fullJid(SessionContext session) {
		return session.getInitiatingEntity().getBareJID().getFullQualifiedName() + "/" + mRegistry.getUniqueResourceForSession(session);
	}

	private static XMLElement child(XMLElement e, String name, String ns) {
		for (XMLElement c : e.getInnerElements())
			if (c.getName().equals(name) && (ns == null || ns.equals(c.getNamespaceURI())))
				return c;
		return null;
	}

	private static XMLElement find(XMLElement e, String name) {
		for (XMLElement c : e.getInnerElements()) {
			XMLElement f = c.getName().equals(name) ? c : find(c, name);
			if (f != null)
				return f;
		}
		return null;
	}

	private static String text(XMLElement e) {
		StringBuilder sb = new StringBuilder();
		for (XMLText t : e.getInnerTexts())
			sb.append(t.getText());
		return sb.toString().trim();
	}

	private static String render(XMLElement e) {
		return new Renderer(e).getComplete();
	}

	static Stanza parse(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return (Stanza) convert(f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement(), true);
		} catch (Exception e) {
			throw new IllegalArgumentException(xml, e);
		}
	}

	private static XMLElement convert(Element e, boolean top) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Node a = map.item(i);
			if (!a.getNodeName().startsWith("xmlns"))
				attributes.add(new Attribute(a.getNodeName(), a.getNodeValue()));
		}
		List<XMLFragment> children = new ArrayList<XMLFragment>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				children.add(convert((Element) n, false));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				children.add(new XMLText(n.getNodeValue()));
		String ns = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
		return top ? new Stanza(ns, e.getLocalName(), null, attributes, children) : new XMLElement(ns, e.getLocalName(), null, attributes, children);
	}
}
