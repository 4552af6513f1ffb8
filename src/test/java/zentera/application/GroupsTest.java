/*
 * Drives the group chat features end to end. Each test first calls group(): two other users
 * connect as plain XMPP clients that record the stanzas they receive, and this device's message
 * service creates a group of the three. Tests then act through the details, edit, permissions and
 * chat activities, or send IQs and messages from another member's own connection. They check both
 * what the members received (notified, body) and what the app stored behind its content providers
 * (stored, members, isMember, properties, messages). Results arrive after the triggering call
 * returns, so each check is preceded by StandIns.waitFor on the same condition.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import zentera.application.chat.extensions.GroupPacketExension;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.service.GroupChatService;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.contract.GroupWithCreatorContract;
import zentera.application.contacts.groups.contract.MembershipContract;
import zentera.application.gallery.utils.GalleryItemInfo;
import zentera.standin.StandInServers;

/** The groups: the device's user is the admin of a group with Ann and Bob, two plain clients. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	/**
	 * Taken from the app's own extension, so the raw IQs built in rename use the same namespace
	 * the app's group packets do.
	 */
	private static final String NS = new GroupPacketExension().getNamespace();

	@Rule
	public final StandIns standIns = new StandIns();

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * The stanzas that Ann's and Bob's connections receive. notified and body lock each list while
	 * scanning it, because messages keep arriving while a test waits.
	 */
	private final List<Message> mAnnGot = new ArrayList<Message>(), mBobGot = new ArrayList<Message>();
	/**
	 * Arrays filled by StandIns.activate and activateDevice. Element 0 is used as the user's JID,
	 * both in membership queries and in checks against notification XML.
	 */
	private String[] mAnn, mBob, mMe;
	private String mAnnPhone, mGroup;
	/**
	 * Set by the receiver in group() once the app has stored the notification for mGroup; group()
	 * waits on it before reading the database.
	 */
	private boolean mStored;
	private ZenteraUser mAnnUser, mBobUser;
	private XMPPTCPConnection mAnnConnection, mBobConnection;

	@Test
	public void detailsShowNameCreatorAndMembersWithTheAdmin() throws Exception {
		GroupChat group = group("4474000610");
		GroupChatDetailsActivity details = details(group);
		assertEquals("Trip", ((TextView) details.findViewById(R.id.group_name)).getText().toString());
		assertEquals(details.getString(R.string.created_from_you), ((TextView) details.findViewById(R.id.creation_from)).getText().toString());
		// The count is three: Ann, Bob and this device's user.
		assertEquals(details.getString(R.string.partecipants_count, "3"), count(details));
		ListView list = (ListView) details.findViewById(R.id.group_members_list);
		int admins = 0;
		// Rows 2 to 4 are the three members, after the settings and count rows. Exactly one of
		// them must show the admin badge.
		for (int i = 2; i < 5; i++)
			admins += list.getAdapter().getView(i, null, list).findViewById(R.id.admin).getVisibility() == View.VISIBLE ? 1 : 0;
		assertEquals(1, admins);
	}

	@Test
	public void newNameAndPhotoReachTheMembers() throws Exception {
		GroupChat group = group("4474000620");
		GroupChatDetailsActivity details = details(group);
		// The edit button must start EditGroupActivity. That intent is kept, so the edit screen
		// can be built from it and its result routed back.
		details.findViewById(R.id.edit_group).performClick();
		Intent request = shadowOf(details).getNextStartedActivity();
		assertEquals(EditGroupActivity.class.getName(), request.getComponent().getClassName());

		EditGroupActivity edit = Robolectric.buildActivity(EditGroupActivity.class, request).setup().get();
		((TextView) edit.findViewById(R.id.emoji_result_view)).setText("Lake trip");
		// Request code 4 stands for the gallery pick here, returning one generated PNG as the new
		// photo.
		edit.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("selected-images-gallery-infos",
				new GalleryItemInfo[] { new GalleryItemInfo(image("lake.png")) }));
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		// The edit screen's result is fed back to the details screen as if the edit screen had
		// returned.
		shadowOf(details).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

		// The image's md5 is known only after the app stores it, so the wait covers both the
		// stored md5 and Ann's rename notification.
		StandIns.waitFor(() -> stored(group.getJidName()).getMd5Image() != null && notified(mAnnGot, "Lake trip") != null);
		String md5 = stored(group.getJidName()).getMd5Image();
		assertNotNull(md5);
		// The same notification to Ann carries both the new name and the image md5.
		assertTrue(notified(mAnnGot, "Lake trip").contains("<image>" + md5 + "</image>"));
		assertNotNull(notified(mBobGot, "<image>" + md5 + "</image>"));
	}

	@Test
	public void invitedContactBecomesAMember() throws Exception {
		GroupChat group = group("4474000630");
		String[] carol = StandIns.activate("447400063004", new String[2]);
		List<Message> carolGot = new ArrayList<Message>();
		// Carol is connected like Ann and Bob, so the stanzas sent to her are recorded.
		standIns.otherUser(carol, carolGot);
		GroupChatDetailsActivity details = details(group);
		details.findViewById(R.id.invite_button).performClick();
		Intent request = shadowOf(details).getNextStartedActivity();
		assertEquals(PickContactsActivity.class.getName(), request.getComponent().getClassName());
		// The picker is told to exclude the current members, Ann among them.
		assertTrue(request.getStringArrayListExtra("extra-exclude-jids").contains(mAnn[0]));

		ZenteraUser carolUser = user(carol, "Carol", "447400063004");
		shadowOf(details).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("extra-selected-users", new ZenteraUser[] { carolUser }));
		// Both the invitation reaching Carol and the details screen's count of 4 are waited for,
		// since they happen separately.
		StandIns.waitFor(() -> notified(carolGot, "<new>") != null && details.getString(R.string.partecipants_count, "4").equals(count(details)));
		assertEquals(details.getString(R.string.partecipants_count, "4"), count(details));
		assertNotNull(notified(carolGot, "<new>"));
		// The existing members are told of the new member by JID.
		assertNotNull(notified(mAnnGot, carol[0]));
		assertEquals(4, members(group.getJidName()));
	}

	@Test
	public void bannedMemberIsGoneForEveryoneAndStaysGone() throws Exception {
		GroupChat group = group("4474000650");
		GroupChatDetailsActivity details = details(group);
		ListView list = (ListView) details.findViewById(R.id.group_members_list);
		for (int i = 2; i < 5; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Display names may be formatted, so the row text is cut down to its digits. Ann's
			// phone is the 10-digit prefix plus 1, so substring(5) is its last six digits; it must
			// end the row's digits to match.
			if (((TextView) row.findViewById(R.id.contact_name)).getText().toString().replaceAll("\\D", "").endsWith(mAnnPhone.substring(5)))
				row.performLongClick();
		}
		// Item 0 of the long-click dialog is the ban action.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		StandIns.waitFor(() -> notified(mAnnGot, "<banned>") != null && details.getString(R.string.partecipants_count, "2").equals(count(details)));
		assertNotNull(notified(mAnnGot, "<banned>"));
		assertEquals(details.getString(R.string.partecipants_count, "2"), count(details));
		assertFalse(isMember(group.getJidName(), mAnn[0]));
		// Bob's ban notification lists the remaining members' permissions, and Ann must not be
		// among them.
		assertFalse(perms(notified(mBobGot, "<banned>")).contains(mAnn[0]));
	}

	@Test
	public void leavingTheGroupEndsTheMembership() throws Exception {
		GroupChat group = group("4474000660");
		GroupChatDetailsActivity details = details(group);
		details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit_group));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> notified(mAnnGot, "<quit>") != null && !group.ImAMember(mContext)
				&& details.getString(R.string.partecipants_count, "2").equals(count(details)));
		assertFalse(group.ImAMember(mContext));
		assertEquals(details.getString(R.string.partecipants_count, "2"), count(details));
		// Ann's quit notification lists the permissions without this device's user and still with
		// Ann.
		assertFalse(perms(notified(mAnnGot, "<quit>")).contains(mMe[0]));
		assertTrue(perms(notified(mAnnGot, "<quit>")).contains(mAnn[0]));
	}

	@Test
	public void adminTakesTheRenameFromTheMembers() throws Exception {
		GroupChat group = group("4474000670");
		PermissionsGroupActivity permissions = Robolectric.buildActivity(PermissionsGroupActivity.class,
				new Intent(mContext, PermissionsGroupActivity.class).putExtra("extra-group-chat", group)).setup().get();
		// The rename switch starts on before the admin picks anyone.
		assertTrue(((Switch) permissions.findViewById(R.id.edit_name_switch)).isChecked());
		permissions.findViewById(R.id.edit_name_choose_partecipant).performClick();
		Intent pick = shadowOf(permissions).getNextStartedActivity();
		assertEquals(PickContactsActivity.class.getName(), pick.getComponent().getClassName());
		// The picker's result names Bob for permission 4. It is put as a short, and choosing a
		// participant turns the switch off.
		shadowOf(permissions).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("extra-permission", (short) 4)
				.putExtra("extra-selected-users", new ZenteraUser[] { mBobUser }));
		assertFalse(((Switch) permissions.findViewById(R.id.edit_name_switch)).isChecked());
		permissions.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
		StandIns.waitFor(permissions::isFinishing);
		assertTrue(permissions.isFinishing());
		// Ann no longer holds the rename permission, so her own client's rename must come back as
		// a forbidden error from the server.
		try {
			rename(mAnnConnection, group, "Ann's trip");
			fail("renamed without the permission");
		} catch (XMPPException.XMPPErrorException refused) {
			assertEquals("forbidden", refused.getXMPPError().getCondition().toString());
		}
		rename(mBobConnection, group, "Bob's trip");
		StandIns.waitFor(() -> "Bob's trip".equals(stored(group.getJidName()).getName()));
		assertEquals("Bob's trip", stored(group.getJidName()).getName());
	}

	@Test
	public void muteHideTextAndBlockAreKept() throws Exception {
		GroupChat group = group("4474000680");
		GroupChatDetailsActivity details = details(group);
		ListView list = (ListView) details.findViewById(R.id.group_members_list);
		// Row 0 is the settings row that only a member has.
		View settings = list.getAdapter().getView(0, null, list);
		((Switch) settings.findViewById(R.id.mute_chat_switch)).setChecked(true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((Switch) settings.findViewById(R.id.show_notification_switch)).setChecked(true);
		// The properties are read ordered by key, so the comparison with a fixed list is stable.
		assertEquals("[hide_notification_text, key_hide_notification, mute]", properties(group.getJidName()).toString());

		Switch block = (Switch) settings.findViewById(R.id.block_chat_switch);
		assertFalse(block.isChecked());
		block.setChecked(true);
		// Blocking is kept as the chat ACL being off for the group.
		StandIns.waitFor(() -> !group.isChatAclEnabled(mContext));
		assertFalse(group.isChatAclEnabled(mContext));
		// Ann's text, then her rename: the rename reaches this device, the text does not
		sendToGroup(mAnnConnection, mAnnPhone, group, "anyone there?");
		// Both stanzas go over the same connection in order. Waiting for the rename to be stored
		// gives the earlier text time to arrive before its absence is checked.
		rename(mAnnConnection, group, "Quiet trip");
		StandIns.waitFor(() -> "Quiet trip".equals(stored(group.getJidName()).getName()));
		assertEquals("Quiet trip", stored(group.getJidName()).getName());
		assertEquals(0, messages(group.getJidName(), "anyone there?"));
	}

	@Test
	public void groupMediaOpenFromTheDetails() throws Exception {
		GroupChat group = group("4474000690");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(mContext, ChatActivity.class).putExtra(ActivitiesContract.EXTRA_CHATTABLE, group)).setup().get();
		// The image is sent as if the gallery had returned one picked item to the chat screen.
		// Ann's transfer notice shows it went out.
		chat.onActivityResult(ActivitiesContract.PICK_SELECTED_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(
				ActivitiesContract.EXTRA_SELECTED_IMAGES_GALLERY_INFO, new GalleryItemInfo[] { new GalleryItemInfo(image("beach.png")) }));
		StandIns.waitFor(() -> notified(mAnnGot, "transferInfo") != null);
		assertNotNull(notified(mAnnGot, "transferInfo"));

		GroupChatDetailsActivity details = details(group);
		View media = details.findViewById(R.id.action_media);
		// The media action is visible once the group has media, and it opens MediaActivity with
		// the group as the only chattable.
		assertEquals(View.VISIBLE, media.getVisibility());
		media.performClick();
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(group.getJidName(), ((GroupChat) next.getParcelableArrayListExtra("extra-chattable-array-list").get(0)).getJidName());
	}

	@Test
	public void renameByAnotherMemberIsShown() throws Exception {
		GroupChat group = group("4474000700");
		GroupChatDetailsActivity details = details(group);
		rename(mAnnConnection, group, "Ann's trip");
		TextView name = (TextView) details.findViewById(R.id.group_name);
		// The already open details screen has to update its name from Ann's rename without being
		// rebuilt.
		StandIns.waitFor(() -> name.getText().toString().equals("Ann's trip"));
		assertEquals("Ann's trip", name.getText().toString());
	}

	@Test
	public void groupTextReachesEveryMemberAndTheAnswerIsStoredInTheGroup() throws Exception {
		GroupChat group = group("4474000710");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(mContext, ChatActivity.class).putExtra(ActivitiesContract.EXTRA_CHATTABLE, group)).setup().get();
		((TextView) chat.findViewById(R.id.emoji_result_view)).setText("hello all");
		chat.findViewById(R.id.chat_send_button).performClick();
		StandIns.waitFor(() -> body(mAnnGot, "hello all") != null && body(mBobGot, "hello all") != null);
		// Members get the text from the group's room JID on the conference service, not from this
		// device's own JID.
		assertEquals(group.getJidName() + "@" + StandInServers.CONFERENCE, body(mAnnGot, "hello all").getFrom());
		assertNotNull(body(mBobGot, "hello all"));

		sendToGroup(mAnnConnection, mAnnPhone, group, "hello back");
		StandIns.waitFor(() -> messages(group.getJidName(), "hello back") > 0);
		Cursor row = mContext.getContentResolver().query(ChatMessageContract.CONTENT_URI, null, "context_jid = ? AND text = ?",
				new String[] { group.getJidName(), "hello back" }, null);
		assertTrue(row.moveToFirst());
		// The answer is stored under the group with Ann as the interlocutor, and its status must
		// not have the outbound bit set.
		assertEquals(mAnn[0], row.getString(row.getColumnIndex("interlocutor_jid")));
		assertEquals(0, row.getInt(row.getColumnIndex("status")) & ChatMessageContract.STATUS_OUTBOUND);
		row.close();
	}

	/** Ann and Bob as plain clients, this device connected and available, and a group "Trip" of the three made by this device's user. */
	private GroupChat group(String prefix) throws Exception {
		mAnn = StandIns.activate(prefix + "1", new String[2]);
		mBob = StandIns.activate(prefix + "2", new String[2]);
		// This device is activated last and its identity kept in mMe; the others only get plain
		// client connections.
		mMe = StandIns.activateDevice(prefix + "3");
		mAnnConnection = standIns.otherUser(mAnn, mAnnGot);
		mBobConnection = standIns.otherUser(mBob, mBobGot);
		ServiceMessages.IMessageService service = standIns.connectedService();
		// Available presence is sent before the group is made.
		service.sendOnlinePresence();
		// the app broadcasts each group notification once it has stored it
		final BroadcastReceiver stored = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The or-assignment means the flag, once true, stays true whatever broadcasts
				// arrive later.
				mStored |= intent.getStringExtra("jid-name").equals(mGroup);
			}
		};
		LocalBroadcastManager.getInstance(mContext).registerReceiver(stored, new IntentFilter("event-group-notification"));
		// The receiver is unregistered when the test ends, so it can't outlive its test.
		standIns.onEnd(() -> LocalBroadcastManager.getInstance(mContext).unregisterReceiver(stored));
		mAnnPhone = prefix + "1";
		mAnnUser = user(mAnn, "Ann", prefix + "1");
		mBobUser = user(mBob, "Bob", prefix + "2");
		String jid = GroupChatService.CreateChatGroup(mContext, service, "Trip", new ZenteraUser[] { mAnnUser, mBobUser }, System.currentTimeMillis());
		// The returned JID is full; its local part before @ is the group id used in every database
		// query here.
		mGroup = jid.split("@")[0];
		StandIns.waitFor(() -> mStored);
		// Three members, counting the creator.
		assertEquals(3, members(mGroup));
		return stored(mGroup);
	}

	/** The members count the details screen shows: the row after the settings row, which only a member has. */
	private static String count(GroupChatDetailsActivity details) {
		ListView list = (ListView) details.findViewById(R.id.group_members_list);
		// Tries rows 0 and 1, since the count row follows the settings row only when that row
		// exists. Returns null if neither row has a count.
		for (int i = 0; i < 2; i++) {
			TextView count = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.partecipants_count);
			if (count != null)
				return count.getText().toString();
		}
		return null;
	}

	/** The permissions part of a notification's XML. */
	private static String perms(String xml) {
		// The result keeps the opening perms tag and drops the closing one. A notification without
		// a perms element throws StringIndexOutOfBoundsException.
		return xml.substring(xml.indexOf("<perms"), xml.indexOf("</perms>"));
	}

	private ZenteraUser user(String[] user, String alias, String phone) throws Exception {
		ZenteraUser u = new ZenteraUser(user[0], StandInServers.LOCATION, null, "none", null, 3, alias, phone, 0);
		// The contact is saved, so the app's screens and services can find it by its JID.
		u.saveInDatabase(mContext);
		return u;
	}

	private GroupChatDetailsActivity details(GroupChat group) {
		return Robolectric.buildActivity(GroupChatDetailsActivity.class,
				new Intent(mContext, GroupChatDetailsActivity.class).putExtra("extra-group-chat", group)).setup().get();
	}

	private GroupChat stored(String jid) {
		GroupChat[] groups = GroupChat.createGroupChatsWithCreator(mContext.getContentResolver().query(GroupWithCreatorContract.CONTENT_URI, null,
				"Group_JABBERID = ?", new String[] { jid }, null));
		// Reads the group joined with its creator by JID. Returns the first match, or null if the
		// group is not stored.
		return groups.length > 0 ? groups[0] : null;
	}

	private int members(String group) {
		Cursor c = mContext.getContentResolver().query(MembershipContract.CONTENT_URI, null, "group_jid = ?", new String[] { group }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private boolean isMember(String group, String jid) {
		Cursor c = mContext.getContentResolver().query(MembershipContract.CONTENT_URI, null, "group_jid = ? AND user_jid = ?", new String[] { group, jid }, null);
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	private int messages(String group, String text) {
		Cursor c = mContext.getContentResolver().query(ChatMessageContract.CONTENT_URI, null, "context_jid = ? AND text = ?", new String[] { group, text }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private List<String> properties(String group) {
		// Returns the property keys for the JID, sorted by key.
		Cursor c = mContext.getContentResolver().query(ContextPropriertiesContract.CONTENT_URI, null, "jid = ?", new String[] { group }, "key");
		List<String> keys = new ArrayList<String>();
		while (c.moveToNext())
			keys.add(c.getString(c.getColumnIndex("key")));
		c.close();
		return keys;
	}

	/** The XML of the last message in {@code got} that holds {@code part}, or null. */
	private static String notified(List<Message> got, String part) {
		synchronized (got) {
			// Scans from the newest stanza back, so with two matches the later one is returned.
			// The match is a substring test on the whole XML, attributes included.
			for (int i = got.size() - 1; i >= 0; i--) {
				String xml = got.get(i).toXML().toString();
				if (xml.contains(part))
					return xml;
			}
		}
		return null;
	}

	private static Message body(List<Message> got, String text) {
		synchronized (got) {
			// Unlike notified, this returns the oldest message whose body equals text exactly.
			for (Message m : got)
				if (text.equals(m.getBody()))
					return m;
		}
		return null;
	}

	private File imageFile(String name) throws Exception {
		File file = new File(mContext.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// A blank 64 by 48 ARGB bitmap saved as PNG; quality 100 is ignored for the lossless PNG
		// format.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private Uri image(String name) throws Exception {
		return Uri.fromFile(imageFile(name));
	}

	/** A member's own client renames the group, as a member's app would. */
	private static void rename(XMPPTCPConnection member, GroupChat group, final String name) throws Exception {
		final String jid = group.getJidName() + "@" + StandInServers.CONFERENCE;
		// An anonymous IQ whose child element is group in the app's namespace. The builder adds
		// the room JID as an attribute, closes the start tag, then writes the name element.
		IQ rename = new IQ("group", NS) {
			@Override
			protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
				xml.attribute("jid", jid).rightAngleBracket();
				xml.element("name", name);
				return xml;
			}
		};
		rename.setType(IQ.Type.set);
		rename.setTo(StandInServers.CONFERENCE);
		// Blocks until the reply arrives and throws XMPPErrorException on an error reply, which
		// the permission test relies on.
		member.createPacketCollectorAndSend(rename).nextResultOrThrow();
	}

	private static void sendToGroup(XMPPTCPConnection member, String phone, GroupChat group, String text) throws Exception {
		Message m = new Message(group.getJidName() + "@" + StandInServers.CONFERENCE, text);
		m.setType(Message.Type.groupchat);
		// nanoTime gives each stanza its own id. The subject carries the sender's phone and the
		// send time joined by a colon.
		m.setStanzaId(String.valueOf(System.nanoTime()));
		m.setSubject(phone + ":" + System.currentTimeMillis());
		member.sendStanza(m);
	}
}
