/*
 * Checks Utils phone number handling under a country set through ZenteraConfigurationManager:
 * validation, conversion of a locally typed number to E.164 with a leading plus, and the grouped
 * display form built back from a stored E.164 number.
 */
package zentera.application.utilis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.configuration.ZenteraConfigurationManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void typedNumbersTurnToE164InTheChosenCountryAndBackForDisplay() {
		Context c = RuntimeEnvironment.getApplication();
		ZenteraConfigurationManager.setCountry(c, "GB");
		assertTrue(Utils.verifiyPhoneNumber(c, "07400 123456"));
		assertEquals("+447400123456", Utils.phoneToE164(c, "07400 123456"));
		// stored numbers carry no plus
		assertEquals("+44 7400 123456", Utils.E164ToPhone(c, "447400123456"));

		// Switching to IT shows that phoneToE164 follows the country set last; E164ToPhone accepts
		// the number with a plus here and without one in the GB case.
		ZenteraConfigurationManager.setCountry(c, "IT");
		assertEquals("+393123456789", Utils.phoneToE164(c, "312 345 6789"));
		assertEquals("+39 312 345 6789", Utils.E164ToPhone(c, "+393123456789"));

		// Input that is too short or not a number gives false or null rather than throwing.
		assertFalse(Utils.verifiyPhoneNumber(c, "12"));
		assertNull(Utils.phoneToE164(c, "12"));
		assertNull(Utils.E164ToPhone(c, "Anna"));
	}
}
