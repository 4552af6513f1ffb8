package zentera.application.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import zentera.application.R;
import zentera.application.StandIns;
import zentera.application.contacts.ZenteraUser;
import zentera.application.gallery.video.VideoEditInfo;
import zentera.application.ui.chat.ChatVideoWidget;
import zentera.standin.DeviceCodecs;
import zentera.standin.StandInServers;

/** The gallery's jobs: picking media, trimming a video, the viewers, a contact's media and profile picture. */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {

	@Rule
	public final StandIns standIns = new StandIns();

	private static Context grantedApp() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		return c;
	}

	/** A clip as the device's camera records it (see DeviceCodecs): {@code seconds} of frames. */
	private static Uri recordedClip(int seconds) throws Exception {
		File clip = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "VID_" + seconds + ".mp4");
		Files.write(clip.toPath(), new byte[(int) (seconds * 1000000L / DeviceCodecs.FRAME_US) * DeviceCodecs.FRAME]);
		// what the device's retriever reads of it: its size, length and middle frame (the thumbnail)
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(DeviceCodecs.WIDTH));
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(DeviceCodecs.HEIGHT));
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), seconds * 500000L,
				Bitmap.createBitmap(DeviceCodecs.WIDTH, DeviceCodecs.HEIGHT, Bitmap.Config.ARGB_8888));
		return Uri.fromFile(clip);
	}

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
		float handle = 12 * timeline.getResources().getDisplayMetrics().density, span = timeline.getWidth() - 2 * handle;
		timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, handle + from * span, 5, 0));
		timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, handle + to * span, 5, 0));
		timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, handle + to * span, 5, 0));
	}

	/** The video editor opened with {@code request}, on a clip of 8 s. */
	private static VideoEditorActivity editor(Intent request) {
		VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, request).setup().get();
		shadowOf((VideoView) editor.findViewById(R.id.video)).setDuration(8000);
		return editor;
	}

	@Test
	public void trimTooShortIsRefusedAndAGoodOneReturnsWithItsCaption() throws Exception {
		grantedApp();
		VideoEditorActivity editor = editor(new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class)
				.putExtra(ActivitiesContract.EXTRA_VIDEO_EDIT_INFO, new VideoEditInfo(recordedClip(8))));
		View timeline = editor.findViewById(R.id.video_timeline_view);
		drag(timeline, 0f, 0.4f);
		drag(timeline, 1f, 0.5f);
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(editor.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		drag(timeline, 0.5f, 0.75f);
		((EditText) editor.findViewById(R.id.emoji_result_view)).setText("the sea");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		VideoEditInfo info = shadowOf(editor).getResultIntent().getParcelableExtra(ActivitiesContract.EXTRA_VIDEO_EDIT_INFO);
		assertEquals(3200, info.start, 2);
		assertEquals(6000, info.end, 2);
		assertEquals("the sea", info.caption);
	}

	@Test
	public void videoFromTheCameraTrimmedTo2To6SecondsReachesTheOtherUser() throws Exception {
		Context c = grantedApp();
		DeviceCodecs.install();
		final String[] bob = StandIns.activate("447400000951", new String[2]);
		StandIns.activateDevice("447400000952");
		final List<Message> bobGot = new ArrayList<Message>();
		standIns.otherUser(bob, bobGot);
		ZenteraUser bobUser = new ZenteraUser(bob[0], StandInServers.LOCATION, null, "none", null, 3, "Bob", "447400000951", 0);
		bobUser.saveInDatabase(c);
		standIns.connectedService();

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(c, ChatActivity.class)
				.putExtra(ActivitiesContract.EXTRA_CHATTABLE, bobUser)).setup().get();
		find(chat.getWindow().getDecorView(), ChatVideoWidget.class).findViewById(R.id.chat_media_icon).performClick();
		Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(recordedClip(8)));

		Intent edit = shadowOf(chat).getNextStartedActivityForResult().intent;
		VideoEditorActivity editor = editor(edit);
		View timeline = editor.findViewById(R.id.video_timeline_view);
		drag(timeline, 0f, 0.25f);
		drag(timeline, 1f, 0.75f);
		((EditText) editor.findViewById(R.id.emoji_result_view)).setText("at the harbour");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		shadowOf(chat).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		StandIns.waitFor(() -> video(bobGot) != null);
		String xml = video(bobGot);
		assertNotNull(xml);
		assertTrue(xml, xml.contains("at the harbour"));
		// 2 s to 6 s at 25 frames a second, both ends included, re-encoded by the app's MediaController
		assertTrue(xml, xml.contains("<size>" + 101 * DeviceCodecs.FRAME + "</size>"));
		assertTrue(xml, xml.contains("<lenght>4000</lenght>"));
	}

	private static String video(List<Message> got) {
		synchronized (got) {
			for (Message m : got)
				if (m.toXML().toString().contains("transferVideo"))
					return m.toXML().toString();
		}
		return null;
	}
}
