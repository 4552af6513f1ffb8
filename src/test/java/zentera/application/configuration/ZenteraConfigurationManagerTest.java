/*
 * Checks that a configuration file encrypted with MCrypt under the stored activation key is
 * accepted, saved and read back field by field, while the same XML encrypted under a different key
 * is refused.
 */
package zentera.application.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZenteraConfigurationManagerTest {

	/**
	 * Returns 32 hex characters: a random UUID with its four dashes removed, so each call gives a
	 * different key.
	 */
	private static String newKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	@Test
	public void configurationIsValidUnderTheActivationKeyOnly() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ZenteraConfigurationManager.setNkey(c, newKey());
		// The key is read back through GetNkey, and that value encrypts the file, so the check
		// uses exactly what the manager holds.
		String key = ZenteraConfigurationManager.GetNkey(c);
		String xml = "<?xml version='1.0' encoding='UTF-8'?><config><auth><user>447400123456</user></auth>"
				+ "<openfire><domain>chat.messenger.example</domain><password>secret</password></openfire></config>";

		String file = new MCrypt(key).encryptString(xml);
		assertTrue(ZenteraConfigurationManager.isConfigurationFileValid(c, file));
		assertTrue(ZenteraConfigurationManager.saveConfigurationFile(c, file.getBytes()));
		assertEquals("secret", ZenteraConfigurationManager.getOpenfirePassword(c));
		assertEquals("447400123456", ZenteraConfigurationManager.getPhoneNumber(c));

		// A second random key differs from the stored one, so validation must fail.
		assertFalse(ZenteraConfigurationManager.isConfigurationFileValid(c, new MCrypt(newKey()).encryptString(xml)));
	}
}
