/*
 * Checks that a uid-properties push stores a like only when the handler can place its sender. The
 * test sets a fixed key, saves a configuration encrypted under it that names ME, and registers the
 * chat service's providers. It then parses a push carrying two likes for message 7 and hands it to
 * the handler with an inert manager. Afterwards exactly one row for message 7 must exist, and it
 * must belong to ME.
 */
package zentera.application.chat.iqRequestHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.chat.messages.contract.PropertiesContract;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;

@RunWith(RobolectricTestRunner.class)
public class UidPropertiesHandlerTest {

	private static final String ME = "0123456789abcdef0123456789abcdea";
	private static final String STRANGER = "0123456789abcdef0123456789abcdeb";

	@Test
	public void pushFromUnknownSenderWithoutPhoneIsNotStored() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The key is set first because the configuration below is encrypted under whatever GetNkey
		// returns.
		ZenteraConfigurationManager.setNkey(c, "00112233445566778899aabbccddeeff");
		String conf = "<?xml version='1.0' encoding='UTF-8'?><config><auth><user>447400000001</user><jabberID>" + ME
				+ "</jabberID><srv>messenger.example</srv></auth><openfire><domain>messenger.example</domain><password>pw</password></openfire></config>";
		assertTrue(ZenteraConfigurationManager.saveConfigurationFile(c,
				new MCrypt(ZenteraConfigurationManager.GetNkey(c)).encryptString(conf).getBytes()));
		// addProviders is private, so it is called by reflection on a service that is built but
		// never created. It runs before parsing so the stanza below is read with the app's
		// providers.
		Method addProviders = ServiceMessages.class.getDeclaredMethod("addProviders");
		addProviders.setAccessible(true);
		addProviders.invoke(Robolectric.buildService(ServiceMessages.class).get());

		// my own like comes first, then one from a sender the app cannot create (no phn)
		IQ iq = (IQ) PacketParserUtils.parseStanza("<iq type='set' id='p1' from='messenger.example'>"
				+ "<uid-properties xmlns='http://toctocapp.com/uid-properties'>"
				+ "<p n='like' uid-id='7' uid-dom='messenger.example' when='5' cwhen='5' who='" + ME + "'><v>1</v></p>"
				+ "<p n='like' uid-id='7' uid-dom='messenger.example' when='6' cwhen='6' who='" + STRANGER + "'><v>1</v></p>"
				+ "</uid-properties></iq>");
		// The proxy answers each XMPPManager call by return type: false for boolean, 0L for long
		// and null for anything else.
		XMPPManager manager = (XMPPManager) Proxy.newProxyInstance(XMPPManager.class.getClassLoader(), new Class<?>[] { XMPPManager.class },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? false : method.getReturnType() == long.class ? 0L : null);
		new UidPropertiesHandler(c, manager, new LocalNotificator(c)).handleIQRequest(iq);

		// Two likes for message 7 arrive, at when 5 from ME and at when 6 from STRANGER. Only one
		// row may remain, the first.
		Cursor rows = c.getContentResolver().query(PropertiesContract.CONTENT_URI, null, "uidMessage = 7", null, null);
		assertEquals(1, rows.getCount());
		assertTrue(rows.moveToFirst());
		assertEquals(ME, rows.getString(rows.getColumnIndex("jabberid")));
		rows.close();
	}
}
