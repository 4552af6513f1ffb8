/*
 * Robolectric tests for the main tabbed screen and the screens it opens. Each test stores its data
 * through the app's models, content providers or the StandIns helpers, builds the activity, then
 * reads rows straight from list adapters and checks the intent that a click starts. Other tests
 * follow the lifecycle: content observers and service bindings are dropped when the screen closes,
 * and a SIP registration ends when it stops. The rest cover the refresh after returning from the
 * background, drawer and menu navigation, search in the contact picker, and the contact-card
 * tutorial. findList, rows, tabs and started are shared helpers, and the static ZenteRaActivity
 * flags are set before a build where a test needs them.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import zentera.application.chat.messages.ChatMessageText;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.groups.contract.GroupChatContract;
import zentera.application.contacts.groups.contract.MembershipContract;
import zentera.application.sips.calls.contract.CallContract;
import zentera.application.ui.MainActivity.CallsAdapter;
import zentera.application.ui.MainActivity.ContactsAdapter;
import zentera.application.ui.MainActivity.ConversationsAdapter;
import zentera.application.ui.MainActivity.Contacts.ContactRow;
import zentera.application.ui.MainActivity.Messages.SmartChatMessage;
import zentera.application.sip.SipManager;
import zentera.sip.api.ISipService;
import zentera.sip.service.SipService;
import zentera.sip.ui.incall.InCallActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTabsActivityTest {

	/**
	 * JUnit applies this rule around every test in the class.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	/**
	 * Fixed jids. ME is written as the configured user's jabberID, BOB is the peer stored as user,
	 * contact and call target, and GROUP is the group's jabberid. Tests compare rows against them
	 * with equals, so the three must differ.
	 */
	private static final String ME = "0123456789abcdef0123456789ab0c00";
	private static final String BOB = "0123456789abcdef0123456789ab0c01";
	private static final String GROUP = "0123456789abcdef0123456789ab0c0f";

	/**
	 * Searches the view tree depth first, children in index order, and returns the first ListView
	 * whose adapter is an instance of adapterClass, or null. Matching on the adapter type finds
	 * the right list whatever the layout order of the tabs.
	 */
	static ListView findList(View view, Class<?> adapterClass) {
		if (view instanceof ListView && adapterClass.isInstance(((ListView) view).getAdapter()))
			return (ListView) view;
		// A ListView whose adapter is a different class is still a ViewGroup, so its children are
		// searched too. A leaf view falls through to null.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i), adapterClass);
				// Returning on the first non-null result means an earlier child wins over a later
				// one.
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void conversationsTabListsAStoredChatAndOpensIt() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The user is saved first, then a text message with him as the peer, timestamped now.
		ZenteraUser bob = new ZenteraUser(BOB, "messenger.example", null, "none", null, 3, "Bob", "447400000002", 0);
		bob.saveInDatabase(c);
		long now = System.currentTimeMillis();
		new ChatMessageText(0, null, null, bob, "see you at 8", now, now, 0, "messenger.example", 0, null).saveInDatabase(c);

		// setup() runs create, start, postCreate, resume and visible. Idling the main looper then
		// runs the posted work before the list is read.
		MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView conversations = findList(activity.getWindow().getDecorView(), ConversationsAdapter.class);
		assertNotNull(conversations);
		View row = null;
		int position = 0;
		// Stops at the row whose tag has BOB as interlocutor. The for-increment still runs once
		// after the match, so the matched index is position - 1. For example, a match at index 0
		// leaves position at 1.
		for (; row == null && position < conversations.getAdapter().getCount(); position++) {
			View v = conversations.getAdapter().getView(position, null, conversations);
			if (BOB.equals(((SmartChatMessage) v.getTag()).interlocutorJid))
				row = v;
		}
		assertNotNull(row);
		assertEquals("see you at 8", ((TextView) row.findViewById(R.id.conversation_text)).getText().toString());

		// Uses position - 1 for the reason given at the loop above.
		conversations.performItemClick(row, position - 1, conversations.getAdapter().getItemId(position - 1));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
		// The chat screen receives the user as a Parcelable extra, and its jid shows that the
		// right conversation was opened.
		ZenteraUser opened = started.getParcelableExtra(ActivitiesContract.EXTRA_CHATTABLE);
		assertEquals(BOB, opened.getJidName());
	}

	@Test
	public void closedTabsStopWatchingTheContacts() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ActivityController<MainTabsActivity> controller = Robolectric.buildActivity(MainTabsActivity.class).setup();
		// Once set up, the activity watches the contacts URI. After destroy, no observer may
		// remain on it.
		assertFalse(shadowOf(c.getContentResolver()).getContentObservers(ContactContract.CONTENT_URI).isEmpty());

		controller.pause().stop().destroy();
		assertTrue(shadowOf(c.getContentResolver()).getContentObservers(ContactContract.CONTENT_URI).isEmpty());
	}

	/**
	 * Writes a device configuration with a number, a password, ME as jabberID, the default domain
	 * as server and a chat domain for openfire.
	 */
	private static void configure(Context c) throws Exception {
		StandIns.configuredDevice("<?xml version='1.0' encoding='UTF-8'?><config><auth><user>447400000001</user><pass>pw</pass><jabberID>" + ME
				+ "</jabberID><srv>" + ZenteraConfigurationManager.DEFAULT_ZENTERA_DOMAIN + "</srv></auth><openfire><domain>chat.messenger.example</domain></openfire></config>");
	}


	/**
	 * Builds and fully sets up MainTabsActivity with EXTRA_SELECTED_TAB. In these tests, 1 is
	 * followed by a lookup of the contacts list and 2 by a lookup of the calls list.
	 */
	private static MainTabsActivity tabs(int tab) {
		return Robolectric.buildActivity(MainTabsActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainTabsActivity.class)
				.putExtra(ActivitiesContract.EXTRA_SELECTED_TAB, tab)).setup().get();
	}

	/**
	 * Inflates every adapter position with a null convertView, so each row is a fresh view whose
	 * tag and children can be read without layout.
	 */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	/**
	 * Takes the next started activity and returns its class name, or null when nothing was
	 * started. A click that opens no screen is therefore recorded as null.
	 */
	private static String started(android.app.Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void checkOnReturnFromBackgroundStoresTheBalanceAndAContactWhoJoined() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		StandIns.activateDevice("447400001301");
		StandIns.phoneBook("+447400001302");
		StandIns.firstContactImport();
		// while the app is in the background, a friend in the phone book joins and the credit held is out of date
		String bob = StandIns.activate("447400001302", new String[2])[0];
		// The check must overwrite this stored credit. The test expects 0 afterwards.
		ZenteraConfigurationManager.setPreferenceLongValue(c, "credit", 777);
		// These flags mark a return from the background, which the tabs act on when they are
		// created.
		ZenteRaActivity.foreground = false;
		ZenteRaActivity.wasInBackground = true;

		tabs(0);
		// The check finishes asynchronously, so this polls until the friend's user row exists.
		StandIns.waitFor(() -> ZenteraUser.createToctcoUsers(c.getContentResolver().query(ZenteraUserContract.CONTENT_URI, null, "jid = ?",
				new String[] { bob }, null)).length > 0);
		// Exactly one row is expected, so the friend must not be inserted twice.
		assertEquals(1, ZenteraUser.createToctcoUsers(c.getContentResolver().query(ZenteraUserContract.CONTENT_URI, null, "jid = ?",
				new String[] { bob }, null)).length);
		assertEquals(0, ZenteraConfigurationManager.getPreferenceLongValue(c, "credit", -1));
	}

	@Test
	public void checkOnReturnFromBackgroundDownloadsANewerConfiguration() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		StandIns.activateDevice("447400001401", "<ver>1</ver>", "<ver>0</ver>");
		ZenteRaActivity.foreground = false;
		ZenteRaActivity.wasInBackground = true;

		tabs(0);
		// The new version and the success dialog arrive separately, so the wait covers both before
		// the assertions.
		StandIns.waitFor(() -> "1".equals(ZenteraConfigurationManager.getCurrentConfigurationVersion(c)) && ShadowAlertDialog.getLatestAlertDialog() != null
				&& c.getString(R.string.operation_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals("1", ZenteraConfigurationManager.getCurrentConfigurationVersion(c));
		assertEquals(c.getString(R.string.operation_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The SIP service as the OS would create it, bound for the screens that bind it. */
	private static SipService sipService(Application app) throws Exception {
		// Configures the device, grants the permissions SIP needs, creates the service, and
		// registers its binder so that binding the SipService intent connects to it.
		// wasInBackground is cleared so that building the tabs here does not run the
		// return-from-background check.
		configure(app);
		shadowOf(app).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE);
		SipService sip = Robolectric.setupService(SipService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SipService.class), new ComponentName(app, SipService.class), sip.onBind(null));
		ZenteRaActivity.wasInBackground = false;
		return sip;
	}

	@Test
	public void servicesAreBoundInTheForegroundAndSipUnregisteredInTheBackground() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SipService sip = sipService(app);
		// Reads pjsua's static sRegistered set by reflection to count registered accounts before
		// and after the stop.
		Field field = pjsua.class.getDeclaredField("sRegistered");
		field.setAccessible(true);
		Set<?> registered = (Set<?>) field.get(null);

		ActivityController<MainTabsActivity> controller = Robolectric.buildActivity(MainTabsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MainTabsActivity tabs = controller.get();
		// the OS hands the started service its start
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			if (SipService.class.getName().equals(started.getComponent().getClassName()))
				sip.onStartCommand(started, 0, 1);
		// The activity itself and mSipServiceConnection are both bound connections.
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(tabs));
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(tabs.mSipServiceConnection));
		int inForeground = registered.size();
		assertTrue(inForeground > 0);

		// pause and stop must unbind both connections and drop exactly one registration.
		controller.pause().stop();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(tabs));
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(tabs.mSipServiceConnection));
		assertEquals(inForeground - 1, registered.size());
	}

	@Test
	public void aCallGoingOnIsReopenedWhenTheTabsOpen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SipService sip = sipService(app);
		// Sets up the accounts, then places a call through the service's AIDL stub on the account
		// stored under "sip-out-account" (-1 when absent). Idling dispatches the call, and
		// clearing the started activities leaves only those the tabs open.
		SipManager.setupAllAccounts(app);
		ISipService.Stub.asInterface(sip.onBind(null)).makeCallWithOptions("447400123456",
				(int) ZenteraConfigurationManager.getPreferenceLongValue(app, "sip-out-account", -1L), null);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearNextStartedActivities();

		tabs(0);
		List<String> opened = new ArrayList<String>();
		// Drains every activity started on the application. An intent without a component is
		// recorded by its action.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;)
			opened.add(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
		assertTrue(opened.toString(), opened.contains(InCallActivity.class.getName()));
	}

	@Test
	public void contactsTabListsUsersGroupsAndOthersAndOpensACard() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		configure(c);
		// Ann has a jid, so she is a user. Carl has none.
		Contact ann = StandIns.contact("Ann", "447400000011", BOB);
		StandIns.contact("Carl", "447400000013", null);
		// A group created by ME with ME as its member, so it appears in the groups section.
		ContentValues group = new ContentValues();
		group.put("name", "Trip");
		group.put("creation_date", 1L);
		group.put("jid_creator", ME);
		group.put("jabberid", GROUP);
		c.getContentResolver().insert(GroupChatContract.CONTENT_URI, group);
		ContentValues member = new ContentValues();
		member.put("group_jid", GROUP);
		member.put("user_jid", ME);
		c.getContentResolver().insert(MembershipContract.CONTENT_URI, member);

		MainTabsActivity tabs = tabs(1);
		ListView contacts = findList(tabs.getWindow().getDecorView(), ContactsAdapter.class);
		List<String> shown = new ArrayList<String>();
		for (View row : rows(contacts))
			shown.add(row.getTag() instanceof ContactRow ? ((ContactRow) row.getTag()).getAlias() : row.getTag().getClass().getSimpleName());
		// Rows without a ContactRow tag are recorded by the simple class name of their tag. The
		// order is: create-group row, user section, Ann, groups section, Trip, the all section,
		// Carl. Ann does not appear a second time under all.
		assertEquals(Arrays.asList("CreateGroupRow", "SectionZenteraRow", "Ann", "SectionGroupsRow", "Trip", "SectionAllRow", "Carl"), shown);

		// Position 2 is Ann's row, as the list above shows.
		contacts.performItemClick(rows(contacts).get(2), 2, contacts.getAdapter().getItemId(2));
		Intent card = shadowOf(tabs).getNextStartedActivity();
		assertEquals(SingleContactActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(ann.getId(), ((Contact) card.getParcelableExtra(ActivitiesContract.EXTRA_CONTACT)).getId());
	}

	@Test
	public void callsTabListsACallOpensItsDetailsAndDeletesIt() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		configure(c);
		Contact ann = StandIns.contact("Ann", "447400000011", BOB);
		ContentValues call = new ContentValues();
		call.put("called", BOB);
		call.put("timestamp", System.currentTimeMillis());
		call.put("duration", 30);
		// The status is a bit mask that ORs outgoing, free and read.
		call.put("status", CallContract.STATUS_OUTGOING | CallContract.STATUS_ZENTERA_FREE | CallContract.STATUS_READED);
		c.getContentResolver().insert(CallContract.CONTENT_URI, call);

		MainTabsActivity tabs = tabs(2);
		ListView calls = findList(tabs.getWindow().getDecorView(), CallsAdapter.class);
		assertEquals(1, calls.getAdapter().getCount());
		View row = rows(calls).get(0);
		// The row shows the contact alias looked up from the called jid, not the jid.
		assertEquals("Ann", ((TextView) row.findViewById(R.id.called_alias_)).getText().toString());

		calls.performItemClick(row, 0, calls.getAdapter().getItemId(0));
		Intent details = shadowOf(tabs).getNextStartedActivity();
		assertEquals(RecentCallDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(ann.getId(), ((Contact) details.getParcelableExtra(ActivitiesContract.EXTRA_CONTACT)).getId());

		// A long click opens a dialog. Item 0 followed by the positive button removes the call
		// from the provider.
		row.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> {
			Cursor left = c.getContentResolver().query(CallContract.CONTENT_URI, null, null, null, null);
			int count = left.getCount();
			left.close();
			return count == 0;
		});
		// the tab reloads at most once a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After the clock moves on, the reloaded adapter is empty.
		assertEquals(0, calls.getAdapter().getCount());
	}

	@Test
	public void eachDrawerRowAndMenuItemOpensItsScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		configure(app);
		// Grants every permission the package requests, so no drawer row or menu item stops at a
		// permission prompt.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		MainTabsActivity tabs = tabs(0);
		ListView drawer = tabs.findViewById(R.id.main_left_drawer);
		List<String> opened = new ArrayList<String>();
		// Each drawer row is clicked in order. The third row starts no activity, so null is
		// recorded for it.
		for (View row : rows(drawer)) {
			row.performClick();
			opened.add(started(tabs));
		}
		assertEquals(Arrays.asList(EditProfileActivity.class.getName(), EditStatusActivity.class.getName(), null, RechargeActivity.class.getName(),
				PromotionsActivity.class.getName(), RegisterSipActivity.class.getName()), opened);

		opened.clear();
		// The ringtone and notification tone items both open SelectToneActivity.
		for (int item : new int[] { R.id.menu_new_chat, R.id.menu_numpad, R.id.menu_settings, R.id.menu_ringtone, R.id.menu_notification_tone, R.id.menu_app_info }) {
			assertTrue(shadowOf(tabs).clickMenuItem(item));
			opened.add(started(tabs));
		}
		assertEquals(Arrays.asList(SelectContactActivity.class.getName(), NumpadActivity.class.getName(), SettingsActivity.class.getName(),
				SelectToneActivity.class.getName(), SelectToneActivity.class.getName(), AppInfoActivity.class.getName()), opened);
	}

	@Test
	public void searchInThePickerKeepsTheMatchingContactAndNoneForNoMatch() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		configure(c);
		StandIns.contact("Ann", "447400000011", BOB);
		StandIns.contact("Bert", "447400000012", "0123456789abcdef0123456789ab0c02");
		SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
		ListView list = picker.findViewById(R.id.contacts_list);
		// The search box is the action view of the picker's search menu item.
		SearchView search = (SearchView) shadowOf(picker).getOptionsMenu().findItem(R.id.main_search_).getActionView();

		// Setting the query without submitting filters the list. "an" keeps Ann and drops Bert.
		search.setQuery("an", false);
		List<String> found = new ArrayList<String>();
		for (View row : rows(list))
			found.add(((ContactRow) row.getTag()).getAlias());
		assertEquals(Arrays.asList("Ann"), found);

		search.setQuery("zz", false);
		// A query that matches nothing leaves the adapter with zero rows.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void contactCardTutorialIsShownOnce() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		configure(c);
		Contact ann = StandIns.contact("Ann", "447400000011", BOB);
		Intent open = new Intent(c, SingleContactActivity.class).putExtra(ActivitiesContract.EXTRA_CONTACT, ann);
		// The first open shows the tutorial and skip dismisses it. The second open shows no new
		// dialog, so the latest dialog is still the first one.
		Robolectric.buildActivity(SingleContactActivity.class, open).setup();
		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertTrue(tutorial.isShowing());
		tutorial.findViewById(R.id.tutorial_skip).performClick();
		assertFalse(tutorial.isShowing());

		Robolectric.buildActivity(SingleContactActivity.class, open).setup();
		assertEquals(tutorial, ShadowDialog.getLatestDialog());
	}
}
