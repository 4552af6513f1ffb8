/*
 * Robolectric tests drive the promotions screens against the servers the StandIns rule runs: the
 * list, a single offer's screen, an active promotion's screen and the legal notes screen. Each
 * test activates its own number and connects the message service. It then reads the catalogue back
 * through PromotionService to check what a screen did. Helpers split the catalogue into offers (no
 * cdr_id) and active promotions (with a cdr_id), flatten the list's grid rows into their visible
 * texts, and walk the confirm-then-result dialog pair that buying and renewing share. The last
 * test checks only Promotion's parcel round trip.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import zentera.application.chat.extensions.PromotionExtension;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.promotions.ActivePromotion;
import zentera.application.promotions.Promotion;
import zentera.application.promotions.PromotionOption;
import zentera.application.promotions.PromotionService;
import zentera.application.ui.gridview.TwoWayGridView;

/** Promotions: the list, an offer's screen, an active promotion's screen, against the stand-ins' catalogue. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

	/**
	 * JUnit applies the rule around every test, and the tests call its instance methods such as
	 * connectedService.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	@Test
	public void listShowsTheOffersAndTheGifts() throws Exception {
		// Every test activates a different number, so an activation done by one test is not in the
		// catalogue another test reads.
		StandIns.activateDevice("447400008001");
		standIns.connectedService();
		PromotionsActivity activity = Robolectric.buildActivity(PromotionsActivity.class).setup().get();
		// rows waits until the list's adapter has items, so these are the loaded texts and not an
		// empty first layout.
		List<String> shown = texts(rows(activity));
		// The two section headers split the flat text list. For example, with ["offers header",
		// "Chat week", "gifts header", "100 minutes"], offers is 0 and gifts is 2, so subList(0,
		// 2) must hold the offer and subList(2, 4) the gift.
		int offers = shown.indexOf(activity.getString(R.string.promotion_available_for_you)), gifts = shown.indexOf(activity.getString(R.string.gift_available_for_you));
		// A missing header gives indexOf -1, which fails this check before the subList calls could
		// throw.
		assertTrue(shown.toString(), offers >= 0 && gifts > offers);
		assertTrue(shown.toString(), shown.subList(offers, gifts).contains("Chat week"));
		assertTrue(shown.toString(), shown.subList(gifts, shown.size()).contains("100 minutes"));
	}

	@Test
	public void offerIsActivatedFromItsScreen() throws Exception {
		StandIns.activateDevice("447400008002");
		ServiceMessages.IMessageService service = standIns.connectedService();
		PromotionsActivity list = Robolectric.buildActivity(PromotionsActivity.class).setup().get();
		// Clicking the matching row should start the offer screen; the started intent is captured
		// below instead of being launched.
		for (View row : rows(list))
			if (texts(row).contains("Chat week"))
				row.performClick();
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(SinglePromotionActivity.class.getName(), opened.getComponent().getClassName());

		// The screen is built from the captured intent, so it gets exactly the extras the list put
		// in it.
		SinglePromotionActivity activity = Robolectric.buildActivity(SinglePromotionActivity.class, opened).setup().get();
		// Idling the main looper runs the screen's posted work before the buy button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.fab_buy_promotion).performClick();
		confirmAndWaitFor(activity, R.string.success_label);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// active returns the first catalogue entry with a cdr_id; after this purchase it must be
		// promotion 2.
		assertEquals(2, active(service).getId());
	}

	@Test
	public void offerAboveTheCreditIsRefusedAndItsScreenStaysOpen() throws Exception {
		StandIns.activateDevice("447400008006");
		ServiceMessages.IMessageService service = standIns.connectedService();
		// The offer is taken from the server's catalogue and opened directly, without going
		// through the list.
		SinglePromotionActivity activity = offerScreen(offer(service, "100 minutes"));
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.fab_buy_promotion).performClick();
		confirmAndWaitFor(activity, R.string.error_label);
		// A refusal shows the generic error text as the message of the result dialog.
		assertEquals(activity.getString(R.string.generic_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(activity.isFinishing());
		// No entry may have a cdr_id after the refusal; if one does, its title becomes the failure
		// message.
		for (PromotionExtension p : PromotionService.getPromotions(service).getPromotionExtensions())
			assertNull(p.getValue("title"), p.getValue("cdr_id"));
	}

	@Test
	public void autoRenewalOfAnActivePromotionReachesTheServer() throws Exception {
		StandIns.activateDevice("447400008003");
		ServiceMessages.IMessageService service = standIns.connectedService();
		// Activating promotion 2 through the service, with no screen involved, gives the renewal
		// screen an active promotion to work on.
		assertTrue(PromotionService.activatePromotion(service, 2));
		ActivePromotion chatWeek = active(service);
		// Automatic starts at 0, so the 1 checked at the end can only come from the menu action.
		assertEquals(0, chatWeek.getAutomatic());

		ActivePromotionActivity activity = Robolectric.buildActivity(ActivePromotionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivePromotionActivity.class).putExtra("extra-active-promotion", chatWeek)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A PopupMenu supplies an empty Menu that onCreateOptionsMenu can fill, so the items can
		// be found and selected directly.
		Menu menu = new PopupMenu(activity, activity.findViewById(android.R.id.content)).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.enable_automatic_subscription).isVisible());
		activity.onOptionsItemSelected(menu.findItem(R.id.enable_automatic_subscription));
		confirmAndWaitFor(activity, R.string.success_label);
		// The value is read again from the server, so the change must have reached it and not only
		// the screen.
		assertEquals(1, active(service).getAutomatic());
	}

	@Test
	public void serviceInfoOpensTheLegalNotes() throws Exception {
		StandIns.activateDevice("447400008004");
		Promotion chatWeek = offer(standIns.connectedService(), "Chat week");
		SinglePromotionActivity activity = offerScreen(chatWeek);
		TextView serviceInfo = (TextView) activity.findViewById(R.id.service_info);
		assertEquals(View.VISIBLE, serviceInfo.getVisibility());
		assertEquals(activity.getString(R.string.service_info), serviceInfo.getText().toString());
		// Clicking the service info text should start LegalNotesActivity, captured as the next
		// started intent.
		serviceInfo.performClick();

		Intent notes = shadowOf(activity).getNextStartedActivity();
		assertEquals(LegalNotesActivity.class.getName(), notes.getComponent().getClassName());
		LegalNotesActivity legal = Robolectric.buildActivity(LegalNotesActivity.class, notes).setup().get();
		String text = ((TextView) legal.findViewById(R.id.legal_notes_text)).getText().toString();
		// The notes shown must begin with the chosen offer's own text.
		assertTrue(text, text.startsWith("Chat week: unlimited chat for 30 days"));
	}

	@Test
	public void offerScreenShowsThePromotionsPicture() throws Exception {
		StandIns.activateDevice("447400008005");
		Promotion gift = offer(standIns.connectedService(), "100 minutes");
		SinglePromotionActivity activity = offerScreen(gift);
		ImageView image = (ImageView) activity.findViewById(R.id.promotion_image);
		Drawable[] shown = new Drawable[1];
		// The picture may arrive after setup, so waitFor polls. The one-element array lets the
		// lambda keep the last drawable it saw, because a lambda cannot assign a local variable.
		StandIns.waitFor(() -> (shown[0] = image.getDrawable()) instanceof BitmapDrawable);
		assertTrue(String.valueOf(shown[0]), shown[0] instanceof BitmapDrawable);
		// the server's picture (320 x 160), not the bundled default
		assertEquals(320, ((BitmapDrawable) shown[0]).getBitmap().getWidth());
		assertEquals(160, ((BitmapDrawable) shown[0]).getBitmap().getHeight());
	}

	@Test
	public void promotionPassedThroughAParcelKeepsANullExtensibilityAndTakesOptions() {
		PromotionExtension sent = new PromotionExtension();
		// Only the id is set, so extensibility has no value; the copy must give null and not a
		// default false.
		sent.setValue("id", "3");
		Parcel parcel = Parcel.obtain();
		new Promotion(sent).writeToParcel(parcel, 0);
		// The parcel's position must be rewound to 0 before reading, or the read would start after
		// the written data.
		parcel.setDataPosition(0);
		Promotion copy = new Promotion(parcel);
		assertNull(copy.isExtensibility());
		// An option added after the round trip must be kept: adding one gives an options array of
		// length 1.
		copy.addOptions(new PromotionOption(new DefaultExtensionElement("option", null)));
		assertEquals(1, copy.getOptions().length);
	}

	/** Confirms the fee dialog, waits for the server's answer and checks its title. */
	private static void confirmAndWaitFor(Activity activity, int title) throws Exception {
		// At this point the latest dialog is the fee confirmation that the button opened.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The wait ends when a dialog other than the confirmation is showing and it is not a
		// progress dialog, which is the server's answer.
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(title), shadowOf(result).getTitle().toString());
		// The result is dismissed and the looper idled, so what the screen does after the answer
		// (such as setting its result code) has run before the caller asserts.
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The offer with this title in the catalogue the server lists. */
	private static Promotion offer(ServiceMessages.IMessageService service, String title) {
		// Entries without a cdr_id are offers and entries with one are active promotions; the
		// first offer with the given title wins.
		for (PromotionExtension p : PromotionService.getPromotions(service).getPromotionExtensions())
			if (p.getValue("cdr_id") == null && title.equals(p.getValue("title")))
				return new Promotion(p);
		throw new AssertionError("no offer " + title);
	}

	/** The screen of one offer, opened with it as the list opens it. */
	private static SinglePromotionActivity offerScreen(Promotion offer) {
		// The Promotion goes in under "extra-promotion", the same as the list's click would pass
		// it.
		return Robolectric.buildActivity(SinglePromotionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SinglePromotionActivity.class).putExtra("extra-promotion", offer)).setup().get();
	}

	/** The one active promotion the server lists for this user. */
	private static ActivePromotion active(ServiceMessages.IMessageService service) {
		// Only the first entry with a cdr_id is returned; any later ones are ignored.
		for (PromotionExtension p : PromotionService.getPromotions(service).getPromotionExtensions())
			if (p.getValue("cdr_id") != null)
				return new ActivePromotion(p);
		throw new AssertionError("no active promotion");
	}

	/** The list's rows once loaded, an offers' or gifts' row opened into its items. */
	private static List<View> rows(PromotionsActivity activity) throws Exception {
		// Rows whose layout has a grid_view are expanded into the grid's item views; any other
		// row, such as a section header, is kept as it is.
		ListView list = (ListView) activity.findViewById(R.id.main_list_view);
		StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView makes the adapter build a new view, which is never
			// attached to the list.
			View row = list.getAdapter().getView(i, null, list);
			TwoWayGridView grid = (TwoWayGridView) row.findViewById(R.id.grid_view);
			if (grid == null)
				rows.add(row);
			// The grid != null test in the loop condition skips the loop for plain rows.
			for (int j = 0; grid != null && j < grid.getAdapter().getCount(); j++)
				rows.add(grid.getAdapter().getView(j, null, grid));
		}
		return rows;
	}

	private static List<String> texts(List<View> views) {
		List<String> out = new ArrayList<String>();
		for (View v : views)
			out.addAll(texts(v));
		return out;
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Only visible TextViews count, so a hidden label cannot satisfy a title check. EditText
		// and Button are TextViews and count too.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			out.add(((TextView) v).getText().toString());
		// The recursion is depth-first in child order, so texts keep the order of the view tree
		// and header indexes can be compared.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
