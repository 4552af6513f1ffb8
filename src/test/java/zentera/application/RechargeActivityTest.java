/*
 * Robolectric tests of the recharge screen and of the ship's connection status screen, run against
 * the servers that StandIns starts, with a StoreStandInService bound as the billing service. A
 * purchase is answered by the store's checkout activity, and its result is handed back to the
 * screen by hand. Credit is checked on screen, in preferences and through CreditManager after a
 * voucher is redeemed. Voucher codes are read from the server's log, and a static counter makes
 * each test take an unused one. onShip sets a system property for one test only and clears it when
 * that test ends.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.vending.billing.StoreCheckoutActivity;
import com.android.vending.billing.StoreStandInService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import zentera.application.billing.CreditManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.drawer.DrawerAdapter;
import zentera.application.drawer.SeamoreRow;
import zentera.application.network.WebAPI;
import zentera.standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {

	@Rule
	public final StandIns standIns = new StandIns();

	/**
	 * Static because JUnit creates a new instance for each test; it counts the voucher codes
	 * already taken in this run, so voucher() skips them.
	 */
	private static int sVouchersUsed;

	@Test
	public void purchaseIsRefusedByTheStoreAsUnpaid() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StoreStandInService store = Robolectric.setupService(StoreStandInService.class);
		// Any bind to this component is answered with the store service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoreStandInService.class), store.onBind(null));

		// The screen is only created here, not taken through setup.
		RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).create().get();
		View buy = activity.findViewById(R.id.fab_recharge_1);
		// Polls up to 600 times at 50 ms each (about 30 seconds) until the buy button gets a click
		// listener. Idling the looper each round lets posted callbacks run.
		for (int i = 0; i < 600 && !buy.hasOnClickListeners(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		buy.performClick();

		// the store's checkout answers the purchase the app asked for
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// The screen launched an IntentSender; its pending intent holds the checkout intent the
		// app asked for.
		Intent checkout = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		StoreCheckoutActivity checkoutActivity = Robolectric.buildActivity(StoreCheckoutActivity.class, checkout).create().get();
		// The checkout activity sets its result while it is created. That result is passed back
		// with the original request code, so the screen can match it to its own request.
		shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(checkoutActivity).getResultCode(),
				shadowOf(checkoutActivity).getResultIntent());

		assertEquals(activity.getString(R.string.failed_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void creditIsShownAndUpdatedOnReturn() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		StandIns.activateDevice("447400008101");
		bindStore();
		ActivityController<RechargeActivity> screen = Robolectric.buildActivity(RechargeActivity.class).setup();
		TextView credit = (TextView) screen.get().findViewById(R.id.recharge_credit);
		// A freshly activated device starts with a credit of 0.
		StandIns.waitFor(() -> "0".equals(credit.getText().toString()));
		assertEquals("0", credit.getText().toString());

		// Redeeming a voucher on the server moves the credit from 0 to the 500 that is checked
		// after the screen returns.
		assertEquals(200, WebAPI.Voucher(c, voucher())); // the credit changes on the server
		// Pausing and resuming simulates a return to the screen; the new value must appear both on
		// screen and in the "credit" preference, where -1 means the value is missing.
		screen.pause().resume();
		StandIns.waitFor(() -> "500".equals(credit.getText().toString()));
		assertEquals("500", credit.getText().toString());
		assertEquals(500L, ZenteraConfigurationManager.getPreferenceLongValue(c, "credit", -1L));
	}

	@Test
	public void voucherTypedOnBoardRaisesTheCredit() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// onShip comes before activation, so activation already sees the ship's configuration.
		onShip();
		StandIns.activateDevice("447400008401");
		RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = new PopupMenu(activity, activity.findViewById(android.R.id.content)).getMenu();
		activity.onCreateOptionsMenu(menu);
		EditText code = (EditText) activity.findViewById(R.id.voucher_input);
		code.setText(voucher());
		// The confirm item must be visible once a code has been typed.
		assertTrue(menu.findItem(R.id.menu_confirm).isVisible());
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_confirm));
		// The wait ends on the first dialog that is not a progress dialog, which is the voucher's
		// answer.
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals(activity.getString(R.string.voucher_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// An explicit credit request refreshes the value before it is read.
		CreditManager.getInstance(c).creditRequest(c);
		assertEquals(500L, CreditManager.getInstance(c).getCredit());
	}

	@Test
	public void ratesLinkShowsTheRatesPage() throws Exception {
		bindStore();
		RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		activity.findViewById(R.id.view_rates).performClick();
		AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
		// The rates dialog holds a WebView; its last loaded URL is checked.
		assertEquals("http://www.app-vendor.example/rates.html", shadowOf((WebView) shadowOf(page).getView()).getLastLoadedUrl());
	}

	@Test
	public void seamoreRowLogsInAndShowsTheBalance() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the manifest requests, so the main screen does not stop to ask
		// for them.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		onShip();
		StandIns.activateDevice("447400008601");
		MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		// findList locates the drawer's list by its adapter class. The SeamoreRow's view is
		// clicked, and it must start SeamoreStatusActivity.
		ListView drawer = MainTabsActivityTest.findList(main.getWindow().getDecorView(), DrawerAdapter.class);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (drawer.getAdapter().getItem(i) instanceof SeamoreRow)
				drawer.getAdapter().getView(i, null, drawer).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SeamoreStatusActivity.class.getName(), next.getComponent().getClassName());

		SeamoreStatusActivity seamore = Robolectric.buildActivity(SeamoreStatusActivity.class, next).setup().get();
		View form = seamore.findViewById(R.id.credenzial_section), logged = seamore.findViewById(R.id.logged_layout);
		// The progress dialog closing means the first status answer has arrived; the visible form
		// means the user is not signed in.
		StandIns.waitFor(() -> !seamore.progress.isShowing()); // the first status: not signed in
		assertEquals(View.VISIBLE, form.getVisibility());
		((EditText) seamore.findViewById(R.id.username)).setText("guest@aurora.example");
		((EditText) seamore.findViewById(R.id.password)).setText("deck7");
		seamore.findViewById(R.id.login_button).performClick();
		TextView balance = (TextView) seamore.findViewById(R.id.connection_balance);
		// Non-empty balance text marks the login answer's arrival.
		StandIns.waitFor(() -> balance.getText().length() > 0);
		assertEquals(View.VISIBLE, logged.getVisibility());
		assertEquals("guest@aurora.example", ((TextView) seamore.findViewById(R.id.logged_user)).getText().toString());
		assertEquals("0$", balance.getText().toString());
	}

	/** The web stand-in serves a ship's configuration for this test. */
	private void onShip() {
		System.setProperty(StandInServers.SHIP, "Aurora");
		// The property is cleared when the test ends, so later tests run without the ship.
		standIns.onEnd(() -> System.clearProperty(StandInServers.SHIP));
	}

	/** The store stand-in behind the billing binding (the exact intent the screen binds), as the device would have it. */
	private static void bindStore() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(app, StoreStandInService.class);
		// The binding answers only an intent with exactly this component and the store's package.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component).setPackage("com.android.vending"),
				component, Robolectric.setupService(StoreStandInService.class).onBind(null));
	}

	/** A voucher code the stand-in issued (its log) and no test here has used. */
	private static String voucher() {
		// Every "Voucher issued: <code>" line in the log matches. Calling find sVouchersUsed + 1
		// times lands on the first unused code: with sVouchersUsed at 1, two finds return the
		// second code and the counter becomes 2. If the log has too few codes, the test fails with
		// "no voucher left".
		Matcher m = Pattern.compile("Voucher issued: (\\w+)").matcher(StandIns.log());
		for (int i = 0; i <= sVouchersUsed; i++)
			assertTrue("no voucher left", m.find());
		sVouchersUsed++;
		return m.group(1);
	}
}
