package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.packet.Message;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.contacts.ZenteraUser;
import zentera.application.emojikeyboard.MoodEditText;
import zentera.application.mood.MoodManager;
import zentera.standin.StandInServers;

/** The chat's media jobs (section 3 of JOBS.md) from the chat screen to a second user, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {

	@Rule
	public final StandIns standIns = new StandIns();

	private final List<Message> mBobGot = new ArrayList<Message>();
	private String[] mBob;

	/** This device activated as {@code me}, connected, in a chat with Bob ({@code bob}), who is online. */
	private ChatActivity chatWithBob(String me, String bob) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		mBob = StandIns.activate(bob, new String[2]);
		StandIns.activateDevice(me);
		standIns.otherUser(mBob, mBobGot);
		ZenteraUser user = new ZenteraUser(mBob[0], StandInServers.LOCATION, null, "none", null, 3, "Bob", bob, 0);
		user.saveInDatabase(c);
		standIns.connectedService();
		return Robolectric.buildActivity(ChatActivity.class, new Intent(c, ChatActivity.class).putExtra(ActivitiesContract.EXTRA_CHATTABLE, user))
				.setup().get();
	}

	private static void type(ChatActivity chat, String text) {
		((TextView) chat.findViewById(R.id.emoji_result_view)).setText(text);
		chat.findViewById(R.id.chat_send_button).performClick();
		// each message is keyed by its creation time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** {uid, status} of each stored message in the chat with Bob whose text holds {@code part}, oldest first. */
	private List<long[]> rows(String part) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatMessageContract.CONTENT_URI, null,
				"interlocutor_jid = ? AND text LIKE ?", new String[] { mBob[0], "%" + part + "%" }, "creationTimestamp");
		List<long[]> out = new ArrayList<long[]>();
		while (c.moveToNext())
			out.add(new long[] { c.getLong(c.getColumnIndex("uid")), c.getInt(c.getColumnIndex("status")) });
		c.close();
		return out;
	}

	private boolean allAcked(List<long[]> rows, int count) {
		int acked = 0;
		for (long[] row : rows)
			if ((row[1] & ChatMessageContract.STATUS_ACKED) != 0 && row[0] > 0)
				acked++;
		return rows.size() == count && acked == count;
	}

	@Test
	public void twoLinksStayAckedWithTheirUidsAfterTheirPreviewsLoad() throws Exception {
		// the pages answer only once both messages are acked, as a slow site would
		final CountDownLatch acked = new CountDownLatch(1);
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			try {
				acked.await();
			} catch (InterruptedException e) {
				return;
			}
			byte[] page = ("<html><head><title>Page " + ex.getRequestURI().getPath().substring(1) + "</title></head><body></body></html>").getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Type", "text/html");
			ex.sendResponseHeaders(200, page.length);
			OutputStream out = ex.getResponseBody();
			out.write(page);
			out.close();
		});
		site.start();
		standIns.onEnd(() -> site.stop(0));
		String host = "127.0.0.1:" + site.getAddress().getPort();

		ChatActivity chat = chatWithBob("447500400101", "447500400102");
		type(chat, "see http://" + host + "/one");
		type(chat, "see http://" + host + "/two");
		StandIns.waitFor(() -> allAcked(rows(host), 2));
		acked.countDown();
		StandIns.waitFor(() -> rows("Page one").size() == 1 && rows("Page two").size() == 1);
		assertEquals(1, rows("Page one").size());
		assertEquals(1, rows("Page two").size());
		assertTrue(allAcked(rows(host), 2));
		assertEquals(2, mBobGot.size());
	}

	@Test
	public void moodReachesTheOtherUser() throws Exception {
		ChatActivity chat = chatWithBob("447500400201", "447500400202");
		((MoodEditText) chat.findViewById(R.id.emoji_result_view)).setMood(chat, MoodManager.Moods.HAPPY);
		chat.findViewById(R.id.chat_send_button).performClick();
		StandIns.waitFor(() -> !mBobGot.isEmpty());
		assertTrue(mBobGot.get(0).toXML().toString().matches("(?s).*<mood[^>]*>happy</mood>.*"));
	}
}
