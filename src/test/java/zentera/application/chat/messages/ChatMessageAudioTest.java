/*
 * Checks that the row view of an audio message is reused when the chat list binds it again while
 * an upload task for that audio exists. The test saves Bob and opens a ChatActivity on him, then
 * saves the audio. With the task created, a second getView given the first view must return that
 * same view. The upload is then cancelled and the main looper drained, so nothing queued outlives
 * the test.
 */
package zentera.application.chat.messages;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.ActivitiesContract;
import zentera.application.ChatActivity;
import zentera.application.chat.messages.tasks.AudioSenderTask;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageAudioTest {

	@Test
	public void rowOfAnAudioBeingSentIsBoundAgainOnRefresh() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ZenteraConfigurationManager.setNkey(c, "00112233445566778899aabbccddeeff");
		ZenteraUser bob = new ZenteraUser("0123456789abcdef0123456789ab0b01", "messenger.example", null, "none", null, 3, "Bob", "447400000002", 0);
		bob.saveInDatabase(c);
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
				new Intent(c, ChatActivity.class).putExtra(ActivitiesContract.EXTRA_CHATTABLE, bob)).setup().get();
		// The file URI points to no real file; the test never plays or uploads it.
		ChatMessageAudio audio = new ChatMessageAudio(0, null, null, bob, "", 1000L, 1000L, 7, "messenger.example", "md5",
				Uri.parse("file:///none/a.3gp"), 10, (short) 0, 2000, 0, null);
		audio.saveInDatabase(c);
		// the upload of this audio is running while the chat list is refreshed
		AudioSenderTask upload = new AudioSenderTask(c, null, audio, null, null);
		FrameLayout parent = new FrameLayout(activity);
		View row = audio.getView(activity, 0, null, parent, null, null);
		// Passing the earlier row as the recycled view must give it back, not a newly inflated
		// one.
		assertSame(row, audio.getView(activity, 0, row, parent, null, null));
		upload.cancel(true);
		// Idling after the cancel runs the task's queued main-thread work inside this test.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
