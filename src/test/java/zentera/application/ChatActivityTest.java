package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.chat.extensions.UidExtension;
import zentera.application.chat.messages.ChatMessageText;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	private static final String ALICE = "0123456789abcdef0123456789abcdea";
	private static final String BOB = "0123456789abcdef0123456789ab0b01";
	private static final String CAROL = "0123456789abcdef0123456789ab0b02";

	private static void configureAsAlice(Context c) throws Exception {
		ZenteraConfigurationManager.setNkey(c, "00112233445566778899aabbccddeeff");
		String xml = "<?xml version='1.0' encoding='UTF-8'?><config><auth><user>447400000001</user><jabberID>" + ALICE
				+ "</jabberID><srv>messenger.example</srv></auth><openfire><domain>messenger.example</domain></openfire></config>";
		ZenteraConfigurationManager.saveConfigurationFile(c, new MCrypt(ZenteraConfigurationManager.GetNkey(c)).encryptString(xml).getBytes());
	}

	@Test
	public void typedTextIsStoredAsOutgoingAndSentOverXmpp() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		configureAsAlice(c);
		ZenteraUser bob = new ZenteraUser(BOB, "messenger.example", null, "none", null, 3, "Bob", "447400000002", 0);
		bob.saveInDatabase(c);

		// the bound messages service records what it would write on the XMPP connection
		final List<Stanza> sent = new ArrayList<Stanza>();
		ServiceMessages service = Robolectric.buildService(ServiceMessages.class).get();
		ServiceMessages.IMessageService binder = service.new IMessageService() {
			@Override
			public void sendPacket(Stanza packet) {
				synchronized (sent) {
					sent.add(packet);
				}
			}
		};
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(c, ServiceMessages.class), binder);

		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
				new Intent(c, ChatActivity.class).putExtra(ActivitiesContract.EXTRA_CHATTABLE, bob)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) activity.findViewById(R.id.emoji_result_view)).setText("hello Bob");
		activity.findViewById(R.id.chat_send_button).performClick();

		for (int i = 0; i < 250 && sent.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, sent.size());
		ChatMessageText message = (ChatMessageText) sent.get(0);
		assertEquals("hello Bob", message.getBody());
		assertEquals(BOB + "@" + bob.getChatDomain(), message.getTo());

		Cursor row = c.getContentResolver().query(ChatMessageContract.CONTENT_URI, null, "interlocutor_jid = ?", new String[] { BOB }, null);
		assertTrue(row.moveToFirst());
		assertEquals("hello Bob", row.getString(row.getColumnIndex("text")));
		assertTrue((row.getInt(row.getColumnIndex("status")) & 1) != 0);
		row.close();
		assertEquals(1, activity.getMessagesBaseAdapter().getCount());
		assertEquals("", ((TextView) activity.findViewById(R.id.emoji_result_view)).getText().toString());
	}

	@Test
	public void historyInTheServersAnswerIsShownInAnEmptyChat() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		configureAsAlice(c);
		ZenteraUser carol = new ZenteraUser(CAROL, "messenger.example", null, "none", null, 3, "Carol", "447400000003", 0);
		carol.saveInDatabase(c);
		ServiceMessages service = Robolectric.buildService(ServiceMessages.class).get();
		Method addProviders = ServiceMessages.class.getDeclaredMethod("addProviders");
		addProviders.setAccessible(true);
		addProviders.invoke(service);
		// the server's answer to the history request holds one message Carol sent earlier
		final Stanza history = PacketParserUtils.parseStanza("<iq type='result' id='h1'><msg-repo xmlns='http://toctocapp.com/msg-repo'><list count='1'>"
				+ "<message from='" + CAROL + "@messenger.example/r' to='" + ALICE + "@messenger.example' type='chat' id='1000'><body>old news</body>"
				+ new UidExtension(77, "messenger.example", 1001, null).toXML() + "</message></list></msg-repo></iq>");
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
		for (int i = 0; i < 250 && (row == null || !row.moveToFirst()); i++) {
			Thread.sleep(20);
			row = c.getContentResolver().query(ChatMessageContract.CONTENT_URI, null, "uid = 77", null, null);
		}
		assertEquals("old news", row.getString(row.getColumnIndex("text")));
		assertEquals(CAROL, row.getString(row.getColumnIndex("interlocutor_jid")));
	}
}
