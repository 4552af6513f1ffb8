/*
 * Drives the chat screen end to end under Robolectric. Each test activates this device and a
 * second user through StandIns, stores that user as a contact and opens ChatActivity on him. It
 * then sends text, a mood, camera photos, gallery images, contact cards, shared content or
 * forwarded messages, and waits until the other user's collected Message list holds them. Helpers
 * tap views, answer the activities the chat starts through receiveResult, and idle the main looper
 * so queued work runs. mBob and mBobGot are set only by chatWithBob, so every helper that reads
 * them needs that call first.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.emojikeyboard.MoodEditText;
import zentera.application.gallery.PicSelectActivity;
import zentera.application.mood.MoodManager;
import zentera.application.ui.chat.ChatContactWidget;
import zentera.application.ui.chat.ChatGalleryWidget;
import zentera.application.ui.MainActivity.Contacts.ContactRow;
import zentera.application.ui.chat.ChatPhotoWidget;
import zentera.standin.StandInServers;

/** The chat's media, from the chat screen to a second user, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

	/**
	 * The page test hands this rule the HTTP server's stop through onEnd. Every test reaches the
	 * servers and the other users through it.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	/**
	 * Filled by standIns.otherUser with what the second user receives. bodiesBobGot and
	 * imagesBobGot lock on the list while reading it.
	 */
	private final List<Message> mBobGot = new ArrayList<Message>();
	/**
	 * Two slots filled by StandIns.activate. Index 0 serves as the user's jid, both for the
	 * contact row and for the interlocutor_jid filter in rows.
	 */
	private String[] mBob;

	/** This device activated as {@code me}, connected, in a chat with Bob ({@code bob}), who is online. */
	private ChatActivity chatWithBob(String me, String bob) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Grants every permission the manifest requests, so the chat's camera, gallery and contact
		// paths are not stopped by a permission check.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Bob is activated before this device. The new two-element array receives his identity,
		// which later calls read from mBob.
		mBob = StandIns.activate(bob, new String[2]);
		StandIns.activateDevice(me);
		// From here on, messages addressed to Bob are appended to mBobGot.
		standIns.otherUser(mBob, mBobGot);
		// The stored contact row is also the chattable passed to the chat in the intent's extra.
		ZenteraUser user = new ZenteraUser(mBob[0], StandInServers.LOCATION, null, "none", null, 3, "Bob", bob, 0);
		user.saveInDatabase(c);
		// Connects the service before the activity is built, so the first send already has a
		// connection.
		standIns.connectedService();
		return Robolectric.buildActivity(ChatActivity.class, new Intent(c, ChatActivity.class).putExtra(ActivitiesContract.EXTRA_CHATTABLE, user))
				.setup().get();
	}

	/**
	 * The app's send queues are static: a task whose end (on the main looper) a test leaves undone
	 * would hold up every later send of the process. Let them empty while the servers are up.
	 */
	private static void type(ChatActivity chat, String text) {
		((TextView) chat.findViewById(R.id.emoji_result_view)).setText(text);
		// Sending reads the text view, so the text has to be set before the click.
		chat.findViewById(R.id.chat_send_button).performClick();
		// each message is keyed by its creation time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** {uid, status} of each stored message in the chat with Bob whose text holds {@code part}, oldest first. */
	private List<long[]> rows(String part) {
		// The text is wrapped in %, so "news" matches both "first news" and "second news".
		// Ordering by creationTimestamp relies on type giving each message its own time.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatMessageContract.CONTENT_URI, null,
				"interlocutor_jid = ? AND text LIKE ?", new String[] { mBob[0], "%" + part + "%" }, "creationTimestamp");
		List<long[]> out = new ArrayList<long[]>();
		// The status is read as an int and widened into the long array next to the uid.
		while (c.moveToNext())
			out.add(new long[] { c.getLong(c.getColumnIndex("uid")), c.getInt(c.getColumnIndex("status")) });
		c.close();
		return out;
	}

	/**
	 * True only when exactly count rows exist and each has the ACKED bit and a uid above zero.
	 * With two rows where one still has uid 0, acked is 1 and the result is false. A third row
	 * fails the size check even if all three are acked.
	 */
	private boolean allAcked(List<long[]> rows, int count) {
		int acked = 0;
		for (long[] row : rows)
			if ((row[1] & ChatMessageContract.STATUS_ACKED) != 0 && row[0] > 0)
				acked++;
		return rows.size() == count && acked == count;
	}

	/** The device's media scanner, as the camera's answer asks it: a scanned file keeps its path. */
	public static class MediaScanner extends StandIns.DeviceProvider {
		/**
		 * Whatever the method, answers with a file Uri of arg under EXTRA_STREAM. The camera test
		 * registers it under MediaStore.AUTHORITY.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	/** The phone book's contacts, each with its card: the contacts picker answers with one of them. */
	public static class Cards extends StandIns.DeviceProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with _ID 1, whose lookup key is the Uri's last segment. For the lookup Uri
			// ending in "Anna", the key is "Anna".
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY });
			c.addRow(new Object[] { 1, uri.getLastPathSegment() });
			return c;
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
			// The card is written to the cache directory under the same segment, e.g. Anna.vcf.
			// Its FN line carries the name that the card test later finds in the decoded payload.
			File card = new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".vcf");
			try {
				FileOutputStream out = new FileOutputStream(card);
				out.write(("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + uri.getLastPathSegment() + "\r\nTEL:+447500400999\r\nEND:VCARD\r\n").getBytes("UTF-8"));
				out.close();
			} catch (IOException e) {
				// openAssetFile only declares FileNotFoundException, so a write failure is
				// rethrown as one, keeping its message.
				throw new FileNotFoundException(e.getMessage());
			}
			// As on a device, the card is handed over with no declared length.
			return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}
	}

	/** The host's part: a file asked of a content provider reaches the provider. */
	@Implements(ContentResolver.class)
	public static class ProviderFiles extends ShadowContentResolver {
		@Implementation
		protected AssetFileDescriptor openAssetFileDescriptor(Uri uri, String mode) throws FileNotFoundException {
			return getProvider(uri).openAssetFile(uri, mode);
		}
	}

	/** The users with these numbers found in the phone book and stored as contacts, as the first import does. */
	private static void importContacts(String... numbers) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		StandIns.phoneBook(numbers);
		String answer = StandIns.firstContactImport();
		// The JSON starts after the answer's first space. If the answer had no space, indexOf
		// gives -1, the substring starts at 0 and the whole answer is parsed.
		ContactsManager.manageUserDiff(c, new JSONObject(answer.substring(answer.indexOf(' ') + 1)));
	}

	/** The contact picker opened with {@code intent}: the row of {@code jid} tapped. */
	private static SelectContactActivity pickContact(Intent intent, String jid) {
		SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, intent).setup().get();
		ListView list = (ListView) select.findViewById(R.id.contacts_list);
		// Makes the ListView build its rows, so getChildCount and getChildAt see them.
		shadowOf(list).populateItems();
		// Every row whose tag is a ContactRow with this jid is clicked. If none matches, nothing
		// is clicked and the returned picker has started nothing.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getTag() instanceof ContactRow && jid.equals(((ContactRow) list.getChildAt(i).getTag()).getJabberID()))
				select.contactClick(list.getChildAt(i));
		return select;
	}

	/** The attachment bar's widget of {@code type}, its icon tapped. */
	private static void tapWidget(ChatActivity chat, Class<?> type) {
		// Breadth-first search from the attachment container. The list works as a queue that grows
		// while it is walked, and the first matching view in that order has its icon tapped.
		List<View> views = new ArrayList<View>();
		views.add(chat.findViewById(R.id.chat_media_container));
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			if (type.isInstance(v)) {
				v.findViewById(R.id.chat_media_icon).performClick();
				return;
			}
			for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++)
				views.add(((ViewGroup) v).getChildAt(j));
		}
		// Reached only when no view of the type lies under the container.
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static void writeJpeg(File file, int color) throws Exception {
		// A 64×48 image of a single colour at quality 90. Different colours give different bytes,
		// which is why the image tests expect two distinct md5 values.
		Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The picture editor the chat opened, confirmed as it stands; its answer handed back to the chat. */
	private static void confirmPictures(ChatActivity chat) {
		// The editor must be the next activity the chat started. Any other intent fails here.
		Intent edit = shadowOf(chat).getNextStartedActivity();
		assertEquals(PicSelectActivity.class.getName(), edit.getComponent().getClassName());
		PicSelectActivity pictures = Robolectric.buildActivity(PicSelectActivity.class, edit).setup().get();
		shadowOf(pictures).clickMenuItem(R.id.images_list_menu_confirm);
		// The editor's own result intent goes back to the chat with RESULT_OK, as if the editor
		// had finished.
		shadowOf(chat).receiveResult(edit, Activity.RESULT_OK, shadowOf(pictures).getResultIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	private List<String> bodiesBobGot() {
		// Copies the bodies under the lock, so callers walk a snapshot while Bob's list may still
		// grow.
		List<String> bodies = new ArrayList<String>();
		synchronized (mBobGot) {
			for (Message m : mBobGot)
				bodies.add(m.getBody());
		}
		return bodies;
	}

	/** The images Bob got, each as the md5 of its upload, once {@code count} of them arrived. */
	private List<String> imagesBobGot(int count) throws Exception {
		List<String> md5s = new ArrayList<String>();
		StandIns.waitFor(() -> {
			// Cleared on every poll so repeated checks do not count the same message twice. Only
			// messages with a transferInfo extension add an md5, and the list may end longer than
			// count.
			md5s.clear();
			synchronized (mBobGot) {
				for (Message m : mBobGot) {
					DefaultExtensionElement info = m.getExtension("transferInfo", "http://jabber.org/protocol/transferinfo");
					if (info != null)
						md5s.add(info.getValue("md5"));
				}
			}
			return md5s.size() >= count;
		});
		return md5s;
	}

	@Test
	public void twoLinksStayAckedWithTheirUidsAfterTheirPreviewsLoad() throws Exception {
		// the pages answer only once both messages are acked, as a slow site would
		final CountDownLatch acked = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, which is read back into host below.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			try {
				// Each request blocks until the test counts the latch down. An interrupted wait
				// returns without answering.
				acked.await();
			} catch (InterruptedException e) {
				return;
			}
			// The title comes from the path without its leading slash: "/one" gives "Page one",
			// the text that rows searches for.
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
		// The pages are released only after both link messages are stored as acked with their
		// uids.
		StandIns.waitFor(() -> allAcked(rows(host), 2));
		acked.countDown();
		// Once the previews load, each title must appear in exactly one row, both rows must still
		// be acked with their uids, and Bob must have exactly two messages.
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
		// (?s) lets .* cross line breaks in the serialized message.
		assertTrue(mBobGot.get(0).toXML().toString().matches("(?s).*<mood[^>]*>happy</mood>.*"));
	}

	@Test
	public void twoPhotosFromTheCameraReachTheOtherUser() throws Exception {
		ChatActivity chat = chatWithBob("447500400301", "447500400302");
		// A resolvable camera activity for ACTION_IMAGE_CAPTURE, so the photo widget has something
		// to start.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "device.camera";
		camera.activityInfo.name = "device.camera.Capture";
		shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		for (int color : new int[] { Color.RED, Color.BLUE }) {
			tapWidget(chat, ChatPhotoWidget.class);
			Intent capture = shadowOf(chat).getNextStartedActivity();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
			// The photo is written to the path the chat asked for in EXTRA_OUTPUT. The camera then
			// answers RESULT_OK with no data intent.
			writeJpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color);
			shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
			confirmPictures(chat);
		}
		List<String> md5s = imagesBobGot(2);
		assertEquals(2, md5s.size());
		assertTrue(md5s.toString(), !md5s.get(0).equals(md5s.get(1)));
	}

	@Test
	public void twoImagesFromTheGalleryReachTheOtherUser() throws Exception {
		ChatActivity chat = chatWithBob("447500400401", "447500400402");
		for (int color : new int[] { Color.GREEN, Color.YELLOW }) {
			tapWidget(chat, ChatGalleryWidget.class);
			Intent gallery = shadowOf(chat).getNextStartedActivity();
			assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
			// The gallery must be opened with images allowed.
			assertTrue(gallery.getBooleanExtra("allow-images", false));
			// the gallery answers a single pick with the picked image
			File image = new File(chat.getCacheDir(), "picked" + color + ".jpg");
			writeJpeg(image, color);
			shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image))
					.putExtra(ActivitiesContract.EXTRA_GALLERY_SELECTED_TYPE, ActivitiesContract.SELECTED_TYPE_IMAGE));
			confirmPictures(chat);
		}
		List<String> md5s = imagesBobGot(2);
		assertEquals(2, md5s.size());
		assertTrue(md5s.toString(), !md5s.get(0).equals(md5s.get(1)));
	}

	@Test
	@Config(shadows = ProviderFiles.class)
	public void twoContactCardsReachTheOtherUser() throws Exception {
		ChatActivity chat = chatWithBob("447500400501", "447500400502");
		// Cards answers both the contact lookup and the card file under the contacts authority.
		Robolectric.setupContentProvider(Cards.class, ContactsContract.AUTHORITY);
		for (String name : new String[] { "Anna", "Marco" }) {
			tapWidget(chat, ChatContactWidget.class);
			Intent pick = shadowOf(chat).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			// The picked contact's name is the lookup Uri's last segment, which Cards turns into
			// the row and the card.
			shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, name)));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		StandIns.waitFor(() -> mBobGot.size() >= 2);
		assertEquals(2, mBobGot.size());
		for (int i = 0; i < 2; i++) {
			// Captures the base64 payload of the m2 element typed vcard. Decoded, the payloads
			// must carry Anna's and then Marco's FN, in the order they were sent.
			Matcher card = Pattern.compile("<m2 [^>]*type=\"vcard\"[^>]*><base64>([^<]*)<").matcher(mBobGot.get(i).toXML());
			assertTrue(mBobGot.get(i).toXML().toString(), card.find());
			assertTrue(new String(Base64.getDecoder().decode(card.group(1)), "UTF-8").contains(i == 0 ? "FN:Anna" : "FN:Marco"));
		}
	}

	@Test
	public void sharedTextAndImageReachTheChatAndAnUnsupportedTypeIsRefused() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The chat is opened and finished only so that mBob, Bob's listener and his contact row
		// exist.
		chatWithBob("447500400601", "447500400602").finish();
		// Bob's number is imported, so the contact picker lists him.
		importContacts("+447500400602");
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
		// A plain-text ACTION_SEND must resolve to the contact picker.
		assertEquals(SelectContactActivity.class.getName(), c.getPackageManager().resolveActivity(text, 0).activityInfo.name);
		// The chat is built from the intent the picker started after Bob's row was tapped. The
		// test then expects the shared text to reach Bob once send is clicked.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(pickContact(text, mBob[0])).getNextStartedActivity()).setup().get();
		chat.findViewById(R.id.chat_send_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

		File image = new File(c.getCacheDir(), "shared.jpg");
		writeJpeg(image, Color.CYAN);
		Intent shared = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		// The shared image goes through the picture editor before it is sent.
		chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(pickContact(shared, mBob[0])).getNextStartedActivity()).setup().get();
		confirmPictures(chat);
		assertEquals(1, imagesBobGot(1).size());
		StandIns.waitFor(() -> bodiesBobGot().contains("look at this"));
		assertTrue(bodiesBobGot().toString(), bodiesBobGot().contains("look at this"));

		SelectContactActivity refused = Robolectric.buildActivity(SelectContactActivity.class,
				new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).setup().get();
		// A zip stream must raise a dialog with the unsupported-type message. Confirming it and
		// idling the looper leaves the picker finishing.
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(c.getString(R.string.unsupported_file_type), shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refused.isFinishing());
	}

	@Test
	public void twoMessagesAreForwardedToAnotherUser() throws Exception {
		ChatActivity chat = chatWithBob("447500400701", "447500400702");
		List<Message> carolGot = new ArrayList<Message>();
		// Carol is a third user activated the same way as Bob, and her received messages are
		// collected in carolGot.
		String[] carol = StandIns.activate("447500400703", new String[2]);
		standIns.otherUser(carol, carolGot);
		importContacts("+447500400702", "+447500400703");
		type(chat, "first news");
		type(chat, "second news");
		StandIns.waitFor(() -> allAcked(rows("news"), 2));
		// both rows selected, then forward in the selection's menu
		ListView list = (ListView) chat.findViewById(R.id.chat_messages_list);
		shadowOf(list).populateItems();
		// A long click on the first message starts the selection, and a plain click on the second
		// adds it, so two rows are selected.
		list.getChildAt(0).findViewById(R.id.message_text).performLongClick();
		list.getChildAt(1).findViewById(R.id.chat_message_root_view).performClick();
		ChatActivity.MessagesAdapter selection = chat.getMessagesBaseAdapter();
		assertEquals(2, selection.getCurrentSelectionCount());
		// Forward is invoked through the action mode's callback with a menu item bearing its id.
		selection.getActionModeCallback().onActionItemClicked(selection.getActionMode(), new RoboMenuItem(R.id.menu_message_forward));
		SelectContactActivity select = pickContact(shadowOf(chat).getNextStartedActivity(), carol[0]);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The chat the picker started for Carol is built, and the test then expects both forwarded
		// bodies to reach her.
		Robolectric.buildActivity(ChatActivity.class, shadowOf(select).getNextStartedActivity()).setup();
		StandIns.waitFor(() -> carolGot.size() >= 2);
		List<String> bodies = new ArrayList<String>();
		for (Message m : carolGot)
			bodies.add(m.getBody());
		assertEquals(2, bodies.size());
		assertTrue(bodies.toString(), bodies.contains("first news") && bodies.contains("second news"));
	}
}
