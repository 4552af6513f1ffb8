/*
 * Runs the account recharge screen in one of two modes, chosen from the configuration: on a ship
 * the user types a voucher code that is sent to the web API, and ashore the user buys credit packs
 * through the Play in-app billing service. Ashore, onCreateFromShore maps each SKU to a button and
 * binds the billing service. The connection callback then checks billing support, loads SKU prices
 * into the buttons, and activates and consumes any purchases left unconsumed. buyAction starts the
 * purchase flow, and onActivityResult activates and consumes the result. Every resume refreshes
 * the displayed credit through CreditManager on a background thread.
 */
package zentera.application;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import zentera.application.billing.CreditManager;
import zentera.application.billing.Purchase;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.WebAPI;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Billing calls and credit requests block, so they run on plain threads, and each view update is
 * posted back with runOnUiThread.
 */
public class RechargeActivity extends ZenteRaActivity {
	private static final String TAG = "RechargeActivity";

	/**
	 * Each product id gets a button and a credit amount in setupSkuList, and it also keys the maps
	 * below.
	 */
	private static final String SKU1 = "com.toctocapp.zentera.recharge_001";
	private static final String SKU2 = "com.toctocapp.zentera.recharge_002";
	private static final String SKU3 = "com.toctocapp.zentera.recharge_003";

	/**
	 * Set in onServiceConnected and cleared on disconnect or failed setup. The purchase flow, the
	 * purchase recovery and onDestroy's unbind all depend on it.
	 */
	IInAppBillingService mService;

	private EditText voucherInput;
	private LinearLayout shipLayout;
	private ImageView onBoardIcon;
	private TextView credit;
	private TextView voucherLenght;
	private MenuItem confirmMenuItem;

	private ArrayList<String> skuList = new ArrayList<String>();

	/**
	 * Each SKU key maps to a value: its credit amount as display text, its store price, its button
	 * label, or its button.
	 */
	private Map<String, String> creditsMap = new HashMap<String, String>();
	private ConcurrentHashMap<String, String> labelList = new ConcurrentHashMap<String, String>();
	private ConcurrentHashMap<String, TextView> fabTextList = new ConcurrentHashMap<String, TextView>();
	private ConcurrentHashMap<String, RelativeLayout> fabMap = new ConcurrentHashMap<String, RelativeLayout>();

	/**
	 * Keeps a second onServiceConnected callback from starting setup while one is still running.
	 */
	private boolean connectionInProgress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.toctocapp_dark_grey)));
		if (Build.VERSION.SDK_INT >= 21) {
			mActionBar.setElevation(0);
		}
		// The same IMOnShip check below picks the matching setup, because each layout holds only
		// the views its mode uses.
		setContentView(ZenteraConfigurationManager.IMOnShip(this) ? R.layout.recharge_layout_on_board
				: R.layout.recharge_layout);
		credit = (TextView) findViewById(R.id.recharge_credit);
		onBoardIcon = (ImageView) findViewById(R.id.on_board_icon);
		findViewById(R.id.view_rates).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Utils.showWebView(
								RechargeActivity.this,
								ZenteraConfigurationManager
										.getRatesURL(RechargeActivity.this));
					}
				});
		mActionBar.setTitle(Utils.E164ToPhone(
				RechargeActivity.this,
				ZenteraConfigurationManager
						.getPhoneNumber(RechargeActivity.this)));
		if (ZenteraConfigurationManager.IMOnShip(this)) {
			onCreateFromShip();
		} else {
			onCreateFromShore();
		}
	}

	/**
	 * Waits one second, asks CreditManager to request the credit, then reads the value and shows
	 * it on the UI thread. Any failure is only logged, and the old text stays.
	 */
	private void requestCredit() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					CreditManager.getInstance(RechargeActivity.this)
							.creditRequest(RechargeActivity.this);
					final long credito = CreditManager
							.getInstance(RechargeActivity.this).getCredit();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							credit.setText(String.valueOf(credito));
						}
					});
				} catch (Exception ex) {
					Log.e(TAG,
							"requestCredit Exception "
									+ ex.getLocalizedMessage());
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the balance also updates after returning from the purchase
		// flow.
		requestCredit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only when a service is held. Any exception from unbinding is ignored.
		if (mService != null) {
			try {
				unbindService(mServiceConn);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// 16 is the request code used by buyAction for the purchase flow
		if (requestCode == 16) {
			// RESPONSE_CODE defaults to 0 when missing. It is read here but the flow is decided
			// only by resultCode.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {

				// When the result is OK but has no purchase data, nothing happens and no dialog is
				// shown.
				if (purchaseData != null) {
					try {
						JSONObject jsonObject = new JSONObject(purchaseData);
						String sku = jsonObject.getString("productId");
						String str = jsonObject.getString("purchaseToken");
						String developerPayload = jsonObject
								.getString("developerPayload");
						String packageName = jsonObject.getString("packageName");
						Integer purchaseState = jsonObject
								.getInt("purchaseState");
						final String orderId = jsonObject.getString("orderId");

						// Only the fields parsed from the JSON carry data. The other constructor
						// arguments are zeros or null.
						final Purchase purchase = new Purchase(0, 0,
								Integer.valueOf(0), null, packageName, sku,
								orderId, developerPayload, Integer.valueOf(0),
								purchaseState, str);

						// Activation talks to the backend and consumption to the billing service,
						// so both run off the UI thread. Consume runs only when activate returns
						// true, so a purchase that fails activation is not consumed here.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									if (purchase.activate(RechargeActivity.this))
										purchase.consume(mService);
									requestCredit();
								} catch (final Exception ex) {
									ex.printStackTrace();
								}
							}
						}).start();
						// The success dialog appears without waiting for the activation thread,
						// and its OK button closes the activity.
						final DialogCallbackHandler handler = new DialogCallbackHandler() {
							public void negativeAction() {
							}

							public void positiveAction() {
								RechargeActivity.this.finish();
							}
						};
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								RechargeActivity.this.showDialog(
										RechargeActivity.this
												.getString(R.string.success_label),
										RechargeActivity.this
												.getString(R.string.purchase_success),
										handler, getString(android.R.string.ok));
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (resultCode == 0) {
				showDialog(getString(R.string.error_label),
						getString(R.string.failed_request), null,
						getString(android.R.string.ok));
			}

		}
	}

	/**
	 * Called on a worker thread once setup succeeds. It fetches unconsumed purchases with billing
	 * API version 3, then activates and consumes each one. Credit is refreshed only if at least
	 * one activation succeeded. The progress dialog is dismissed even when an exception cuts the
	 * loop short.
	 */
	private void getQueryPurchasedItems() {
		try {
			Purchase[] items = Purchase.getUnconsumedPurchased(mService,
					getPackageName(), 3);
			boolean updated = false;
			for (int i = 0; ((items != null) && (i < items.length)); i++) {
				if (items[i].activate(this)) {
					updated = true;
					items[i].consume(mService);
				}
			}
			if (updated)
				requestCredit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ((progress != null) && progress.isShowing()) {
					progress.dismiss();
				}
			}
		});
	}

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				final IBinder service) {
			// Setup needs several blocking service calls, so it runs on a new thread and the flag
			// blocks a parallel run.
			if (!connectionInProgress)
				new Thread(new Runnable() {
					@Override
					public void run() {
						connectionInProgress = true;
						try {
							mService = IInAppBillingService.Stub
									.asInterface(service);
							// Short-circuits, so SKU details are queried only when
							// isBillingSupported returns 0.
							final boolean result = mService.isBillingSupported(
									3, getPackageName(), "inapp") == 0
									&& setupSkuList();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// On success the progress dialog stays up until
									// getQueryPurchasedItems dismisses it.
									if (result)
										new Thread(new Runnable() { public void run() { getQueryPurchasedItems(); } }).start();
									else {
										// Clearing the reference also means onDestroy will skip
										// unbinding.
										mService = null;
										if ((progress != null)
												&& progress.isShowing()) {
											progress.dismiss();
										}
										showDialog(
												getString(R.string.error_label),
												getString(R.string.connection_failed),
												null,
												getString(android.R.string.ok));
									}
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						connectionInProgress = false;
					}
				}).start();
		}
	};

	private void onCreateFromShore() {
		// The dialog covers the whole billing setup and is dismissed in either the recovery step
		// or the failure branch.
		if (progress == null || !progress.isShowing())
			progress = ProgressDialog.show(RechargeActivity.this, getString(R.string.wait_label), getString(R.string.requiring));
		// The buttons and labels are keyed by SKU so setupSkuList can find them from the productId
		// returned by the store.
		fabMap.put(SKU1, (RelativeLayout) findViewById(R.id.fab_recharge_1));
		fabMap.put(SKU2, (RelativeLayout) findViewById(R.id.fab_recharge_2));
		fabMap.put(SKU3, (RelativeLayout) findViewById(R.id.fab_recharge_3));
		fabTextList.put(SKU1,
				(TextView) findViewById(R.id.fab_recharge_1_text));
		fabTextList.put(SKU2,
				(TextView) findViewById(R.id.fab_recharge_2_text));
		fabTextList.put(SKU3,
				(TextView) findViewById(R.id.fab_recharge_3_text));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Billing on Android 5.0 and later needs an explicit service intent, which
				// getExplicitIapIntent builds.
				bindService(
						getExplicitIapIntent("com.android.vending.billing.InAppBillingService.BIND"),
						mServiceConn, BIND_AUTO_CREATE);
			}
		}).start();
	}

	/**
	 * Looks up services that handle the action and builds an explicit intent only when exactly one
	 * matches. With zero matches or two or more, it returns null.
	 */
	private Intent getExplicitIapIntent(String action) {
		PackageManager packageManager = getPackageManager();
		Intent implicitIntent = new Intent(action);
		List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(
				implicitIntent, 0);

		Intent explicitIntent = null;
		if (resolveInfos != null && resolveInfos.size() == 1) {
			ResolveInfo serviceInfo = resolveInfos.get(0);
			String mypackage = serviceInfo.serviceInfo.packageName;
			String myclass = serviceInfo.serviceInfo.name;
			ComponentName component = new ComponentName(mypackage, myclass);
			explicitIntent = new Intent();
			explicitIntent.setComponent(component);
			// Limits the intent to the Play Store package, as well as naming the component.
			explicitIntent.setPackage("com.android.vending");

		}
		return explicitIntent;
	}

	/**
	 * Runs on the setup worker thread. Registers the three SKUs with their credits, then asks the
	 * store for their details. Each returned product that has a price gets a click listener that
	 * starts buyAction, plus a label with its credits and price. Returns true if at least one
	 * product was wired. An exception returns whatever had been set so far.
	 */
	private boolean setupSkuList() {
		boolean ret = false;
		try {
			skuList.add(SKU1);
			skuList.add(SKU2);
			skuList.add(SKU3);
			creditsMap.put(SKU1, "100");
			creditsMap.put(SKU2, "500");
			creditsMap.put(SKU3, "1000");

			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			// The call uses billing API version 3 and the "inapp" type, both also used by
			// getBuyIntent and getQueryPurchasedItems.
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
					"inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				final ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");

				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					final String sku = object.getString("productId");
					final String price = object.getString("price");
					Log.d(TAG, "object " + object);
					if ((sku != null) && (price != null)) {
						fabMap.get(sku).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										try {
											buyAction(sku);
										} catch (Exception ex) {
											Log.e(TAG, "buyAction Exception "
													+ ex.getLocalizedMessage());
										}
									}
								});

						// Label text is set on the UI thread. For SKU2 it becomes "500", a line
						// break, then the store's formatted price.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fabTextList.get(sku).setText(
										creditsMap.get(sku) + "\n" + price);
							}
						});

						labelList.put(sku, price);
						ret = true;
					}
				}
			}
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * The developer payload is an MD5 of the phone number joined with the current time in
	 * milliseconds, so each purchase gets a different value. Request code 16 is the one
	 * onActivityResult checks for.
	 */
	private void buyAction(String sku) throws Exception {
		String phoneNumber = ZenteraConfigurationManager
				.getPhoneNumber(RechargeActivity.this);
		String developerPayload = Utils.generateMD5(phoneNumber
				+ String.valueOf(System.currentTimeMillis()));
		Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku,
				"inapp", developerPayload);
		PendingIntent pendingIntent = (PendingIntent) buyIntentBundle
				.getParcelable("BUY_INTENT");

		startIntentSenderForResult(pendingIntent.getIntentSender(), 16,
				new Intent(), Integer.valueOf(0), Integer.valueOf(0),
				Integer.valueOf(0));
	}

	private void onCreateFromShip() {
		voucherInput = (EditText) findViewById(R.id.voucher_input);
		shipLayout = (LinearLayout) findViewById(R.id.ship_layout);
		voucherLenght = (TextView) findViewById(R.id.voucher_length);
		// Shows the counter as typed length over required length, for example "0/" plus the
		// configured voucher length when empty.
		voucherLenght.setText(voucherInput.length() + "/"
				+ getResources().getInteger(R.integer.voucher_length));
		voucherInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence cs, int i, int j, int k) {

			}

			@Override
			public void afterTextChanged(Editable e) {
				voucherLenght.setText(voucherInput.length() + "/"
						+ getResources().getInteger(R.integer.voucher_length));
				// The confirm item is visible only when the length equals the configured voucher
				// length exactly.
				confirmMenuItem
						.setVisible(voucherInput.length() == getResources()
								.getInteger(R.integer.voucher_length));
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.only_confirm_menu, menu);
		confirmMenuItem = menu.findItem(R.id.menu_confirm);
		// Starts hidden. Only the voucher watcher shows it, so in shore mode it never appears.
		confirmMenuItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_confirm:
				sendVoucherClick();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void sendVoucherClick() {
		// The thread pool executor lets this task run alongside other AsyncTasks rather than wait
		// behind them.
		new VoucherSender().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	private class VoucherSender extends AsyncTask<Void, Boolean, Boolean> {
		private String text;

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(RechargeActivity.this,
					getString(R.string.wait_label),
					getString(R.string.operation_in_progress));
			// The code is read on the UI thread here because doInBackground must not touch views.
			text = voucherInput.getText().toString();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;
			try {
				// Only an HTTP 200 counts as success. An exception is treated as failure.
				ret = WebAPI.Voucher(RechargeActivity.this, text) == 200;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.hide();
			String title = null, message = null;
			DialogCallbackHandler handler = null;
			// Only the success dialog gets a handler, and its OK button closes the activity.
			if (result) {
				title = getString(R.string.success_label);
				message = getString(R.string.voucher_success);
				handler = new DialogCallbackHandler() {

					@Override
					public void positiveAction() {
						RechargeActivity.this.finish();
					}

					@Override
					public void negativeAction() {

					}
				};
			} else {
				title = getString(R.string.error_label);
				message = getString(R.string.generic_error);
			}
			showDialog(title, message, handler, getString(android.R.string.ok));
		}
	}

}
