/*
 * Lists the user's promotions, fetched through the message service, and lets the user open any of
 * them. onServiceConnected stores the service and starts a thread that connects if needed and
 * refreshes pubsub. It then calls initList, whose background task joins that thread before
 * fetching, so the query runs only after the connection work has finished. The task sorts each
 * promotion into one of three groups. Promotions carrying a cdr_id are active and each gets its
 * own row. Bucket-type promotions are gifts and the rest are available promotions; these two
 * groups fill shared lists that horizontal grids read. A null fetch result shows an error dialog
 * whose OK button closes the screen, and a RESULT_OK from either child screen also closes it.
 */
package zentera.application;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zentera.application.chat.extensions.PromotionExtension;
import zentera.application.chat.extensions.PromotionsExtension;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.promotions.ActivePromotion;
import zentera.application.promotions.Promotion;
import zentera.application.promotions.PromotionService;
import zentera.application.ui.gridview.TwoWayGridView;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;

public class PromotionsActivity extends ZenteRaActivity {

	private final static String TAG = "PromotionsActivity";
	
	private ListView mListView;
	
	/**
	 * Top-level list adapter; it reads mAdapterRows through the field each time, so replacing that
	 * field and notifying is enough to refresh the list.
	 */
	private PromotionsAdapter mPromotionsAdapter = new PromotionsAdapter();
	private List<AdapterRow> mAdapterRows = new ArrayList<AdapterRow>();
	private LinearLayout noPromotionWrapper;
	
	/**
	 * Set in onServiceConnected before initList runs, so the background task always has a thread
	 * to join.
	 */
	private Thread connectionThread;
	
	/**
	 * Filled by doInBackground off the main thread and cleared in onPreExecute; the two grid
	 * adapters read these lists directly.
	 */
	private List<Promotion> availablePromotions = new ArrayList<Promotion>();
	private List<Promotion> availabelGift = new ArrayList<Promotion>();

	@Override
	protected void onCreate(Bundle savedStatus) {
		super.onCreate(savedStatus);
		setContentView(R.layout.promotions_layout);
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
		noPromotionWrapper = (LinearLayout)findViewById(R.id.no_items_wrapper);
		mListView = (ListView)findViewById(R.id.main_list_view);
		mListView.setAdapter(mPromotionsAdapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {    
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	    
	    switch(requestCode) {
	    	// Both request codes share one branch: a child promotion screen that reports RESULT_OK
	    	// also finishes this list.
	    	case ActivitiesContract.ACTIVE_PROMOTION_REQUEST_CODE:
	    	case ActivitiesContract.SINGLE_PROMOTION_REQUEST_CODE:
	    		if(resultCode == RESULT_OK) {
	    			try {
	    				finish();
	    			} catch (Exception ex) {
	    				Log.e(TAG, "onActivityResult Exception "+ex.getLocalizedMessage());
	    			}
	    		}
	    	break;
	    }
	}
	
	private void initList(){
	
		// Fetches only while no rows are loaded, so a later service reconnect after a successful
		// load does not refetch; a failed or empty load leaves the list empty and allows a retry.
		if(mAdapterRows == null || mAdapterRows.isEmpty()) {
			PromotionsGetterTask mPromotionsGetterTask = new PromotionsGetterTask();
			mPromotionsGetterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Runs on the thread-pool executor, builds the list rows in the background, then applies them
	 * on the main thread.
	 */
	private class PromotionsGetterTask extends AsyncTask<Void, List<PromotionsActivity.AdapterRow>, List<PromotionsActivity.AdapterRow>> {
		

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(PromotionsActivity.this, getString(R.string.wait_label), getString(R.string.operation_in_progress));
			// Emptying both lists before the fetch keeps a repeated run from appending duplicates
			// to the grids.
			availablePromotions.clear();
			availabelGift.clear();
		}

		@Override
		protected void onPostExecute(List<PromotionsActivity.AdapterRow> result) {
			
			if(progress != null && progress.isShowing()){
				progress.dismiss();
			}
			
			// Null means getPromotions returned nothing, which this screen reports as a network
			// error.
			if(result == null) {
				DialogCallbackHandler handler = new DialogCallbackHandler() {
					
					@Override
					public void positiveAction() {
						PromotionsActivity.this.finish();
					}
				
					@Override
					public void negativeAction() {}
				};
				
				showDialog(	getString(R.string.error_label), getString(R.string.promotion_no_network_message), handler, getString(android.R.string.ok));
			}
			else {
				
				if(mAdapterRows != null)
					mAdapterRows.clear();
				
				// The result replaces the field outright; the old list is emptied first so nothing
				// still holding it keeps stale rows.
				mAdapterRows = result;
				mPromotionsAdapter.notifyDataSetChanged();
				
				// A non-null but empty result, such as an extension with no promotions, shows the
				// placeholder instead of the list.
				if(mAdapterRows.size() == 0) {
					mListView.setVisibility(View.GONE);
					noPromotionWrapper.setVisibility(View.VISIBLE);
				} else {
					mListView.setVisibility(View.VISIBLE);
					noPromotionWrapper.setVisibility(View.GONE);
					
				}
			}
		}
		
		@Override
		protected List<AdapterRow> doInBackground(Void... params) {
			
			// Blocks until the connection thread ends so the service has connected and updated
			// pubsub; a failed join is only printed and the fetch still proceeds.
			try { connectionThread.join(); } 
			catch (Exception e) { e.printStackTrace(); }
			
			
			// This local list shadows the field of the same name and only reaches the field
			// through onPostExecute.
			List<AdapterRow> mAdapterRows = new ArrayList<AdapterRow>();
			
			PromotionsExtension mPromotionsExtension = PromotionService.getPromotions(messageService);
			
			boolean foundActivePromotion = false;
			boolean foundAvailablePromotion = false;
			boolean foundAvailabelGift = false;
			
			if(mPromotionsExtension == null) mAdapterRows = null;
			else {
				
				for(PromotionExtension mPromotionExtension : mPromotionsExtension.getPromotionExtensions()) {
					
					// Row order follows the extension order for active promotions, with sections
					// added after the loop. For example, [A active, B plain, C active, D bucket]
					// gives: active title, A, C, available title, available grid, gift title, gift
					// grid.
					if(mPromotionExtension.getValue("cdr_id") != null) {
						
						// The section header is added only before the first active promotion
						// found.
						if(foundActivePromotion == false) {
							mAdapterRows.add(new TitleRow(getString(R.string.promotion_already_active)));
							foundActivePromotion = true;
						}
						
						mAdapterRows.add(new PromotionActivatedRow(new ActivePromotion(mPromotionExtension)));
					
					}
					else {
						for (int i = 0; i<1; i++) {
							
							// The type is matched against "bucket" ignoring case; a missing type
							// counts as an ordinary available promotion.
							if ( mPromotionExtension.getValue("type")!= null && mPromotionExtension.getValue("type").equalsIgnoreCase("bucket")) {
								
								
								foundAvailabelGift = true;
								availabelGift.add(new Promotion(mPromotionExtension));
															
							} else {
								
								foundAvailablePromotion = true;
								availablePromotions.add(new Promotion(mPromotionExtension));
								
							}
						}
					}
				}
				
				// The available and gift sections each get a single grid row that shows every
				// collected item, not one row per promotion.
				if(foundAvailablePromotion) {
					mAdapterRows.add(new TitleRow(getString(R.string.promotion_available_for_you)));
					mAdapterRows.add(new PromotionsAvailableList());
				}
				
				if ( foundAvailabelGift == true ) {
					
					mAdapterRows.add(new TitleRow(getString(R.string.gift_available_for_you)));
					mAdapterRows.add(new SpecialTodayGiftRow());
				
				}
				
			}
			
			return mAdapterRows;
		}
		
	}
	

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		Log.d(TAG, "onServiceConnected");

		messageService = (ServiceMessages.IMessageService) service;

		// Keeps connect and updatePubsub off the main thread; connect is called only when canChat
		// reports false, and any failure is printed and swallowed.
		connectionThread = new Thread(new Runnable() {
			@Override
			public void run() {
			try {
				if (!messageService.canChat())
					messageService.connect();
				messageService.updatePubsub();
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		});
		connectionThread.start();
		
		// Called after start so the task's join has a live thread to wait on.
		initList();
	}
	
	
	private class PromotionsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mAdapterRows != null ? mAdapterRows.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			return mAdapterRows != null ? mAdapterRows.get(position) : null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row builds its own view; convertView is passed through, but every row type
			// inflates a fresh view.
			return mAdapterRows.get(position).getView(position, convertView, parent);
		}
	}
	
	/**
	 * Base of the heterogeneous rows in the main list; each subclass decides its own layout and
	 * click behaviour.
	 */
	private abstract class AdapterRow {
		public abstract View getView(int position, View convertView, ViewGroup parent);
	}
	
	private class PromotionActivatedRow extends AdapterRow {
		
		private ActivePromotion mActivePromotion;
		
		public PromotionActivatedRow(ActivePromotion activePromotion) {
			super();
			this.mActivePromotion = activePromotion;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = getLayoutInflater().inflate(R.layout.promotions_active_button, parent, false);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.background_container);
			TextView titleTextView = (TextView)view.findViewById(R.id.promotion_label);
			ImageView promotionIcon = (ImageView) view.findViewById(R.id.promotion_icon);
			ImageView promotionElapsedIcon = (ImageView) view.findViewById(R.id.promotion_elapsed_icon);
			
			// The elapsed marker is shown only for expired active promotions.
			promotionElapsedIcon.setVisibility(mActivePromotion.isExpired() ? View.VISIBLE : View.GONE);
			titleTextView.setText(mActivePromotion.getTitle());
			
			String iconBase64 = mActivePromotion.getIconBase64();
			// Decodes the base64 icon; if decoding yields null, the layout's default image stays.
			Bitmap icon = ImageManager.String2Bitmap(iconBase64);
			if(icon != null)
				promotionIcon.setImageBitmap(icon);
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(PromotionsActivity.this, ActivePromotionActivity.class);
					Bundle bundle = new Bundle();
					// The active promotion is passed as a parcelable under this key; the result
					// comes back to onActivityResult.
					bundle.putParcelable("extra-active-promotion", mActivePromotion);
					intent.putExtras(bundle);
					startActivityForResult(intent, ActivitiesContract.ACTIVE_PROMOTION_REQUEST_CODE);
				}
			});
			return view;
		}
	}
	
private class TitleRow extends AdapterRow {
		
		private String title;
		
		public TitleRow(String title) {
			super();
			this.title = title;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = getLayoutInflater().inflate(R.layout.promotions_main_title, parent, false);
			TextView mTitleTextView = (TextView)view.findViewById(R.id.title_label);
			mTitleTextView.setText(title);
			
			// Title rows clear their click listener, so only promotion rows open a detail screen.
			view.setOnClickListener(null);
			return view;
		}
	}
	
	/**
	 * Feeds the horizontal grid of available promotions from availablePromotions, one cell per
	 * promotion.
	 */
	private class AvailablePromotionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return availablePromotions.size();
		}

		@Override
		public Object getItem(int position) {
			return availablePromotions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = getLayoutInflater().inflate(R.layout.promotion_layout, parent, false);
			
			TextView textTitle = (TextView) view.findViewById(R.id.promotion_title);
			TextView textDescription = (TextView) view.findViewById(R.id.promotion_description);
			LinearLayout promotionWrapper = (LinearLayout) view.findViewById(R.id.promotion_wrapper);
						
			final Promotion promotion = availablePromotions.get(position);
			
			textTitle.setText(promotion.getTitle());
			
			// A null short description hides the description view rather than leaving a blank
			// line.
			if (promotion.getShortDescription() != null) {
				textDescription.setVisibility(View.VISIBLE);
				textDescription.setText(promotion.getShortDescription());
		} else {
				textDescription.setVisibility(View.GONE);
		}
			
			// Title and description share the promotion's foreground colour, drawn over its
			// background colour on the wrapper.
			int textColor = promotion.getForeground(PromotionsActivity.this);
			
			textTitle.setTextColor(textColor);
			textDescription.setTextColor(textColor);
			
			promotionWrapper.setBackgroundColor(promotion.getBackground(PromotionsActivity.this));
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PromotionsActivity.this, SinglePromotionActivity.class);
					Bundle bundle = new Bundle();
					// Available promotions and gifts open the same detail screen with the same key
					// and request code, so both are handled by one onActivityResult branch.
					bundle.putParcelable("extra-promotion", promotion);
					intent.putExtras(bundle);
					startActivityForResult(intent, ActivitiesContract.SINGLE_PROMOTION_REQUEST_CODE);
					
				}
			});
			
			return view;
		}
		
	}
	
	/**
	 * Mirrors AvailablePromotionAdapter for gifts, using the gift layout and the availabelGift
	 * list.
	 */
	private class SpecialGiftAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return availabelGift.size();
		}

		@Override
		public Object getItem(int position) {
			return availabelGift.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
					
			View view = getLayoutInflater().inflate(R.layout.gift_layout, parent, false);
			
			TextView giftTitle = (TextView) view.findViewById(R.id.gift_title);
			TextView giftDescription = (TextView) view.findViewById(R.id.gift_description);
			
			LinearLayout giftWrapper = (LinearLayout) view.findViewById(R.id.gift_wrapper);
			
			// Final so the click listener below can capture this gift.
			final Promotion specialGift = availabelGift.get(position);
			
			giftTitle.setText(specialGift.getTitle());
			giftWrapper.setBackgroundColor(specialGift.getBackground(PromotionsActivity.this));
			giftTitle.setTextColor(specialGift.getForeground(PromotionsActivity.this));
			giftDescription.setTextColor(specialGift.getForeground(PromotionsActivity.this));
			
			if (specialGift.getShortDescription() != null) {
				giftDescription.setVisibility(View.VISIBLE);
				giftDescription.setText(specialGift.getShortDescription());
		} else {
				giftDescription.setVisibility(View.GONE);
		}
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PromotionsActivity.this, SinglePromotionActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("extra-promotion", specialGift);
					intent.putExtras(bundle);
					startActivityForResult(intent, ActivitiesContract.SINGLE_PROMOTION_REQUEST_CODE);
					
				}
			});
	
			
			return view;
		}
		
	}
	
	/**
	 * Single main-list row that hosts the grid of all available promotions; its adapter belongs to
	 * the row instance.
	 */
	private class PromotionsAvailableList extends AdapterRow {
		
		private AvailablePromotionAdapter mAvailablePromotionAdapter = new AvailablePromotionAdapter();
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = getLayoutInflater().inflate(R.layout.available_promotions_layout, parent, false);
			
			TwoWayGridView mTwoWayGridView = (TwoWayGridView) view.findViewById(R.id.grid_view);
			mTwoWayGridView.setAdapter(mAvailablePromotionAdapter);
			// Notifying after attaching makes the grid read the current contents of
			// availablePromotions.
			mAvailablePromotionAdapter.notifyDataSetChanged();
			
			return view;
		}
	}
	
	/**
	 * Single main-list row hosting the gift grid, built the same way as the available-promotions
	 * row.
	 */
	private class SpecialTodayGiftRow extends AdapterRow {
		
		private SpecialGiftAdapter mSpecialGiftAdapter = new SpecialGiftAdapter();
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = getLayoutInflater().inflate(R.layout.available_gift_layout, parent, false);
			
			TwoWayGridView mTwoWayGridView = (TwoWayGridView) view.findViewById(R.id.grid_view);
			mTwoWayGridView.setAdapter(mSpecialGiftAdapter);
			mSpecialGiftAdapter.notifyDataSetChanged();
			
			return view;
		}
	}
	
	
}
