package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.StoreCheckoutActivity;
import com.android.vending.billing.StoreStandInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {

	@Test
	public void purchaseIsRefusedByTheStoreAsUnpaid() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StoreStandInService store = Robolectric.setupService(StoreStandInService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoreStandInService.class), store.onBind(null));

		RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).create().get();
		View buy = activity.findViewById(R.id.fab_recharge_1);
		for (int i = 0; i < 600 && !buy.hasOnClickListeners(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		buy.performClick();

		// the store's checkout answers the purchase the app asked for
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent checkout = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		StoreCheckoutActivity checkoutActivity = Robolectric.buildActivity(StoreCheckoutActivity.class, checkout).create().get();
		shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(checkoutActivity).getResultCode(),
				shadowOf(checkoutActivity).getResultIntent());

		assertEquals(activity.getString(R.string.failed_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
