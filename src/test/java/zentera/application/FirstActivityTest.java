/*
 * Drives the start flow: routing a new install to registration, then configuration download, then
 * the main tabs; PIN requests by call and then by support mail; ship discovery over NSD; migration
 * of a legacy database; and the start-time resets. The tests build activities with Robolectric and
 * read what they started through their shadows. They use StandIns.waitFor wherever a result
 * arrives after the triggering call has returned. Looper time is advanced by hand so that timed
 * steps run without real waiting.
 */
package zentera.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.database.DatabaseHelper;
import zentera.application.network.WebAPI;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

	/**
	 * A new StandIns rule wraps each test. The tests also use its static helpers: waitFor,
	 * activate, log and newDevice.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	/**
	 * A lambda can't assign a local variable, so the one-element array hands the started intent
	 * out of the polled condition. Each getNextStartedActivity call takes the next intent off the
	 * shadow's queue.
	 */
	private static Intent nextStarted(Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		StandIns.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		return next[0];
	}

	/**
	 * Builds a fresh FirstActivity and returns the class name of the first screen it opens.
	 */
	private static String launch() throws Exception {
		return nextStarted(Robolectric.buildActivity(FirstActivity.class).setup().get()).getComponent().getClassName();
	}

	@Test
	public void startRoutesANewInstallToRegistrationThenDownloadsTheConfigurationThenOpensMainTabs() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the manifest requests, so the start flow doesn't stop at a
		// permission request on either launch.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		assertEquals(RegistrationActivity.class.getName(), launch());

		// registered, the configuration not downloaded yet
		String[] stored = new String[2];
		// activate fills stored, and stored[0] is saved as the nkey. Together with the phone
		// number, this makes the device count as registered without a configuration file.
		StandIns.activate("447400001101", stored);
		ZenteraConfigurationManager.setNkey(app, stored[0]);
		ZenteraConfigurationManager.setPreferenceStringValues(app, "phone_number_key", "447400001101");
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		// The download ends by showing a dialog with the completed message. The wait also checks
		// the message, so an earlier dialog doesn't end it.
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.get_configuration_completed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertTrue(ZenteraConfigurationManager.configurationFileExistes(app));
		// Confirming the dialog is what moves the start on to the main tabs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainTabsActivity.class.getName(), nextStarted(first).getComponent().getClassName());
		assertEquals("447400001101", ZenteraConfigurationManager.getPhoneNumber(app));

		// With the configuration file now present, a new start goes straight to the main tabs.
		assertEquals(MainTabsActivity.class.getName(), launch());
	}

	/** A Timer whose tasks run on the main looper, after the delay by Robolectric's clock. */
	private static class ClockTimer extends Timer {
		/**
		 * The timer's own thread is a daemon, so it can't keep the test JVM alive; the overridden
		 * schedule below never gives it work.
		 */
		ClockTimer() {
			super(true);
		}

		@Override
		public void schedule(TimerTask task, long delay) {
			// A TimerTask is a Runnable, so it is posted as is. It runs on the main thread only
			// once the test advances the looper clock by delay ms.
			new Handler(Looper.getMainLooper()).postDelayed(task, delay);
		}
	}

	private static int calls(String phone) {
		// The -1 limit keeps trailing empty parts, so n occurrences always split into n + 1 parts.
		// For example, a log holding the phrase twice, the second time at its very end, gives 3
		// parts and a count of 2.
		return StandIns.log().split("Call to \\+" + phone + ": PIN", -1).length - 1;
	}

	@Test
	public void pinIsAskedByCallTwiceThenByMailToSupport() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The number is registered first, so the activation screen has a number to ask PINs for.
		assertEquals(200, WebAPI.Register(app, "+447400001201"));
		ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class,
				new Intent(app, ActivationActivity.class).putExtra("extra-phone-number", "447400001201")).setup().get();
		// the screen's Timer runs by the wall clock: its first stage is put on Robolectric's clock instead
		Field timer = ActivationActivity.class.getDeclaredField("requestCallTimer");
		timer.setAccessible(true);
		((Timer) timer.get(activation)).cancel();
		timer.set(activation, new ClockTimer());
		Class<?> stage = Class.forName(ActivationActivity.class.getName() + "$CallMeTimerTask");
		// CallMeTimerTask is an inner class, so its constructor takes the enclosing activity
		// before its int stage argument.
		Constructor<?> firstStage = stage.getDeclaredConstructor(ActivationActivity.class, int.class);
		firstStage.setAccessible(true);
		((Timer) timer.get(activation)).schedule((TimerTask) firstStage.newInstance(activation, 1), app.getResources().getInteger(R.integer.activation_call_timeout));

		Button callMe = activation.findViewById(R.id.call_me_button);
		String[] labels = { app.getString(R.string.call_me), app.getString(R.string.call_me_again) };
		// Two rounds: after each 60 s of looper time the button shows call_me, then call_me_again.
		// Each click must add at least one logged call to the number.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			assertEquals(labels[i], callMe.getText().toString());
			int before = calls("447400001201");
			callMe.performClick();
			StandIns.waitFor(() -> calls("447400001201") > before);
			assertTrue(calls("447400001201") > before);
		}
		// A third wait of the same length turns the button into the support request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(app.getString(R.string.support_request), callMe.getText().toString());
		callMe.performClick();
		// The started intent carries the mail in EXTRA_INTENT, the way a chooser intent wraps its
		// target.
		Intent mail = shadowOf(activation).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { app.getString(R.string.support_address) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("PIN CODE REQUEST FOR "));
	}

	/** On API 20 and above the ship discovery goes through NsdManager, this same path. */
	@Test
	public void shipFoundByNsdOnWifiSetsTheWebHost() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active, connected Wi-Fi network is set before the screen starts. The screen must then
		// have registered exactly one discovery listener for the service type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		NsdManager nsd = (NsdManager) registration.getSystemService(Context.NSD_SERVICE);
		assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_zentera._tcp.").size());

		NsdServiceInfo ship = new NsdServiceInfo();
		ship.setServiceName("ship");
		ship.setServiceType("_zentera._tcp.");
		ship.setHost(InetAddress.getByName("10.20.0.7"));
		ship.setPort(25000);
		// The test calls both NSD callbacks by hand. A resolve listener exists only if the screen
		// asked to resolve the service it was told about.
		shadowOf(nsd).getDiscoveryListeners("_zentera._tcp.").get(0).onServiceFound(ship);
		shadowOf(nsd).getResolveListeners(ship).get(0).onServiceResolved(ship);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the resolved host goes into the base URL, as HTTPS with the /v2/ path; the port set
		// above does not appear in it.
		assertEquals("https://10.20.0.7/v2/", ZenteraConfigurationManager.getHTTPBaseURL(app));
		assertEquals(View.VISIBLE, registration.findViewById(R.id.ship_layout).getVisibility());
	}

	@Test
	public void legacyDatabaseIsMigratedAndTheStartSkipsRegistration() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Builds the legacy database as a key/value table at version 49, holding an nkey, a phone
		// number and a country ISO code.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bgphoneDB2"), null);
		old.execSQL("CREATE TABLE bgphone_data (chiave TEXT, valore TEXT)");
		old.execSQL("INSERT INTO bgphone_data VALUES ('nkey', '00112233445566778899aabbccddeeff'), ('phoneNumber', '393400000001'), ('selectedIso', 'IT')");
		old.setVersion(49);
		old.close();
		// the app as it is after the update: its own database not made yet
		DatabaseHelper.getInstance(app).close();
		app.deleteDatabase(DatabaseHelper.DATABASE_NAME);
		StandIns.newDevice();

		ShadowActivity first = shadowOf(Robolectric.buildActivity(FirstActivity.class).setup().get());
		// registered: the start goes on to the configuration download, which first asks for permissions
		StandIns.waitFor(() -> first.getLastRequestedPermission() != null);
		assertNotNull(first.getLastRequestedPermission());
		assertEquals("00112233445566778899aabbccddeeff", ZenteraConfigurationManager.GetNkey(app));
		assertEquals("393400000001", ZenteraConfigurationManager.getPreferenceStringValue(app, "phone_number_key", null));
		assertEquals("IT", ZenteraConfigurationManager.getCountry(app));
	}

	@Test
	public void startCopiesTheWaitToneAndResetsAHostFoundOnAnotherNetwork() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Remembers a web host together with a last IP on a different address. After the start,
		// the base URL must be back to the default.
		ZenteraConfigurationManager.setPreferenceStringValues(app, "last_web_server", "10.20.0.7");
		ZenteraConfigurationManager.setPreferenceStringValues(app, "last-ip", "/10.20.0.99");
		File tone = new File(app.getFilesDir(), "wait_tone_file_name.wav");
		// The tone file is removed first, so the comparison below checks a copy made by this
		// onCreate.
		tone.delete();

		((BaseApplication) app).onCreate();
		// The copied file must match the raw resource byte for byte.
		assertArrayEquals(app.getResources().openRawResource(R.raw.camp_morning_coffee).readAllBytes(), Files.readAllBytes(tone.toPath()));
		assertEquals(ZenteraConfigurationManager.getHTTPBaseURLDefault(), ZenteraConfigurationManager.getHTTPBaseURL(app));
	}

	@Test
	public void registeredWithoutConfigurationAsksForMandatoryPermissionsBeforeTheDownload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ZenteraConfigurationManager.setNkey(app, "00112233445566778899aabbccddeeff");
		ZenteraConfigurationManager.setPreferenceStringValues(app, "phone_number_key", "447400000001");

		FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
		ShadowActivity first = shadowOf(activity);
		// Waits up to 250 rounds of 20 ms plus a looper idle, about 5 s, for the start to request
		// permissions.
		for (int i = 0; i < 250 && first.getLastRequestedPermission() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(first.getLastRequestedPermission());
		assertTrue(Arrays.asList(first.getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.READ_CONTACTS));

		// denied for good (no rationale left): the start screen ends instead of asking again and again
		activity.onRequestPermissionsResult(17, new String[] { Manifest.permission.READ_CONTACTS },
				new int[] { PackageManager.PERMISSION_DENIED });
		// The callback is followed by no looper idle, so finish has to be called within
		// onRequestPermissionsResult itself.
		assertTrue(activity.isFinishing());
	}
}
