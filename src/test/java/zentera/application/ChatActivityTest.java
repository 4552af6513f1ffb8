/*
 * Robolectric tests of the chat screen and its messaging service, run under the StandIns rule. The
 * first two tests replace the bound ServiceMessages binder with an anonymous IMessageService: one
 * records outgoing stanzas, the other answers history requests. The other tests use meAndBob,
 * which registers this device and a contact on StandIns, opens a plain XMPP client for the contact
 * and connects the app's service. They then drive the screen, or send stanzas from that client,
 * and poll with StandIns.waitFor until the app's database, the server's status or the client's
 * inbox shows the result. Helpers such as send, fromBob, bobGot, rows and touchMessage carry these
 * steps.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.test.platform.app.InstrumentationRegistry;
import zentera.application.chat.extensions.UidExtension;
import zentera.application.chat.messages.ChatMessageText;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.tasks.MediaDownloaderTask;
import zentera.application.chat.messages.tasks.MessageSenderTask;
import zentera.application.chat.service.IQService;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContextProperty;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.network.NetworkManager;
import zentera.application.ui.chat.ChatSelfDistructorWidget;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Utils;
import zentera.sip.api.ISipService;
import zentera.sip.api.SipCallSession;
import zentera.sip.service.SipService;
import zentera.standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * Fixed jids of this user and two contacts, used as the user part before the domain.
	 */
	private static final String ALICE = "0123456789abcdef0123456789abcdea";
	private static final String BOB = "0123456789abcdef0123456789ab0b01";
	private static final String CAROL = "0123456789abcdef0123456789ab0b02";
	/**
	 * Namespace of the receipt, displayed and self-des extensions that the tests build and look
	 * for.
	 */
	private static final String UID = "http://toctocapp.com/uid";

	/**
	 * Sets up the servers and device for each test and runs the work passed to onEnd when the test
	 * ends.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	/**
	 * Filled by the contact's client listener on another thread, so every read is synchronized on
	 * it.
	 */
	private final List<Message> mBobGot = new ArrayList<Message>();
	/**
	 * Filled by StandIns.activate: [0] is the key and [1] the encrypted config that MCrypt decodes
	 * for the contact's user and pass.
	 */
	private final String[] mBobStored = new String[2];
	/**
	 * Element [0] of each is the jid used in addresses and database queries.
	 */
	private String[] mBob, mMe;
	private String mBobPhone;
	private XMPPTCPConnection mBobConnection;
	private ZenteraUser mBobUser;
	private ServiceMessages.IMessageService mService;
	/**
	 * Seeded from the clock and incremented before each message sent from the contact's client,
	 * giving a new stanza id and subject suffix.
	 */
	private long mLastId = System.currentTimeMillis();

	/**
	 * Writes a device config with ALICE as jid, so the screen sends as that user; the context is
	 * not used.
	 */
	private static void configureAsAlice(Context c) throws Exception {
		StandIns.configuredDevice("<?xml version='1.0' encoding='UTF-8'?><config><auth><user>447400000001</user><jabberID>" + ALICE
				+ "</jabberID><srv>messenger.example</srv></auth><openfire><domain>messenger.example</domain></openfire></config>");
	}

	@Test
	public void typedTextIsStoredAsOutgoingAndSentOverXmpp() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		configureAsAlice(c);
		ZenteraUser bob = new ZenteraUser(BOB, "messenger.example", null, "none", null, 3, "Bob", "447400000002", 0);
		bob.saveInDatabase(c);

		// the bound messages service records what it would write on the XMPP connection
		final List<Stanza> sent = new ArrayList<Stanza>();
		// Built but not created; it serves only as the outer instance for the binder below.
		ServiceMessages service = Robolectric.buildService(ServiceMessages.class).get();
		ServiceMessages.IMessageService binder = service.new IMessageService() {
			@Override
			public void sendPacket(Stanza packet) {
				// Synchronized because the send may happen off the main thread while the test
				// polls the list.
				synchronized (sent) {
					sent.add(packet);
				}
			}
		};
		// From here on, binding ServiceMessages returns this binder, so the activity talks to the
		// recorder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(c, ServiceMessages.class), binder);

		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
				new Intent(c, ChatActivity.class).putExtra(ActivitiesContract.EXTRA_CHATTABLE, bob)).setup().get();
		// Runs the tasks that setup posted to the main looper before the text is typed.
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) activity.findViewById(R.id.emoji_result_view)).setText("hello Bob");
		activity.findViewById(R.id.chat_send_button).performClick();

		// Polls for up to 250 × 20 ms, about 5 s. The looper is idled each time because the sender
		// finishes through the main looper.
		for (int i = 0; i < 250 && sent.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, sent.size());
		ChatMessageText message = (ChatMessageText) sent.get(0);
		assertEquals("hello Bob", message.getBody());
		// The recipient is the contact's jid at its chat domain, with no resource.
		assertEquals(BOB + "@" + bob.getChatDomain(), message.getTo());

		Cursor row = c.getContentResolver().query(ChatMessageContract.CONTENT_URI, null, "interlocutor_jid = ?", new String[] { BOB }, null);
		assertTrue(row.moveToFirst());
		assertEquals("hello Bob", row.getString(row.getColumnIndex("text")));
		// Bit 1 of status is set on this row; fromBob and rows count rows with that bit clear as
		// received.
		assertTrue((row.getInt(row.getColumnIndex("status")) & 1) != 0);
		row.close();
		assertEquals(1, activity.getMessagesBaseAdapter().getCount());
		// The input box is emptied once the message is queued.
		assertEquals("", ((TextView) activity.findViewById(R.id.emoji_result_view)).getText().toString());
		// the sender task ends on the main looper: left running, it would hold the app's send queue for later tests
		StandIns.waitFor(() -> !MessageSenderTask.hasMediaInQueue());
	}

	@Test
	public void historyInTheServersAnswerIsShownInAnEmptyChat() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		configureAsAlice(c);
		ZenteraUser carol = new ZenteraUser(CAROL, "messenger.example", null, "none", null, 3, "Carol", "447400000003", 0);
		carol.saveInDatabase(c);
		ServiceMessages service = Robolectric.buildService(ServiceMessages.class).get();
		// The private addProviders is called by reflection before parsing, so the service's
		// providers are set when the custom elements are read.
		Method addProviders = ServiceMessages.class.getDeclaredMethod("addProviders");
		addProviders.setAccessible(true);
		addProviders.invoke(service);
		// the server's answer to the history request holds one message Carol sent earlier
		final Stanza history = PacketParserUtils.parseStanza("<iq type='result' id='h1'><msg-repo xmlns='http://toctocapp.com/msg-repo'><list count='1'>"
				+ "<message from='" + CAROL + "@messenger.example/r' to='" + ALICE + "@messenger.example' type='chat' id='1000'><body>old news</body>"
				+ new UidExtension(77, "messenger.example", 1001, null).toXML() + "</message></list></msg-repo></iq>");
		// Reports online and answers every IQ with the parsed history, whatever the request.
		ServiceMessages.IMessageService binder = service.new IMessageService() {
			public void sendPacket(Stanza packet) {}
			public boolean canChat() { return true; }
			public boolean imOnLine() { return true; }
			public void updatePubsub() {}
			public void addNewConversations(Conversation[] conversations, boolean fromBackup) {}
			public IQ sendIQForResult(IQ request) { return (IQ) history; }
		};
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(c, ServiceMessages.class), binder);
		Robolectric.buildActivity(ChatActivity.class, new Intent(c, ChatActivity.class).putExtra(ActivitiesContract.EXTRA_CHATTABLE, carol)).setup();
		Cursor row = null;
		// Polls for a row with uid 77, the id given to UidExtension above, for up to about 5 s.
		for (int i = 0; i < 250 && (row == null || !row.moveToFirst()); i++) {
			Thread.sleep(20);
			row = c.getContentResolver().query(ChatMessageContract.CONTENT_URI, null, "uid = 77", null, null);
		}
		assertEquals("old news", row.getString(row.getColumnIndex("text")));
		assertEquals(CAROL, row.getString(row.getColumnIndex("interlocutor_jid")));
	}

	/** This device and Bob registered on the stand-ins, Bob on a plain client, the app's service connected and online. */
	private void meAndBob(String myPhone, String bobPhone) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		mBobPhone = bobPhone;
		// Static flag; reset so an offline sync left over from an earlier test does not block this
		// device.
		ServiceMessages.offlineProcess = false; // a new device's process
		mBob = StandIns.activate(bobPhone, mBobStored);
		mMe = StandIns.activateDevice(myPhone);
		// Connects the contact's own client; every message it receives is added to mBobGot.
		mBobConnection = standIns.otherUser(mBob, mBobGot);
		mBobUser = new ZenteraUser(mBob[0], StandInServers.LOCATION, null, "none", null, 3, "Bob", bobPhone, 0);
		mBobUser.saveInDatabase(c);
		mService = standIns.connectedService();
		mService.sendOnlinePresence();
		// the app's send and download queues move on from the main looper: let them end before the next test's device
		standIns.onEnd(() -> {
			try {
				StandIns.waitFor(() -> !MessageSenderTask.hasMediaInQueue() && !MediaDownloaderTask.hasMediaInQueue());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	private ChatActivity openChat() {
		Context c = RuntimeEnvironment.getApplication();
		// a device's list is touched, not driven by keys: it keeps no selection over a shorter chat
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(ChatActivity.class, new Intent(c, ChatActivity.class).putExtra(ActivitiesContract.EXTRA_CHATTABLE, mBobUser))
				.setup().get();
	}

	/** Types the text and sends it; waits for the server's ack. */
	private void send(ChatActivity chat, final String text) throws Exception {
		((TextView) chat.findViewById(R.id.emoji_result_view)).setText(text);
		chat.findViewById(R.id.chat_send_button).performClick();
		// Waits for the acked bit in the server's status of the text sent to the contact.
		StandIns.waitFor(() -> (StandIns.status(mBob[0], text) & ChatMessageContract.STATUS_ACKED) != 0);
	}

	/** Bob's client sends a text, with the given extensions, to this device; waits until the app stores it. */
	private void fromBob(final String text, ExtensionElement... extensions) throws Exception {
		// Addressed to this device's jid at DOMAIN; the subject is the contact's phone, a colon
		// and the new id.
		Message m = new Message(mMe[0] + "@" + StandInServers.DOMAIN, text);
		m.setType(Message.Type.chat);
		m.setStanzaId(String.valueOf(++mLastId));
		m.setSubject(mBobPhone + ":" + mLastId);
		for (ExtensionElement e : extensions)
			m.addExtension(e);
		// Counts the rows with bit 1 clear before sending, then waits until there is one more,
		// which shows the app stored the message.
		final int before = rows("interlocutor_jid = ? AND (status & 1) = 0", mBob[0]);
		mBobConnection.sendStanza(m);
		StandIns.waitFor(() -> rows("interlocutor_jid = ? AND (status & 1) = 0", mBob[0]) > before);
	}

	/**
	 * The XML is returned as given and never built from element or namespace, so the three must
	 * agree.
	 */
	private static ExtensionElement extension(final String element, final String namespace, final String xml) {
		return new ExtensionElement() {
			public String getElementName() {
				return element;
			}

			public String getNamespace() {
				return namespace;
			}

			public CharSequence toXML() {
				return xml;
			}
		};
	}

	/** The messages Bob got that hold {@code element} of {@code namespace}. */
	private List<Message> bobGot(String element, String namespace) {
		List<Message> out = new ArrayList<Message>();
		synchronized (mBobGot) {
			// Normalizes single quotes to double before matching, so <displayed xmlns='...'> and
			// <displayed xmlns="..."> both match.
			for (Message m : mBobGot)
				if (m.toXML().toString().replace('\'', '"').contains("<" + element + " xmlns=\"" + namespace + "\""))
					out.add(m);
		}
		return out;
	}

	private static int rows(String selection, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatMessageContract.CONTENT_URI, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Fails the test if no row of the contact has this exact text.
	 */
	private long uid(String text) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatMessageContract.CONTENT_URI, null,
				"interlocutor_jid = ? AND text = ?", new String[] { mBob[0], text }, null);
		assertTrue(c.moveToFirst());
		long uid = c.getLong(c.getColumnIndex("uid"));
		c.close();
		return uid;
	}

	/** The message row in the chat showing {@code text}, long-pressed (the first) or tapped. */
	private static void touchMessage(ChatActivity chat, String text, boolean longPress) {
		ListView list = (ListView) chat.findViewById(R.id.chat_messages_list);
		// Only the first item whose text matches is touched. A fresh row view is built from the
		// adapter, and its root gets the click.
		for (int i = 0; i < chat.getMessagesBaseAdapter().getCount(); i++)
			if (text.equals(chat.getMessagesBaseAdapter().getItem(i).getText())) {
				View row = chat.getMessagesBaseAdapter().getView(i, null, list).findViewById(R.id.chat_message_root_view);
				if (longPress)
					row.performLongClick();
				else
					row.performClick();
				return;
			}
		// Reached only when no item has the text.
		throw new AssertionError("no message " + text);
	}

	/**
	 * Presses the positive button of the newest dialog, then runs what that posted to the main
	 * looper.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sections of the message info screen as shown: each title, then the names under it. */
	private static String shownReceipts(MessageInfoActivity info) {
		ListView list = (ListView) info.findViewById(R.id.message_infos_list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ListView section = (ListView) list.getAdapter().getView(i, null, list).findViewById(R.id.receipts_section);
			ListAdapter rows = section == null ? null : section.getAdapter();
			for (int j = 0; rows != null && j < rows.getCount(); j++) {
				View row = rows.getView(j, null, section);
				sb.append(j == 0 ? (sb.length() > 0 ? "; " : "") + ((TextView) row.findViewById(R.id.receipt_label)).getText() + ":" : " "
						+ ((TextView) row.findViewById(R.id.contact_alias)).getText());
			}
		}
		return sb.toString();
	}

	@Test
	public void messageInfoListsWhoGotAndReadEachMessage() throws Exception {
		// Both texts must be acked by the server before receipts can name their uids.
		meAndBob("447400005102", "447400005101");
		ChatActivity chat = openChat();
		send(chat, "first");
		send(chat, "second");
		String uids = "";
		for (String text : new String[] { "first", "second" }) {
			// The uid attribute pair as stored for the text, with the server's domain.
			String uid = "uid-id='" + uid(text) + "' uid-dom='" + StandInServers.DOMAIN + "'";
			Message received = new Message(mMe[0] + "@" + StandInServers.DOMAIN);
			// One delivery receipt per message, then a single displayed stanza that lists both
			// uids.
			received.addExtension(extension("n-received", UID, "<n-received xmlns='" + UID + "' " + uid + "/>"));
			mBobConnection.sendStanza(received);
			uids += "<uid " + uid + "/>";
		}
		Message displayed = new Message(mMe[0] + "@" + StandInServers.DOMAIN);
		displayed.addExtension(extension("displayed", UID, "<displayed xmlns='" + UID + "'>" + uids + "</displayed>"));
		mBobConnection.sendStanza(displayed);
		// Waits until both rows carry the read-by-receiver bit.
		StandIns.waitFor(() -> rows("(status & ?) != 0", String.valueOf(ChatMessageContract.STATUS_READED_FROM_RECEIVER)) == 2);

		Context c = RuntimeEnvironment.getApplication();
		// Expected the same for both messages: the read section first, then the delivered one,
		// each naming the contact once.
		String expected = c.getString(R.string.readed_by) + ": +44 7400 005101; " + c.getString(R.string.delivered_to) + ": +44 7400 005101";
		for (String text : new String[] { "first", "second" }) {
			// A long press starts action mode, and the info item then starts MessageInfoActivity
			// with the intent checked below.
			touchMessage(chat, text, true);
			chat.getMessagesBaseAdapter().getActionModeCallback().onActionItemClicked(chat.getMessagesBaseAdapter().getActionMode(),
					new RoboMenuItem(R.id.menu_message_info));
			Intent next = shadowOf(chat).getNextStartedActivity();
			assertEquals(MessageInfoActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(text, expected, shownReceipts(Robolectric.buildActivity(MessageInfoActivity.class, next).setup().get()));
		}
	}

	@Test
	public void readReceiptsAreSentUnlessTheContactsSettingIsOff() throws Exception {
		meAndBob("447400005202", "447400005201");
		fromBob("are you there?");
		final String uid = "uid-id=\"" + uid("are you there?") + "\"";
		ChatActivity chat = openChat();
		// Opening the chat with an unread message sends exactly one displayed receipt, naming that
		// message's uid.
		StandIns.waitFor(() -> bobGot("displayed", UID).size() == 1);
		assertTrue(bobGot("displayed", UID).get(0).toXML().toString().replace('\'', '"').contains(uid));

		// the contact's setting off, as its card's switch stores it
		new ContextProperty(mBob[0], ContextPropriertiesContract.KEY_HIDE_DISPLAY, "1", System.currentTimeMillis()).saveInDatabase(chat);
		fromBob("hello?");
		// Asks the service for a displayed receipt, which the setting must suppress.
		mService.sendDisplayedNotification(mBobUser);
		send(chat, "yes");
		// The text sent after the setting carries a tc element. Waiting for it shows the earlier
		// request has been handled, and no second displayed receipt went out.
		StandIns.waitFor(() -> bobGot("tc", "http://toctocapp.com/tc").size() == 1);
		assertEquals(1, bobGot("displayed", UID).size());
		assertTrue(bobGot("tc", "http://toctocapp.com/tc").get(0).toXML().toString().contains("nodisp"));
	}

	@Test
	public void typingAndPauseGoBothWays() throws Exception {
		meAndBob("447400005302", "447400005301");
		final List<String> states = new ArrayList<String>();
		// Records the element name of every chat state that the contact's client receives.
		mBobConnection.addAsyncStanzaListener(p -> {
			synchronized (states) {
				states.add(((Message) p).getExtension("http://jabber.org/protocol/chatstates").getElementName());
			}
		}, p -> p instanceof Message && p.getExtension("http://jabber.org/protocol/chatstates") != null);
		final ChatActivity chat = openChat();
		TextView input = (TextView) chat.findViewById(R.id.emoji_result_view);
		// Typing sends composing and clearing the box sends pause, so exactly two states arrive,
		// in that order.
		input.setText("I am wri");
		StandIns.waitFor(() -> states.size() == 1);
		input.setText("");
		StandIns.waitFor(() -> states.size() == 2);
		assertEquals("[composing, pause]", states.toString());

		Message composing = new Message(mMe[0] + "@" + StandInServers.DOMAIN);
		composing.setType(Message.Type.chat);
		composing.addExtension(extension("composing", "http://jabber.org/protocol/chatstates", "<composing xmlns='http://jabber.org/protocol/chatstates'/>"));
		mBobConnection.sendStanza(composing);
		// The expected subtitle comes from the contact itself. String.valueOf turns a missing
		// subtitle into "null" while polling.
		final String typing = mBobUser.getComposingMessage(chat);
		StandIns.waitFor(() -> String.valueOf(chat.getActionBar() != null ? chat.getActionBar().getSubtitle() : null).equals(typing));
		assertEquals(typing, String.valueOf(chat.getActionBar().getSubtitle()));
	}

	/**
	 * Depth-first search of the view tree; returns the first timer widget found, or null.
	 */
	private static ChatSelfDistructorWidget timerWidget(View v) {
		if (v instanceof ChatSelfDistructorWidget)
			return (ChatSelfDistructorWidget) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ChatSelfDistructorWidget w = timerWidget(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}

	/**
	 * Reads the ttl column of the contact's row.
	 */
	private int bobsTtl() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ZenteraUserContract.CONTENT_URI, null, "jid = ?",
				new String[] { mBob[0] }, null);
		c.moveToFirst();
		int ttl = c.getInt(c.getColumnIndex("ttl"));
		c.close();
		return ttl;
	}

	@Test
	public void secretChatTimerIsSetAndEncryptedTextsAreDeletedAfterReading() throws Exception {
		meAndBob("447400005402", "447400005401");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.USE_SIP);
		ChatActivity chat = openChat();
		// Opens the timer dialog and picks item 1, which the next lines expect to store a ttl of
		// 5000.
		timerWidget(chat.findViewById(R.id.chat_media_container)).onClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		StandIns.waitFor(() -> bobsTtl() == 5000);
		assertEquals(5000, bobsTtl());

		((TextView) chat.findViewById(R.id.emoji_result_view)).setText("top secret");
		chat.findViewById(R.id.chat_send_button).performClick();
		StandIns.waitFor(() -> bobGot("self-des", UID).size() == 1);
		assertTrue(bobGot("self-des", UID).get(0).toXML().toString().replace('\'', '"').contains("ttl=\"5000\""));
		// The server-side status lookup by plain text returns -1 for this secret text, as it does
		// for the secret text received below.
		assertEquals(-1, StandIns.status(mBob[0], "top secret"));

		// a secret text from Bob, read in the open chat, lasts its second
		fromBob("burn after reading", extension("self-des", UID, "<self-des xmlns='" + UID + "' ttl='1000'/>"));
		assertEquals(-1, StandIns.status(mBob[0], "burn after reading"));
		// The received secret text is removed while the chat is open, so no received row of the
		// contact is left.
		StandIns.waitFor(() -> rows("interlocutor_jid = ? AND (status & 1) = 0", mBob[0]) == 0);
		assertEquals(0, rows("interlocutor_jid = ? AND (status & 1) = 0", mBob[0]));
	}

	@Test
	public void secretTextPassedInAParcelIsStillStoredEncrypted() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		configureAsAlice(c);
		ZenteraUser bob = new ZenteraUser(BOB, "messenger.example", null, "none", null, 3, "Bob", "447400000002", 0);
		long now = System.currentTimeMillis();
		Parcel parcel = Parcel.obtain();
		// Written to a parcel and read back before saving, so the copy saved is the one the parcel
		// rebuilt.
		new ChatMessageText(0, null, null, bob, "top secret", now, now, 5, "messenger.example", 60000, now).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		((ChatMessageText) ChatMessageText.CREATOR.createFromParcel(parcel)).saveInDatabase(c);
		assertEquals(1, rows("interlocutor_jid = ?", BOB));
		// One row is stored, but no row holds the plain text.
		assertEquals(0, rows("text = ?", "top secret"));
	}

	/**
	 * The history count from the server's answer. The "." in the pattern matches either quote, so
	 * count='1' gives 1; with no count, -1.
	 */
	private int onServer() throws Exception {
		IQ history = new IQService(mService).sendIQForLastPreviuos(RuntimeEnvironment.getApplication(), mBobUser);
		Matcher m = Pattern.compile("count=.(\\d+)").matcher(history.toXML());
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	@Test
	public void twoMessagesDeletedThenTheChatClearedHereAndOnTheServer() throws Exception {
		meAndBob("447400005502", "447400005501");
		fromBob("one");
		fromBob("two");
		fromBob("three");
		ChatActivity chat = openChat();
		// The long press starts selection on "one" and the tap adds "two", so deleting leaves only
		// "three".
		touchMessage(chat, "one", true);
		touchMessage(chat, "two", false);
		chat.getMessagesBaseAdapter().getActionModeCallback().onActionItemClicked(chat.getMessagesBaseAdapter().getActionMode(),
				new RoboMenuItem(R.id.menu_message_delete));
		confirm();
		assertEquals(1, chat.getMessagesBaseAdapter().getCount());
		assertEquals(1, rows("interlocutor_jid = ?", mBob[0]));
		// the deletions go to the server at the service's next sync, once the one running ends
		StandIns.waitFor(() -> !ServiceMessages.offlineProcess);
		mService.dispatchOfflineRequest();
		// The server's history now counts the single message left.
		assertEquals(1, onServer());

		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_chat));
		confirm();
		assertEquals(0, chat.getMessagesBaseAdapter().getCount());
		StandIns.waitFor(() -> !ServiceMessages.offlineProcess);
		mService.dispatchOfflineRequest();
		assertEquals(0, onServer());
	}

	/** Bob's device switches his chat on or off for everyone, as its settings do through the web API. */
	private void bobTakesChats(boolean on) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Decrypts the contact's stored config to get its user and pass for the authenticated
		// request.
		String xml = new String(new MCrypt(mBobStored[0]).decryptHEX(mBobStored[1]), "UTF-8");
		assertEquals(200, NetworkManager.doHttpsPostRequest(ZenteraConfigurationManager.getHTTPBaseURL(c) + "jenable/" + mBobPhone + "/chat/" + (on ? 1 : 0),
				null, StandIns.tag(xml, "user") + "@" + ZenteraConfigurationManager.getDomain(c), StandIns.tag(xml, "pass"), 3000).getResponseCode());
	}

	@Test
	public void failedMessageIsResentFromItsBubble() throws Exception {
		meAndBob("447400005602", "447400005601");
		// With the contact's chat off, the send gets a negative ack and the contact's client
		// receives nothing.
		bobTakesChats(false);
		ChatActivity chat = openChat();
		((TextView) chat.findViewById(R.id.emoji_result_view)).setText("let me in");
		chat.findViewById(R.id.chat_send_button).performClick();
		StandIns.waitFor(() -> (StandIns.status(mBob[0], "let me in") & ChatMessageContract.STATUS_NEGATIVE_ACK) != 0);
		assertTrue((StandIns.status(mBob[0], "let me in") & ChatMessageContract.STATUS_NEGATIVE_ACK) != 0);
		assertTrue(mBobGot.isEmpty());

		bobTakesChats(true);
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the failed bubble and confirming sends it again; the negative-ack bit is cleared
		// once it goes through.
		touchMessage(chat, "let me in", false);
		confirm();
		StandIns.waitFor(() -> !mBobGot.isEmpty());
		assertEquals("let me in", mBobGot.get(0).getBody());
		StandIns.waitFor(() -> (StandIns.status(mBob[0], "let me in") & ChatMessageContract.STATUS_NEGATIVE_ACK) == 0);
		assertEquals(0, StandIns.status(mBob[0], "let me in") & ChatMessageContract.STATUS_NEGATIVE_ACK);
	}

	@Test
	public void conversationIsSentByMail() throws Exception {
		meAndBob("447400005702", "447400005701");
		fromBob("see you");
		ChatActivity chat = openChat();
		send(chat, "bye");
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_by_mail));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("me@example.org");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The line StandIns logs for the mail: two messages, one received and one sent.
		final String mail = "Mail to me@example.org: conversation of +447400005702 with " + mBob[0] + ", 2 messages";
		StandIns.waitFor(() -> StandIns.log().contains(mail));
		assertTrue(StandIns.log().contains(mail));
	}

	@Test
	public void callFromTheChatMenuDialsTheContact() throws Exception {
		meAndBob("447400005802", "447400005801");
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_NETWORK_STATE);
		// Binding SipService from the app returns this service's binder, and the test keeps a
		// proxy to the same binder.
		SipService service = Robolectric.setupService(SipService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(c, SipService.class),
				new ComponentName(c, SipService.class), service.onBind(null));
		final ISipService sip = ISipService.Stub.asInterface(service.onBind(null));
		ChatActivity chat = openChat();
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_call));
		// The chat's call item must place exactly one call on the service.
		StandIns.waitFor(() -> sip.getCalls().length == 1);
		SipCallSession call = sip.getCalls()[0];
		assertTrue(call.getRemoteContact(), call.getRemoteContact().startsWith("sip:" + mBob[0] + "@"));
		// The call goes out on the account whose id is stored under "sip-free-account".
		assertEquals(ZenteraConfigurationManager.getPreferenceLongValue(c, "sip-free-account", -1L), call.getAccId());
	}

	@Test
	public void receivedImageIsDownloadedThenOpened() throws Exception {
		meAndBob("447400005902", "447400005901");
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 40 × 30 image compressed to JPEG; its MD5 names the upload and the file saved on the
		// device.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] image = jpeg.toByteArray();
		String md5 = Utils.generateMD5(image);
		// Bob's device uploads the photo, then sends its message, as his app does
		String xml = new String(new MCrypt(mBobStored[0]).decryptHEX(mBobStored[1]), "UTF-8");
		// Uploads the image as the contact's device does, under its MD5 and this device's jid.
		assertEquals(200, NetworkManager.doHttpsPostRequestGzipContent(ZenteraConfigurationManager.getHTTPBaseURL(c) + "pushMedia/" + mBob[0] + "/" + md5
				+ "/" + mMe[0] + "/" + StandInServers.LOCATION + "/img", StandIns.tag(xml, "user") + "@" + ZenteraConfigurationManager.getDomain(c),
				StandIns.tag(xml, "pass"), image, 60000).getResponseCode());
		// The message carries only the transfer info: base64 data, MD5, size and type.
		fromBob(null, extension("transferInfo", "http://jabber.org/protocol/transferinfo", "<transferInfo xmlns='http://jabber.org/protocol/transferinfo'><base64>"
				+ Base64.getEncoder().encodeToString(image) + "</base64><md5>" + md5 + "</md5><size>" + image.length + "</size><type>img</type></transferInfo>"));

		final ChatActivity chat = openChat();
		final ListView list = (ListView) chat.findViewById(R.id.chat_messages_list);
		// The first tap downloads the image, and the bytes written must match what was uploaded.
		chat.getMessagesBaseAdapter().getView(0, null, list).performClick();
		final File file = new File(FileSystemUtils.getMediaFileUri(c, "ZenteRaPicture", md5 + ".jpg").getPath());
		StandIns.waitFor(() -> !MediaDownloaderTask.hasMediaInQueue());
		assertTrue(Arrays.equals(image, Files.readAllBytes(file.toPath())));

		// A second tap on the same item opens the image viewer.
		chat.getMessagesBaseAdapter().getView(0, null, list).performClick();
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImagesViewerActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void messagesLeftOnTheOtherDomainAreFetched() throws Exception {
		meAndBob("447400006002", "447400006001");
		// Bob writes to this user's address on the ship's domain: the message waits there, the server tells of it
		Message left = new Message(mMe[0] + "@ship." + StandInServers.DOMAIN, "left on the ship");
		left.setType(Message.Type.chat);
		left.setStanzaId(String.valueOf(++mLastId));
		left.setSubject(mBobPhone + ":" + mLastId);
		mBobConnection.sendStanza(left);
		// The app stores one row of type 7, for the message held on the other domain.
		StandIns.waitFor(() -> rows("type = 7") == 1);
		assertEquals(-1, StandIns.status(mBob[0], "left on the ship"));

		ChatActivity chat = openChat();
		// Tapping that row's download icon fetches the held message.
		chat.getMessagesBaseAdapter().getView(0, null, (ListView) chat.findViewById(R.id.chat_messages_list))
				.findViewById(R.id.messages_download_icon).performClick();
		// Waits until the server has a status for the text and the row has its transferred bit.
		StandIns.waitFor(() -> StandIns.status(mBob[0], "left on the ship") != -1
				&& rows("type = 7 AND (status & ?) != 0", String.valueOf(ChatMessageContract.STATUS_MESSAGES_TRANSFERED)) == 1);
		// The fetched message does not count as outbound on the server.
		assertEquals(0, StandIns.status(mBob[0], "left on the ship") & ChatMessageContract.STATUS_OUTBOUND);
		assertEquals(1, rows("type = 7 AND (status & ?) != 0", String.valueOf(ChatMessageContract.STATUS_MESSAGES_TRANSFERED)));
	}
}
