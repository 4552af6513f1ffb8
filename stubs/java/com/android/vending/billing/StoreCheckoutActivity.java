// Stand-in for the app store's checkout screen: no payment can be made here, so every purchase ends cancelled.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StoreCheckoutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", StoreStandInService.RESULT_USER_CANCELED));
		finish();
	}
}
