/*
 * Plays both ends of a chat on one device. textFromAlice configures the device as Alice and
 * serializes a text carrying a uid extension. receivedByBob then rewrites the configuration as
 * Bob, parses that XML with the app's providers and hands it to the chat listener. The tests check
 * the stored row: its escaped text, its sender and its status bit. They also check that a read
 * receipt and a domain-transfer notice are handled as incoming. Because both users share one
 * configuration file, the order Alice then Bob matters, and @Before gives each test a new device.
 */
package zentera.application.chat.packetlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.StandIns;
import zentera.application.chat.extensions.UidExtension;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageDomainTransfer;
import zentera.application.chat.messages.ChatMessageText;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;

@RunWith(RobolectricTestRunner.class)
public class ChatMessagePacketListenerTest {

	private static final String ALICE = "0123456789abcdef0123456789abcdea";
	private static final String BOB = "0123456789abcdef0123456789abcdeb";

	private static void configureAs(Context c, String jid, String phone) throws Exception {
		String xml = "<?xml version='1.0' encoding='UTF-8'?><config><auth><user>" + phone + "</user><jabberID>" + jid
				+ "</jabberID><srv>messenger.example</srv></auth><openfire><domain>messenger.example</domain><password>pw</password></openfire></config>";
		assertTrue(ZenteraConfigurationManager.saveConfigurationFile(c,
				new MCrypt(ZenteraConfigurationManager.GetNkey(c)).encryptString(xml).getBytes()));
	}

	/**
	 * Shared by all tests because it holds no state: every call returns false, 0L or null
	 * according to its return type.
	 */
	private static final XMPPManager MANAGER = (XMPPManager) Proxy.newProxyInstance(XMPPManager.class.getClassLoader(), new Class<?>[] { XMPPManager.class },
			(proxy, method, args) -> method.getReturnType() == boolean.class ? false : method.getReturnType() == long.class ? 0L : null);

	/**
	 * Resets the app's static singletons and provider, then sets the key that configureAs encrypts
	 * with.
	 */
	@Before
	public void newDevice() throws Exception {
		StandIns.newDevice();
		ZenteraConfigurationManager.setNkey(RuntimeEnvironment.getApplication(), "00112233445566778899aabbccddeeff");
	}

	/** Alice's app writes the text; the server stamps its uid on the way. */
	private static String textFromAlice(Context c, long uid, String text) throws Exception {
		configureAs(c, ALICE, "447400000001");
		long now = System.currentTimeMillis();
		ZenteraUser bob = new ZenteraUser(BOB, "messenger.example", null, "none", null, 3, "447400000002", "447400000002", 0);
		ChatMessageText sent = new ChatMessageText(0, null, null, bob, text, now, now, 5, "messenger.example", 0, null);
		sent.prepareForXML(c);
		// The uid is stamped one millisecond after the send time, as the server would stamp it
		// after the app wrote the message.
		sent.addExtension(new UidExtension(uid, "messenger.example", now + 1, null));
		return sent.toXML().toString();
	}

	/** Bob's app parses the stanza with its providers and hands it to its chat listener. */
	private static boolean receivedByBob(Context c, String xml) throws Exception {
		// This overwrites Alice's configuration, so it must run only after her stanza is already
		// serialized.
		configureAs(c, BOB, "447400000002");
		Method addProviders = ServiceMessages.class.getDeclaredMethod("addProviders");
		addProviders.setAccessible(true);
		addProviders.invoke(Robolectric.buildService(ServiceMessages.class).get());
		Message received = (Message) PacketParserUtils.parseStanza(xml);
		return new ChatMessagePacketListener(c, MANAGER, new LocalNotificator(c)).processPacketWithResult(received, false);
	}

	@Test
	public void textSentByOneUserIsStoredAsIncomingByTheOther() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The angle brackets and ampersand check that escaping in toXML and parsing on Bob's side
		// round-trip the text unchanged.
		assertTrue(receivedByBob(c, textFromAlice(c, 42, "hi <Bob> & co")));

		Cursor row = c.getContentResolver().query(ChatMessageContract.CONTENT_URI, null, "uid = ?", new String[] { "42" }, null);
		assertTrue(row.moveToFirst());
		assertEquals("hi <Bob> & co", row.getString(row.getColumnIndex("text")));
		assertEquals(ALICE, row.getString(row.getColumnIndex("interlocutor_jid")));
		// Only the lowest status bit is checked: a status of 4 passes and 5 fails.
		assertEquals(0, row.getInt(row.getColumnIndex("status")) & 1);
		row.close();
	}

	@Test
	public void readReceiptNamingAnIncomingTextLeavesItIncoming() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		assertTrue(receivedByBob(c, textFromAlice(c, 42, "hi")));
		// Alice reports uid 42 in her domain as displayed, the id of the text Bob just received.
		new DisplayReceivedPacketListener(c, MANAGER).processPacket(PacketParserUtils.parseStanza("<message from='" + ALICE + "@messenger.example/r' to='"
				+ BOB + "@messenger.example'><displayed xmlns='http://toctocapp.com/uid'><uid uid-id='42' uid-dom='messenger.example' when='"
				+ System.currentTimeMillis() + "'/></displayed></message>"));
		// After the receipt the low status bit must still be clear.
		assertEquals(0, StandIns.status(ALICE, "hi") & 1);
	}

	@Test
	public void domainTransferNoticeReadsAsDownloadedOnceMarked() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The notice reports two pending messages and carries uid 43, which the query below uses
		// to find it.
		assertTrue(receivedByBob(c, "<message type='chat' from='" + ALICE + "@messenger.example/r' to='" + BOB + "@messenger.example'>"
				+ "<body>2 messages wait</body><notification xmlns='http://toctocapp.com/notifications'><pending count='2' alias='447400000001'/>"
				+ "</notification>" + new UidExtension(43, "messenger.example", System.currentTimeMillis(), null).toXML() + "</message>"));
		// The row is read back through the joined view, and the cast requires the listener to have
		// stored it as a domain-transfer message.
		ChatMessageDomainTransfer transfer = (ChatMessageDomainTransfer) ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(
				c.getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null, "uid = 43", null, null))[0];
		// setMessagesDownloaded returns the message itself, so the check reads the flag right
		// after setting it.
		assertTrue(transfer.setMessagesDownloaded().areMessagesDownloaded());
	}
}
