package zentera.application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import zentera.application.configuration.ZenteraConfigurationManager;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

	@Test
	public void registeredWithoutConfigurationAsksForMandatoryPermissionsBeforeTheDownload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ZenteraConfigurationManager.setNkey(app, "00112233445566778899aabbccddeeff");
		ZenteraConfigurationManager.setPreferenceStringValues(app, "phone_number_key", "447400000001");

		ShadowActivity first = shadowOf(Robolectric.buildActivity(FirstActivity.class).setup().get());
		for (int i = 0; i < 250 && first.getLastRequestedPermission() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(first.getLastRequestedPermission());
		assertTrue(Arrays.asList(first.getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.READ_CONTACTS));
	}
}
