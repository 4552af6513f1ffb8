/*
 * Robolectric tests of the user's own profile. The nickname limit and the photo chain from gallery
 * to picture editor are checked on EditProfileActivity. Status, mood and photo are published to a
 * friend's account. A photo pushed to the server is restored after the local file is deleted. The
 * drawer's first two rows show the profile. MyProfile is a singleton, so profile() resets it by
 * reflection before each use.
 */
package zentera.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.gallery.PicSelectActivity;
import zentera.application.mood.MoodManager;
import zentera.application.mood.MyProfile;
import zentera.application.network.WebAPI;
import zentera.application.ui.gif.GifAnimationDrawable;
import zentera.application.utilis.CompressionManager;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Utils;

/** Profile: nickname and photo, publishing them, restoring the photo, the drawer's rows. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * JUnit applies this rule around every test. otherUser and connectedService are called on this
	 * instance.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	/** This test's profile: MyProfile keeps the first context it was given. */
	private static MyProfile profile(Context c) throws Exception {
		// Clears MyProfile's static instance so that getInstance binds to this test's context and
		// not to one kept from an earlier test.
		Field instance = MyProfile.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return MyProfile.getInstance(c);
	}

	/**
	 * Saves a 120×120 bitmap of a single colour at the profile image URI and returns that URI.
	 */
	private static Uri storedPhoto(Context c, int color) {
		Bitmap image = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		Uri uri = MyProfile.getInstance(c).getProfileImageUri(c);
		assertTrue(ImageManager.SaveImage(c, image, uri));
		return uri;
	}

	/** Runs the app's first phone-book upload for this device, so that the server knows its book. */
	private static void syncPhoneBook(Context c) throws Exception {
		String answer = StandIns.firstContactImport();
		assertTrue(String.valueOf(answer), answer != null && answer.startsWith("200"));
	}

	@Test
	public void nicknameAndGalleryPhotoAreSavedAndATooLongNicknameIsKeptOut() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MyProfile me = profile(c);
		File picked = new File(c.getCacheDir(), "picked.jpg");
		Bitmap image = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		assertTrue(ImageManager.SaveImage(c, image, Uri.fromFile(picked)));
		EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		// A cancelled result with null data comes first, and the screen must keep working after
		// it.
		screen.onActivityResult(1, Activity.RESULT_CANCELED, null); // the camera cancelled before it made a photo file

		EditText nickname = (EditText) screen.findViewById(R.id.my_alias);
		String longest = "Anna Maria of the Seven S"; // alias_max_len characters
		nickname.setText(longest);
		// longest is 25 characters. The appended 26th is rejected, so the text stays unchanged.
		nickname.getText().append("e");
		assertEquals(longest, nickname.getText().toString());

		screen.findViewById(R.id.photo_button).performClick();
		// Item 1 of the photo dialog opens the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery returns the picked file's URI. The screen then starts PicSelectActivity, and
		// its result hands back the extra it was given.
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent editor = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(PicSelectActivity.class.getName(), editor.getComponent().getClassName());
		shadowOf(screen).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("selected-images-gallery-infos",
				editor.getParcelableArrayExtra("selected-images-gallery-infos")));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));

		assertTrue(screen.isFinishing());
		assertEquals(longest, me.getNickname());
		File stored = new File(me.getProfileImageUri(c).getPath());
		// The stored photo must be a byte-for-byte copy of the picked file.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(stored.toPath()));
		// The photo is changed and checked but not yet published.
		assertTrue(me.imageChanged() && me.isMyPhotoChecked() && !me.isImageUpdated());
	}

	@Test
	public void imageDownloadsGoOnAfterOneThrows() throws Exception {
		// The first task throws. The second must still run within 30 seconds, so one failed
		// download does not stop later ones.
		CountDownLatch next = new CountDownLatch(1);
		BaseApplication.IMAGE_EXECUTOR.execute(() -> {
			throw new IllegalStateException("download failed");
		});
		BaseApplication.IMAGE_EXECUTOR.execute(next::countDown);
		assertTrue(next.await(30, TimeUnit.SECONDS));
	}

	@Test
	public void statusMoodAndPhotoArePublishedToAContactWhoHasMyNumber() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The friend's device is activated first, with this user's number in its phone book, and
		// synced. A new device then activates as this user.
		String[] friend = StandIns.activateDevice("447400001302");
		StandIns.phoneBook("+447400001301");
		syncPhoneBook(c);
		StandIns.newDevice();
		StandIns.activateDevice("447400001301");
		List<Message> got = new ArrayList<Message>();
		// The friend's incoming messages are gathered in got. The wait below reads it inside
		// synchronized (got).
		standIns.otherUser(friend, got);
		MyProfile me = profile(c);
		me.setMyStatus("at sea");
		me.setMyMood(MoodManager.Moods.HAPPY);
		storedPhoto(c, 0xff2040a0);
		me.setImageUpdatedValues(false); // as the profile screen leaves a new photo
		me.setImageCheckedValue(true);

		// Publishes status, mood and photo.
		standIns.connectedService().updatePubsub();
		// wait for the three events themselves: the friend also gets the notice that this user joined
		StandIns.waitFor(() -> {
			synchronized (got) {
				String all = got.toString();
				return all.contains("at sea</status>") && all.contains("happy</mood>") && all.contains("<preview-md5");
			}
		});
		String events = got.toString();
		assertTrue(events, events.contains("<status") && events.contains("at sea</status>"));
		assertTrue(events, events.contains("happy</mood>"));
		assertTrue(events, events.contains("<preview") && events.contains("<preview-md5"));
		// All three are marked published after the events arrive.
		assertTrue(me.isStatusUpdated() && me.isMoodUpdated() && me.isImageUpdated());
	}

	@Test
	public void photoKeptByTheServerIsRestoredAfterANewInstall() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		StandIns.activateDevice("447400001401");
		MyProfile me = profile(c);
		Uri photo = storedPhoto(c, 0xffa04020);
		// The server receives the compressed bytes and their MD5. Restoring must give back the
		// original jpeg.
		byte[] jpeg = Files.readAllBytes(new File(photo.getPath()).toPath()), pushed = CompressionManager.compress(jpeg);
		assertEquals(200, WebAPI.pushMyProfileImage(c, pushed, Utils.generateMD5(pushed)));
		assertTrue(new File(photo.getPath()).delete()); // a new install: no photo, none checked

		// Connecting starts the photo check. Once it is marked checked, the file has to match the
		// pushed photo.
		standIns.connectedService();
		StandIns.waitFor(me::isMyPhotoChecked);
		assertArrayEquals(jpeg, Files.readAllBytes(new File(photo.getPath()).toPath()));
	}

	@Test
	public void drawerShowsNicknameNumberPhotoMoodAndStatus() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		StandIns.activateDevice("447400001501");
		MyProfile me = profile(c);
		me.setNickname("Anna");
		me.setMyStatus("at sea");
		me.setMyMood(MoodManager.Moods.HAPPY);
		storedPhoto(c, 0xff20a040);

		MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.main_left_drawer);
		// Drawer row 0 is the profile and row 1 is status with mood.
		View profileRow = drawer.getAdapter().getView(0, null, drawer), statusRow = drawer.getAdapter().getView(1, null, drawer);
		assertEquals("Anna", ((TextView) profileRow.findViewById(R.id.personal_nikname)).getText().toString());
		assertEquals(ZenteraConfigurationManager.getDisplayPhoneNumber(c), ((TextView) profileRow.findViewById(R.id.my_phone_number)).getText().toString());
		// Only digits are compared, so the formatting of the display number does not matter.
		assertTrue(((TextView) profileRow.findViewById(R.id.my_phone_number)).getText().toString().replaceAll("[^0-9]", "").endsWith("7400001501"));
		assertTrue(((ImageView) profileRow.findViewById(R.id.personal_profile_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals("at sea", ((TextView) statusRow.findViewById(R.id.status)).getText().toString());
		// The mood icon is an animated GIF drawable.
		assertTrue(((ImageView) statusRow.findViewById(R.id.mood_icon)).getDrawable() instanceof GifAnimationDrawable);
	}
}
