/*
 * Checks that asking for messages older than a given one marks that message as the first of its
 * conversation when the server answers with an empty list. The server side is a dynamic proxy of
 * the XMPPManager interface that hands back a canned reply stanza. That stanza is parsed only
 * after the service's private addProviders has run.
 */
package zentera.application.chat.service;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.chat.messages.ChatMessageText;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;

@RunWith(RobolectricTestRunner.class)
public class IQServiceTest {

	@Test
	public void emptyHistoryReplyMarksTheOldestMessageFirst() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ZenteraConfigurationManager.setNkey(c, "00112233445566778899aabbccddeeff");
		Method addProviders = ServiceMessages.class.getDeclaredMethod("addProviders");
		addProviders.setAccessible(true);
		// addProviders is private, so it is reached by reflection on a service built by
		// Robolectric, and it runs before parseStanza reads the msg-repo element of the reply.
		addProviders.invoke(Robolectric.buildService(ServiceMessages.class).get());
		final Object reply = PacketParserUtils.parseStanza("<iq type='result' id='h1'>"
				+ "<msg-repo xmlns='http://toctocapp.com/msg-repo'><list count='0'/></msg-repo></iq>");
		// Answers sendIQForResult with the canned reply, any method returning boolean with false
		// and every other method with null; a method returning another primitive type would throw
		// when that null is unboxed.
		XMPPManager manager = (XMPPManager) Proxy.newProxyInstance(XMPPManager.class.getClassLoader(), new Class<?>[] { XMPPManager.class },
				(proxy, method, args) -> method.getName().equals("sendIQForResult") ? reply : method.getReturnType() == boolean.class ? false : null);
		ZenteraUser bob = new ZenteraUser("0123456789abcdef0123456789abcdeb", "messenger.example", null, "none", null, 3, "447400000002", "447400000002", 0);
		ChatMessageText oldest = new ChatMessageText(9, "messenger.example", null, bob, "hi", 1000, 1000, 0, "messenger.example", 0, null);
		new IQService(manager).sendIQForLastPreviuos(c, oldest);
		// The reply lists zero messages, so nothing older exists and the passed message itself
		// must now be flagged as first.
		assertTrue(oldest.isFirst());
	}
}
