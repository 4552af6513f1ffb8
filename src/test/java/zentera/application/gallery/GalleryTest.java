/*
 * Exercises the app's media screens under Robolectric with files, metadata and a media store that
 * the tests build themselves. The video editor's trim handles are dragged with synthetic touch
 * events, and the chat's capture-and-edit flow is followed until the other user receives the video
 * message. The viewers, the media grid, the profile picture screen and the gallery picker are
 * checked through the intents they start or return. Asynchronous loading is awaited by draining
 * the main looper or by polling with StandIns.waitFor.
 */
package zentera.application.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import zentera.application.ActivitiesContract;
import zentera.application.ChatActivity;
import zentera.application.GalleryActivity;
import zentera.application.ImagesViewerActivity;
import zentera.application.MediaActivity;
import zentera.application.ProfileImageActivity;
import zentera.application.VideoPlayingActivity;
import zentera.application.chat.messages.ChatMessageImage;
import zentera.application.chat.messages.ChatMessageVideo;
import zentera.application.network.WebAPI;
import zentera.application.ui.gallery.items.Album;
import zentera.application.R;
import zentera.application.StandIns;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ZenteraUser;
import zentera.application.gallery.utils.GalleryItemInfo;
import zentera.application.gallery.video.VideoEditInfo;
import zentera.application.ui.chat.ChatVideoWidget;
import zentera.standin.DeviceCodecs;
import zentera.standin.StandInServers;

/** The gallery: picking media, trimming a video, the viewers, a contact's media and profile picture. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * A JUnit rule around every test; only the camera video test uses its otherUser and
	 * connectedService, the rest rely on static StandIns helpers.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	/**
	 * Grants every permission the app's manifest requests through the shadow application, so
	 * permission checks pass, and returns the application context.
	 */
	private static Context grantedApp() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		return c;
	}

	/** A clip as the device's camera records it (see DeviceCodecs): {@code seconds} of frames. */
	private static Uri recordedClip(int seconds) throws Exception {
		File clip = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "VID_" + seconds + ".mp4");
		// The file is zero bytes, one FRAME-sized block per frame, with seconds × 1,000,000 µs /
		// FRAME_US frames worked out in long before the cast; at the 25 frames a second noted
		// below, 8 s gives 200 frames.
		Files.write(clip.toPath(), new byte[(int) (seconds * 1000000L / DeviceCodecs.FRAME_US) * DeviceCodecs.FRAME]);
		// what the device's retriever reads of it: its size, length and middle frame (the thumbnail)
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(DeviceCodecs.WIDTH));
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(DeviceCodecs.HEIGHT));
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
		// Frame times are in microseconds, unlike the duration in milliseconds above, so seconds ×
		// 500,000 is the middle: 4,000,000 µs for an 8 s clip.
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), seconds * 500000L,
				Bitmap.createBitmap(DeviceCodecs.WIDTH, DeviceCodecs.HEIGHT, Bitmap.Config.ARGB_8888));
		return Uri.fromFile(clip);
	}

	/**
	 * Searches depth-first with the root checked first, and returns the first view of the type or
	 * null when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Drags a handle of the editor's timeline from one fraction of the clip to another. */
	private static void drag(View timeline, float from, float to) {
		// Handles are 12 dp at each end, so fractions run across the width minus two handles: a
		// 400 px timeline at density 1 gives a span of 376, and fraction 0.4 lands at 12 + 150.4 =
		// 162.4.
		float handle = 12 * timeline.getResources().getDisplayMetrics().density, span = timeline.getWidth() - 2 * handle;
		// The press lands where a handle sits, at 0 for the start handle or 1 for the end handle,
		// followed by one move and a release at the target; every event is at y 5 and time 0.
		timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, handle + from * span, 5, 0));
		timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, handle + to * span, 5, 0));
		timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, handle + to * span, 5, 0));
	}

	/** The video editor opened with {@code request}, on a clip of 8 s. */
	private static VideoEditorActivity editor(Intent request) {
		VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, request).setup().get();
		// The shadow VideoView reports 8000 ms, the length of the clips the tests open, so
		// fraction 0.4 corresponds to 3200 ms.
		shadowOf((VideoView) editor.findViewById(R.id.video)).setDuration(8000);
		return editor;
	}

	@Test
	public void trimTooShortIsRefusedAndAGoodOneReturnsWithItsCaption() throws Exception {
		grantedApp();
		VideoEditorActivity editor = editor(new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class)
				.putExtra(ActivitiesContract.EXTRA_VIDEO_EDIT_INFO, new VideoEditInfo(recordedClip(8))));
		View timeline = editor.findViewById(R.id.video_timeline_view);
		// Start to 0.4 (3.2 s) and end to 0.5 (4 s) keeps only 0.8 s, which confirm must refuse
		// with a dialog while the editor stays open.
		drag(timeline, 0f, 0.4f);
		drag(timeline, 1f, 0.5f);
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(editor.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The end handle now sits at 0.5 and moves to 0.75, giving 3.2 s to 6 s, or 2.8 s, which
		// is accepted.
		drag(timeline, 0.5f, 0.75f);
		((EditText) editor.findViewById(R.id.emoji_result_view)).setText("the sea");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		VideoEditInfo info = shadowOf(editor).getResultIntent().getParcelableExtra(ActivitiesContract.EXTRA_VIDEO_EDIT_INFO);
		// A 2 ms tolerance absorbs the rounding of touch positions to times.
		assertEquals(3200, info.start, 2);
		assertEquals(6000, info.end, 2);
		assertEquals("the sea", info.caption);
	}

	@Test
	public void videoFromTheCameraTrimmedTo2To6SecondsReachesTheOtherUser() throws Exception {
		Context c = grantedApp();
		DeviceCodecs.install();
		// The other user is activated first and this device second; bob[0] then serves as the
		// other user's id in the local record.
		final String[] bob = StandIns.activate("447400000951", new String[2]);
		StandIns.activateDevice("447400000952");
		final List<Message> bobGot = new ArrayList<Message>();
		// Messages the other user receives are collected into bobGot, which video() scans.
		standIns.otherUser(bob, bobGot);
		ZenteraUser bobUser = new ZenteraUser(bob[0], StandInServers.LOCATION, null, "none", null, 3, "Bob", "447400000951", 0);
		bobUser.saveInDatabase(c);
		standIns.connectedService();

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(c, ChatActivity.class)
				.putExtra(ActivitiesContract.EXTRA_CHATTABLE, bobUser)).setup().get();
		// The chat's video widget is found by type anywhere in the window, and its media icon
		// starts the camera for a result.
		find(chat.getWindow().getDecorView(), ChatVideoWidget.class).findViewById(R.id.chat_media_icon).performClick();
		Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		// Feeds an 8 s clip back as the camera result; the chat then starts the editor, whose
		// intent is the next one taken.
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(recordedClip(8)));

		Intent edit = shadowOf(chat).getNextStartedActivityForResult().intent;
		VideoEditorActivity editor = editor(edit);
		View timeline = editor.findViewById(R.id.video_timeline_view);
		// Start to 0.25 and end to 0.75 of 8 s gives 2 s to 6 s.
		drag(timeline, 0f, 0.25f);
		drag(timeline, 1f, 0.75f);
		((EditText) editor.findViewById(R.id.emoji_result_view)).setText("at the harbour");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		// The editor's result is handed back to the chat as the answer to the edit request.
		shadowOf(chat).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		// Polls until the other user holds a transferVideo message, then video() is called again
		// for the assertions.
		StandIns.waitFor(() -> video(bobGot) != null);
		String xml = video(bobGot);
		assertNotNull(xml);
		assertTrue(xml, xml.contains("at the harbour"));
		// 2 s to 6 s at 25 frames a second, both ends included, re-encoded by the app's MediaController
		assertTrue(xml, xml.contains("<size>" + 101 * DeviceCodecs.FRAME + "</size>"));
		assertTrue(xml, xml.contains("<lenght>4000</lenght>"));
	}

	private static String video(List<Message> got) {
		// Scans under the list's monitor and returns the XML of the first message whose XML
		// mentions transferVideo, or null.
		synchronized (got) {
			for (Message m : got)
				if (m.toXML().toString().contains("transferVideo"))
					return m.toXML().toString();
		}
		return null;
	}

	private static final String BOB = "0123456789abcdef0123456789ab0b01";

	/**
	 * Builds the other user with the fixed id and saves it in the database before any media or
	 * screen refers to it.
	 */
	private static ZenteraUser bob(Context c) throws Exception {
		ZenteraUser bob = new ZenteraUser(BOB, "messenger.example", null, "none", null, 3, "Bob", "447400000002", 0);
		bob.saveInDatabase(c);
		return bob;
	}

	private static Uri mediaFile(String name, Bitmap.CompressFormat format) throws Exception {
		// The content is always a 40 by 30 image at quality 90 in the given format; a .mp4 name
		// only labels the file.
		File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		}
		return Uri.fromFile(file);
	}

	/** An image, then a video, received from Bob and downloaded; returns their ids, oldest first. */
	private static long[] receivedMedia(Context c, ZenteraUser from) throws Exception {
		// The image is dated 2 s ago and the video 1 s ago, so the image is the older one, which
		// the grid test relies on.
		long now = System.currentTimeMillis();
		ChatMessageImage image = new ChatMessageImage(11, "messenger.example", null, from, "a photo", now - 2000, now - 2000, 0, "messenger.example",
				"0a", mediaFile("IMG_1.jpg", Bitmap.CompressFormat.JPEG), 100, (short) 1, 40, 30, new byte[] { 1 }, 0, null);
		image.saveInDatabase(c);
		ChatMessageVideo video = new ChatMessageVideo(12, "messenger.example", null, from, "a clip", now - 1000, now - 1000, 0, "messenger.example",
				"0b", mediaFile("VID_1.mp4", Bitmap.CompressFormat.PNG), 100, (short) 1, 40, 30, new byte[] { 1 }, 4000, -1, -1, 0, null);
		video.saveInDatabase(c);
		return new long[] { image.getId(), video.getId() };
	}

	@Test
	public void viewerSharesAnImageAsAnImageAndAVideoAsAVideo() throws Exception {
		Context c = grantedApp();
		long[] ids = receivedMedia(c, bob(c));
		Bundle bundle = new Bundle();
		// Start index 1 opens the viewer on the video, the second id.
		bundle.putLongArray("extra-message-ids-array", ids);
		ImagesViewerActivity viewer = Robolectric.buildActivity(ImagesViewerActivity.class, new Intent(c, ImagesViewerActivity.class)
				.putExtra("extra-generic-bundle", bundle).putExtra("extra-start-index", 1)).setup().get();
		// Pages load asynchronously, so this waits until the pager holds both.
		StandIns.waitFor(() -> ((ViewPager) viewer.findViewById(R.id.images_view_pager)).getAdapter().getCount() == 2);
		String[] types = new String[2];
		for (int page = 0; page < 2; page++) {
			((ViewPager) viewer.findViewById(R.id.images_view_pager)).setCurrentItem(page);
			viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_image));
			// The started activity wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser
			// does, and its stream and type are checked.
			Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
			types[page] = share.getType();
		}
		// Sorting makes the check independent of page order, since image/jpeg sorts before
		// video/mp4.
		java.util.Arrays.sort(types);
		assertEquals("image/jpeg video/mp4", types[0] + " " + types[1]);
	}

	@Test
	public void videoPlayerSharesTheVideoUnlessItMayNot() throws Exception {
		Context c = grantedApp();
		Uri clip = mediaFile("VID_2.mp4", Bitmap.CompressFormat.PNG);
		VideoPlayingActivity player = Robolectric.buildActivity(VideoPlayingActivity.class, new Intent(c, VideoPlayingActivity.class)
				.putExtra("video-uri", clip.toString())).setup().get();
		assertTrue(shadowOf(player).getOptionsMenu().findItem(R.id.menu_submenu).isVisible());
		player.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_video));
		Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", share.getType());
		// The shared stream is the same URI the player was given as a string.
		assertEquals(clip, share.getParcelableExtra(Intent.EXTRA_STREAM));

		VideoPlayingActivity secret = Robolectric.buildActivity(VideoPlayingActivity.class, new Intent(c, VideoPlayingActivity.class)
				.putExtra("video-uri", clip.toString()).putExtra("can-share", false)).setup().get();
		// With can-share false, the submenu is hidden and nothing can be shared.
		assertFalse(shadowOf(secret).getOptionsMenu().findItem(R.id.menu_submenu).isVisible());
	}

	@Test
	public void mediaGridOpensTheViewerAtTheTappedItem() throws Exception {
		Context c = grantedApp();
		ZenteraUser bob = bob(c);
		long[] ids = receivedMedia(c, bob);
		ArrayList<ZenteraUser> chattables = new ArrayList<ZenteraUser>();
		chattables.add(bob);
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class, new Intent(c, MediaActivity.class)
				.putParcelableArrayListExtra("extra-chattable-array-list", chattables).putExtra("extra-contact", new Contact("Bob", 10))).setup().get();
		GridView grid = (GridView) media.findViewById(R.id.last_week_grid_view);
		// Waits until both received items have loaded into the last-week grid.
		StandIns.waitFor(() -> grid.getAdapter().getCount() == 2);
		// newest first: the video, then the image
		grid.getAdapter().getView(1, null, grid).performClick();
		Intent viewer = shadowOf(media).getNextStartedActivity();
		assertEquals(ImagesViewerActivity.class.getName(), viewer.getComponent().getClassName());
		long[] shown = viewer.getBundleExtra("extra-generic-bundle").getLongArray("extra-message-ids-array");
		// The test only requires that the start index points at the image, ids[0], whatever order
		// the array has.
		assertEquals(ids[0], shown[viewer.getIntExtra("extra-start-index", -1)]);
	}

	@Test
	public void contactsFullProfilePictureIsDownloadedAndShown() throws Exception {
		Context c = grantedApp();
		// This device is first activated as the contact so that it can upload that contact's
		// profile picture.
		String[] bob = StandIns.activateDevice("447400000961");
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// A 300 by 300 JPEG, compressed by CompressionManager, is uploaded with an HTTP 200
		// expected; the string passed with it reappears in the user record below.
		assertEquals(200, WebAPI.pushMyProfileImage(c, zentera.application.utilis.CompressionManager.compress(jpeg.toByteArray()), "00ff"));
		// A new device, activated under another number, now views the contact.
		StandIns.newDevice();
		StandIns.activateDevice("447400000962");
		ZenteraUser bobUser = new ZenteraUser(bob[0], StandInServers.LOCATION, null, "none", "00ff", 3, "Bob", "447400000961", 0);
		bobUser.saveInDatabase(c);
		// Only a 50 by 50 image is saved locally before the screen opens.
		assertTrue(bobUser.saveImage(c, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));

		ProfileImageActivity profile = Robolectric.buildActivity(ProfileImageActivity.class, new Intent(c, ProfileImageActivity.class)
				.putExtra("extra-chattable", bobUser)).setup().get();
		assertFalse(profile.isFinishing());
		// The screen stays open while the test waits until the full picture is present locally.
		StandIns.waitFor(() -> bobUser.hasFullProfileImage(c));
		assertTrue(bobUser.hasFullProfileImage(c));
	}

	/** The device's media store: images and videos in buckets, queried with SQL as the platform's provider does. */
	public static class DeviceMediaStore extends StandIns.DeviceProvider {
		/**
		 * An in-memory database, created in onCreate, holds both tables for the provider's
		 * lifetime.
		 */
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			// Only the images and video tables exist, with the columns shoot fills.
			for (String table : new String[] { "images", "video" })
				mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name TEXT, _data TEXT, datetaken INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The table is the second path segment: external/images/media gives images, and the
			// video URI gives video. The projection must not be null because it is joined into the
			// column list, while the selection is wrapped in parentheses and its arguments bound.
			return mDb.rawQuery("SELECT " + TextUtils.join(", ", projection) + " FROM " + uri.getPathSegments().get(1)
					+ (selection != null ? " WHERE (" + selection + ")" : "") + (order != null ? " ORDER BY " + order : ""), args);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts into the same table and returns the URI with the new row id, 1 for the first
			// image and 2 for the second, or -1 if the insert fails.
			return ContentUris.withAppendedId(uri, mDb.insert(uri.getPathSegments().get(1), null, values));
		}
	}

	private static void shoot(Context c, Uri table, String name, long takenAt) throws Exception {
		ContentValues values = new ContentValues();
		// Every shot goes into bucket 7, named Camera, so the gallery shows a single album.
		values.put("bucket_id", 7);
		values.put("bucket_display_name", "Camera");
		// _data points at a real JPEG file even for a .mp4 name.
		values.put("_data", mediaFile(name, Bitmap.CompressFormat.JPEG).getPath());
		values.put("datetaken", takenAt);
		c.getContentResolver().insert(table, values);
	}

	/** The gallery opened with {@code extras}, its Camera album tapped: the album's items, newest first. */
	private static List<View> cameraAlbum(GalleryActivity gallery) {
		shadowOf(Looper.getMainLooper()).idle();
		// Albums are found as views whose tag is an Album, and exactly one is expected because
		// every shot shares a bucket.
		List<View> albums = tagged(gallery.getWindow().getDecorView(), Album.class, new ArrayList<View>());
		assertEquals(1, albums.size());
		albums.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) gallery.findViewById(R.id.grid_view);
		List<View> items = new ArrayList<View>();
		// Item views are built with getView and no recycled view, one per position, in the
		// adapter's order.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			items.add(grid.getAdapter().getView(i, null, grid));
		return items;
	}

	private static List<View> tagged(View view, Class<?> type, List<View> found) {
		// Collects every view whose tag is an instance of the type, depth-first with the root
		// included, into the given list and returns that list.
		if (type.isInstance(view.getTag()))
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				tagged(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	@Test
	public void galleryReturnsOneImageAVideoOrTwoImages() throws Exception {
		Context c = grantedApp();
		// Registers DeviceMediaStore under the media store authority, so the gallery's queries
		// reach its database.
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		long now = System.currentTimeMillis();
		// Two images dated 2 s and 1 s ago and a video dated now, all in the Camera bucket.
		shoot(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_old.jpg", now - 2000);
		shoot(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_new.jpg", now - 1000);
		shoot(c, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_3.mp4", now);

		GalleryActivity images = Robolectric.buildActivity(GalleryActivity.class, new Intent(c, GalleryActivity.class)).setup().get();
		List<View> items = cameraAlbum(images);
		assertEquals(2, items.size());
		items.get(0).performClick();
		Intent picked = shadowOf(images).getResultIntent();
		assertEquals(ActivitiesContract.SELECTED_TYPE_IMAGE, picked.getIntExtra(ActivitiesContract.EXTRA_GALLERY_SELECTED_TYPE, 0));
		// Item 0 is the newer image, so its URI carries either the file name or row id 2, the
		// second image inserted.
		assertTrue(picked.getData().toString(), picked.getData().toString().contains("IMG_new") || picked.getData().getLastPathSegment().equals("2"));

		GalleryActivity videos = Robolectric.buildActivity(GalleryActivity.class, new Intent(c, GalleryActivity.class)
				.putExtra("allow-images", false).putExtra("allow-videos", true)).setup().get();
		// With images off and videos on, the only item is the video, and clicking it returns at
		// once.
		cameraAlbum(videos).get(0).performClick();
		assertEquals(ActivitiesContract.SELECTED_TYPE_VIDEO,
				shadowOf(videos).getResultIntent().getIntExtra(ActivitiesContract.EXTRA_GALLERY_SELECTED_TYPE, 0));

		GalleryActivity several = Robolectric.buildActivity(GalleryActivity.class, new Intent(c, GalleryActivity.class)
				.putExtra("allow-multi-selection", true)).setup().get();
		for (View item : cameraAlbum(several))
			item.performClick();
		assertFalse(several.isFinishing());
		several.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		ArrayList<GalleryItemInfo> infos = shadowOf(several).getResultIntent().getParcelableArrayListExtra("selected-images-gallery-infos");
		assertEquals(2, infos.size());
	}
}
