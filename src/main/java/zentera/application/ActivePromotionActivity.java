/*
 * Shows the details of one active promotion passed in through the launching intent, and lets the
 * user extend it, remove it or turn its automatic renewal on or off. onCreate binds the views and
 * reads the screen size, then calls init, which fills the dates and texts, sets what is visible
 * and starts a background image download. Two grid adapters draw the plain options and the options
 * with usage, and the cells are sized with side padding worked out from the screen width. Each
 * server action first checks the network and the message service, then asks for confirmation in a
 * dialog. It then runs a WorkerTask subclass that shows a progress dialog and, on success,
 * finishes with RESULT_OK.
 */
package zentera.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import zentera.application.network.NetworkManager;
import zentera.application.network.WebAPI;
import zentera.application.promotions.ActivePromotion;
import zentera.application.promotions.Promotion;
import zentera.application.promotions.PromotionOption;
import zentera.application.promotions.PromotionService;
import zentera.application.ui.CircularSeekBar;
import zentera.application.ui.gridview.TwoWayAbsListView;
import zentera.application.ui.gridview.TwoWayGridView;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class ActivePromotionActivity extends ZenteRaActivity {

	private final static String TAG = "ActivePromotionActivity"; 
	/**
	 * Caps how many plain option cells count when the screen width is shared out; with five
	 * options the padding is worked out as if three cells fill the width.
	 */
	private final static int MAX_OPTIONS=3;
	/**
	 * Same cap for the usage cells, used by init when it computes optionsUsageLaterlaPadding.
	 */
	private final static int MAX_USAGE_OPTIONS=3;

	/**
	 * Set once in onCreate from the intent extra; every method, adapter and task reads it, so it
	 * must be set before init runs.
	 */
	private ActivePromotion mActivePromotion;

	/**
	 * Both arrays are taken from the active promotion in onCreate; the usage adapter reads
	 * optionsWithUsage, and init uses both lengths to hide empty grids.
	 */
	private PromotionOption[] optionsWithUsage;
	private PromotionOption[] options;

	private TextView mPromotionDescription;

	/**
	 * Extend button; init shows it, together with fabEmptyView, only when the promotion can be
	 * extended.
	 */
	private RelativeLayout mFabExtendLayout;

	private TextView mDetailsLabel;
	private TextView termOfService;
	private TextView serviceInfo;
	private TextView activationDate;
	private TextView renewDate;
	private TextView expirationDate;
	private TextView expirationLabel;
	/**
	 * Activation, renew and expiration rows; init hides each one whose date string comes out null.
	 */
	private LinearLayout activationInfoLayout;
	private LinearLayout renewInfoLayout;
	private LinearLayout expirationInfoLayout;
	private ImageView promotionImageView;
	/**
	 * Written by ImageDownloaderTask on a worker thread and read in its onPostExecute on the UI
	 * thread; stays null if the download or decode fails.
	 */
	private Bitmap promotionImage;
	private View fabEmptyView;
	/**
	 * Screen size in pixels, filled before init so the padding calculation can divide its width
	 * among the cells.
	 */
	private Point screenSize;

	/**
	 * Created with the activity, but getCount reads arrays that only exist after onCreate, so the
	 * adapters must not be queried before then.
	 */
	private PromotionOptionsAdapter mPromotionOptionsAdapter=new PromotionOptionsAdapter();

	private PromotionOptionsUsageAdapter mPromotionOptionsUsageAdapter=new PromotionOptionsUsageAdapter();

	private TwoWayGridView mPromotionOptionsGridView;
	private TwoWayGridView mPromotionOptionsUsageGridView;

	/**
	 * Padding in pixels added on each side of a usage cell; it stays 0 until init computes it.
	 */
	private int optionsUsageLaterlaPadding=0;
	private int optionLateralPadding=0;

	
	/**
	 * The elevation call exists only from Lollipop on and is guarded by the SDK check below.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedStatus){
		super.onCreate(savedStatus);

		setContentView(R.layout.active_promotion_layout);

		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.toctocapp_dark_grey)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mActionBar.setElevation(0);
		}

		Intent intent = getIntent();

		// The launching intent must carry the promotion under this key; the code has no fallback
		// when the extras or this key are absent.
		mActivePromotion = intent.getExtras().getParcelable("extra-active-promotion");

		mActionBar.setTitle(mActivePromotion.getShortTitle());

		// The arrays are read before the adapters are attached, so getCount can use them once the
		// grids lay out.
		optionsWithUsage=mActivePromotion.getOptionWithUsage();
		options=mActivePromotion.getOptions();

		mPromotionOptionsGridView=(TwoWayGridView)findViewById(R.id.promotion_options);
		mPromotionOptionsGridView.setAdapter(mPromotionOptionsAdapter);

		mPromotionOptionsUsageGridView=(TwoWayGridView)findViewById(R.id.promotion_options_usage);
		mPromotionOptionsUsageGridView.setAdapter(mPromotionOptionsUsageAdapter);

		mPromotionDescription = (TextView) findViewById(R.id.promotion_description);
		mFabExtendLayout = (RelativeLayout) findViewById(R.id.fab_extend_promotion);
		promotionImageView = (ImageView) findViewById(R.id.promotion_image);
		mDetailsLabel = (TextView) findViewById(R.id.details_label);
		serviceInfo = (TextView) findViewById(R.id.service_info);

		expirationLabel = (TextView) findViewById(R.id.expiraion_label);
		fabEmptyView=findViewById(R.id.fab_empty_view);
		activationInfoLayout=(LinearLayout) findViewById(R.id.activation_info_layout);
		renewInfoLayout=(LinearLayout) findViewById(R.id.renew_info_layout);
		expirationInfoLayout=(LinearLayout) findViewById(R.id.expired_info_layout);

		activationDate=(TextView) findViewById(R.id.activation_date);
		renewDate=(TextView) findViewById(R.id.renew_date);
		expirationDate=(TextView) findViewById(R.id.expiration_date);
		termOfService=(TextView) findViewById(R.id.term_of_service);

		// Must be read before init, because getLaterlPaddingPadding divides screenSize.x among the
		// cells.
		Display display = getWindowManager().getDefaultDisplay();
		screenSize=new Point();
		display.getSize(screenSize);
		
		init();
	}


	private void init(){

		// The count is clamped to the cap: 2 usage options pass 2, while 7 pass MAX_USAGE_OPTIONS.
		optionsUsageLaterlaPadding = getLaterlPaddingPadding(getResources().getDimensionPixelSize(R.dimen.promotion_option_range_layout_width), 
				((mPromotionOptionsUsageAdapter.getCount()<MAX_USAGE_OPTIONS)?mPromotionOptionsUsageAdapter.getCount():MAX_USAGE_OPTIONS));

		optionLateralPadding = getLaterlPaddingPadding(getResources().getDimensionPixelSize(R.dimen.promotion_option_layout_size), 
				((mPromotionOptionsAdapter.getCount()<MAX_OPTIONS)?mPromotionOptionsAdapter.getCount():MAX_OPTIONS));

		// Each date is parsed only when the promotion has a string for it; a null local string
		// below hides the matching row.
		Date creationDate=(mActivePromotion.getStartDate()!=null)?Utils.string2date(mActivePromotion.getStartDate()):null;
		Date endDate=(mActivePromotion.getEndDate()!=null)?Utils.string2date(mActivePromotion.getEndDate()):null;
		Date renDate=(mActivePromotion.getExended()!=null)?Utils.string2date(mActivePromotion.getExended()):null;

		String creationDateStr =Utils.UTC2Local(creationDate);
		String endDateStr =Utils.UTC2Local(endDate);
		String renDateStr =Utils.UTC2Local(renDate);

		if(creationDateStr!=null){
			activationDate.setText(creationDateStr);
			activationInfoLayout.setVisibility(View.VISIBLE);
		}
		else{
			activationInfoLayout.setVisibility(View.GONE);
		}
		
		if(endDateStr!=null){
			expirationDate.setText(endDateStr);
			expirationInfoLayout.setVisibility(View.VISIBLE);
		}
		else{
			expirationInfoLayout.setVisibility(View.GONE);
		}
		
		// The renew date comes from getExended, and its row is shown only when that converts to a
		// non-null string.
		if(renDateStr==null){
			renewInfoLayout.setVisibility(View.GONE);
		}
		else{
			renewInfoLayout.setVisibility(View.VISIBLE);
			renewDate.setText(renDateStr);
		}

		// The label switches between expired and expiration wording on isExpired, while the date
		// row above shows either way.
		expirationLabel.setText(mActivePromotion.isExpired()?R.string.promotion_expired:R.string.promotion_expiration);
		termOfService.setText(mActivePromotion.getShortNotes());

		// Redraws both grids now that the paddings are set, since cell widths depend on them.
		mPromotionOptionsAdapter.notifyDataSetChanged();
		mPromotionOptionsUsageAdapter.notifyDataSetChanged();
		if(mActivePromotion.getDescription()!=null){
			mPromotionDescription.setText(mActivePromotion.getDescription());
			mPromotionDescription.setVisibility(View.VISIBLE);
		}
		else{
			mPromotionDescription.setVisibility(View.GONE);
		}
		// The extend button and its spacer are shown or hidden together, and the click listener is
		// attached only when extension is allowed.
		if(mActivePromotion.canExtend()){
			mFabExtendLayout.setVisibility(View.VISIBLE);
			fabEmptyView.setVisibility(View.VISIBLE);
			mFabExtendLayout.setOnClickListener(new ExtendClickListener());
		}
		else{
			fabEmptyView.setVisibility(View.GONE);
			mFabExtendLayout.setVisibility(View.GONE);
		}
		mPromotionOptionsUsageGridView.setVisibility((optionsWithUsage.length==0)?View.GONE:View.VISIBLE);
		mPromotionOptionsGridView.setVisibility((options.length==0)?View.GONE:View.VISIBLE);

		// The details heading follows the plain options list, not the usage list.
		mDetailsLabel.setVisibility((options.length==0)?View.GONE:View.VISIBLE);
		
		// The row is hidden only when both the legal link and the legal text are missing; its
		// click listener prefers the text.
		if(mActivePromotion.getLegaLink()==null && mActivePromotion.getLegalText()==null){
			serviceInfo.setVisibility(View.GONE);
		}
		else{		
			serviceInfo.setVisibility(View.VISIBLE);
			serviceInfo.setOnClickListener(new ServiceInfoClickListener());
		}
		// Runs on the thread pool, so this download does not wait behind other AsyncTasks on the
		// default serial executor.
		new ImageDownloaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		
	}


	/**
	 * Returns the padding in pixels for each side of a cell, so that maxRealOption cells of
	 * viewSize fill the width. Example: a width of 1080 with three cells 300 wide gives
	 * (1080-900)/6 = 30, and three cells of 300+60 make exactly 1080.
	 */
	private int getLaterlPaddingPadding(int viewSize, int maxRealOption){

		int padding=0;
		try{
			// The division is on ints, so a width of 1000 gives 100/6 = 16 before Math.round sees
			// it. With zero cells the division throws, the catch logs it and padding stays 0.
			if(screenSize.x>0)
				padding=Math.round((screenSize.x-(maxRealOption*viewSize))/(maxRealOption*2));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Cells wider than the screen give a negative result, e.g. two cells of 600 on 1080 give
		// -30, which is clamped to 0.
		if(padding<0)padding=0;
		
		return padding;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.promotion_active_menu, menu);
		MenuItem autoSubMenu=menu.findItem(R.id.enable_automatic_subscription);
		// A getAutomatic value of 1 offers disabling and any other value offers enabling; the item
		// is shown only when the promotion has automatic extensibility.
		autoSubMenu.setTitle((mActivePromotion.getAutomatic()==1)?getString(R.string.disable_automatic_subscription):getString(R.string.enable_automatic_subscription));
		autoSubMenu.setVisible(mActivePromotion.hasAutomaticExtensibility());
		// The submenu is visible only for the PROMOTION type.
		menu.findItem(R.id.menu_submenu).setVisible(mActivePromotion.getType().equals(Promotion.TYPE.PROMOTION));
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.enable_automatic_subscription:
				// Passes true only when getAutomatic is 0, so a promotion with 1 is sent a disable
				// request.
				enableAutomatiSubscriptionAction(mActivePromotion.getAutomatic()==0);
				break;
			case R.id.promotion_removal:
				promotionRemovalAction();
				break;
			default:
				// Unhandled items go to the superclass, and its result is returned.
				ret=super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
	
	
	/**
	 * Checks connectivity, builds the confirmation text, and on a positive answer starts
	 * AutomaticSubscriptorTask with the same enable value.
	 */
	private void enableAutomatiSubscriptionAction(final boolean enable){

		// The request goes out through messageService, so the device must be online and the
		// service must exist and be able to chat; otherwise only an error dialog is shown.
		if(!NetworkManager.isOnLine(ActivePromotionActivity.this) || messageService==null || !messageService.canChat()){
			showDialog(getString(R.string.error_label), getString(R.string.networking_needed), 
					null,getString(android.R.string.ok));
			return;
		}
		
		DialogCallbackHandler handler=new DialogCallbackHandler() {
			@Override
			public void positiveAction() {
				Log.d(TAG, "positiveAction enableAutomatiSubscriptionAction ");
				new AutomaticSubscriptorTask(enable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			}
			@Override
			public void negativeAction() {
				Log.d(TAG, "negativeAction enableAutomatiSubscriptionAction ");
			}
		};
		
		String automaticText;
		if(enable){
			// The fee shown is the sum of the subscription and extension fees, e.g. 2 and 3 pass 5
			// as the format argument; a sum of 0 picks the message without a fee.
			if((mActivePromotion.getSubscriptionFee()+mActivePromotion.getExtensionFee())>0){
				automaticText=getString(R.string.auto_extending_enable_confirm_message_with_fee, (Object[])new Integer[]{mActivePromotion.getSubscriptionFee()+mActivePromotion.getExtensionFee()});
			}
			else{
				automaticText=getString(R.string.auto_extending_enable_confirm_message);
			}
		}
		else{
			automaticText=getString(R.string.auto_extending_disable_confirm_message);
		}
		// A promotion-supplied automatic text, when present, replaces whichever local message was
		// chosen above, for both enable and disable.
		String text=(mActivePromotion.getAutomaticText()!=null)?mActivePromotion.getAutomaticText():automaticText;
		showDialog((enable)?getString(R.string.enable_automatic_subscription):getString(R.string.disable_automatic_subscription), text, 
				handler,getString(android.R.string.ok), true);
	}

	private void promotionRemovalAction(){

		if(!NetworkManager.isOnLine(ActivePromotionActivity.this) || messageService==null || !messageService.canChat()){
			showDialog(getString(R.string.error_label), getString(R.string.networking_needed), 
					null,getString(android.R.string.ok));
			return;
		}
		
		DialogCallbackHandler handler=new DialogCallbackHandler() {
			@Override
			public void positiveAction() {
				new CloserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			}
			@Override
			public void negativeAction() {}
		};
		// Text order: the promotion's own remove text; else, when the closing fee is above 0, the
		// fee message, e.g. a fee of 4 fills the format argument; else the plain removal message.
		String text =(mActivePromotion.getRemoveText()!=null)?mActivePromotion.getRemoveText():((mActivePromotion.getClosingFee()>0)?getString(R.string.promotion_removal_message_with_fee,(Object[])new Integer[]{mActivePromotion.getClosingFee()}):getString(R.string.promotion_removal_message));
		showDialog(getString(R.string.promotion_removal), text, 
				handler,getString(R.string.remove_label), true);
	}


	/**
	 * Opens the legal text in LegalNotesActivity when present, otherwise the legal link in a web
	 * view; init attaches this only when one of them exists.
	 */
	private class ServiceInfoClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(mActivePromotion.getLegalText()!=null){
				Intent viewLegalIntent=new Intent(ActivePromotionActivity.this, LegalNotesActivity.class);
				viewLegalIntent.putExtra("extra-legal-note-text", mActivePromotion.getLegalText());
				startActivity(viewLegalIntent);
			}
			else if(mActivePromotion.getLegaLink()!=null){
				Utils.showWebView(ActivePromotionActivity.this, mActivePromotion.getLegaLink());
			}
		}
	}

	/**
	 * Fetches the promotion image by id off the UI thread, then shows it or a default drawable.
	 */
	private class ImageDownloaderTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try{
				byte[] imageBytes=WebAPI.promotionGetImage(ActivePromotionActivity.this, mActivePromotion.getId());
				if(imageBytes!=null){
					// Any failure, including a decode error, is logged and leaves promotionImage
					// null, which leads to the default image.
					promotionImage=ImageManager.Byte2Bitmap(imageBytes);
				}
			}
			catch(Exception e){
				Log.e(TAG, "ImageDownloaderTask doInBackground Exception "+e.getLocalizedMessage());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {

			try{
				// A bitmap with zero width or height counts as missing.
				if(promotionImage!=null && promotionImage.getWidth()>0 && promotionImage.getHeight()>0){
					promotionImageView.setImageBitmap(promotionImage);
				}
				else{
					promotionImageView.setImageResource(R.drawable.promotion_default_image);
				}
			}
			catch(Exception e){
				Log.e(TAG, "ImageDownloaderTask onPostExecute Exception "+e.getLocalizedMessage());
			}
		}
	}
	
	private class ExtendClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {

			// Same connectivity and message service check as the other actions. The confirmation
			// text is the extension fee text if present, else the fee message with the summed
			// fees, else the plain message.
			if(!NetworkManager.isOnLine(ActivePromotionActivity.this) || messageService==null || !messageService.canChat()){
				showDialog(getString(R.string.error_label), getString(R.string.networking_needed), 
						null,getString(android.R.string.ok));
				return;
			}
			
			DialogCallbackHandler handler=new DialogCallbackHandler() {
				@Override
				public void positiveAction() {
					new ExtenderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
				}
				@Override
				public void negativeAction() {}
			};
			String text =(mActivePromotion.getExtensionFeeText()!=null)?mActivePromotion.getExtensionFeeText():((mActivePromotion.getSubscriptionFee()+mActivePromotion.getExtensionFee())>0)?
					getString(R.string.extending_confirm_message_with_fee, (Object[])new Integer[]{mActivePromotion.getSubscriptionFee()+mActivePromotion.getExtensionFee()}):getString(R.string.extending_confirm_message);
			showDialog(getString(R.string.attention), text, 
					handler,getString(R.string.renew), true);
		}
	}

	/**
	 * Draws each option with usage: its target, its percentage as whole-number text and circular
	 * progress, and either consumed/available or the unlimited label.
	 */
	private class PromotionOptionsUsageAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return optionsWithUsage.length;
		}

		@Override
		public Object getItem(int position) {
			return optionsWithUsage[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are; every field below is set on each call, so no
			// value from an earlier position is left showing.
			if (convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.option_with_usage_layout, parent, false);
			}

			PromotionOption mOption=optionsWithUsage[position];

			TextView mOptionsTitle=(TextView)convertView.findViewById(R.id.option_title);
			TextView mOptionsPercentage=(TextView)convertView.findViewById(R.id.usage_percentage);
			CircularSeekBar mOptionProgress=(CircularSeekBar)convertView.findViewById(R.id.usage_progress);
			TextView mOptionRealUsage=(TextView)convertView.findViewById(R.id.option_real_usage);

			mOptionsTitle.setText(mOption.getTarget());
			Float percentage=mOption.getPecentage();
			// intValue truncates, so 67.9 shows as 67% and sets the progress to 67.
			mOptionsPercentage.setText(String.valueOf(percentage.intValue())+"%");
			mOptionProgress.setProgress(percentage.intValue());
			
			// -2 marks an unlimited option
			if(mOption.getAvailable()==-2){
				mOptionRealUsage.setText(getString(R.string.unlimited));
			}
			else{
				mOptionRealUsage.setText(String.valueOf(mOption.getConsumed())+"/"+
						String.valueOf(mOption.getAvailable()));
			}

			// Cell width is the base width plus padding on both sides; with padding 30 and base
			// 300, three cells take 360 each.
			TwoWayAbsListView.LayoutParams lp=new TwoWayAbsListView.LayoutParams(getResources().getDimensionPixelSize(R.dimen.promotion_option_range_layout_width)+optionsUsageLaterlaPadding*2,
					ViewGroup.LayoutParams.MATCH_PARENT);
			convertView.setLayoutParams(lp);

			
			// Clears any click listener left on a recycled view.
			convertView.setOnClickListener(null);
			return convertView;
		}
	};

	/**
	 * Draws the plain options: type as the name, target as an optional description, and the
	 * available amount or the unlimited label. It reads the promotion's options array on each
	 * call, not the options field.
	 */
	private class PromotionOptionsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mActivePromotion.getOptions().length;
		}

		@Override
		public Object getItem(int position) {
			return mActivePromotion.getOptions()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.promotion_option_layout, parent, false);
			}
			TextView optionName=(TextView)convertView.findViewById(R.id.option_name);
			TextView optionDescription=(TextView)convertView.findViewById(R.id.option_description);
			TextView optionValue=(TextView)convertView.findViewById(R.id.option_value);

			PromotionOption mPromotionOption=mActivePromotion.getOptions()[position];

			optionName.setText(mPromotionOption.getType());
			if(mPromotionOption.getTarget()!=null){
				optionDescription.setText(mPromotionOption.getTarget());
				optionDescription.setVisibility(View.VISIBLE);
			}
			else{
				optionDescription.setVisibility(View.GONE);
			}
			// -2 again marks an unlimited option here.
			optionValue.setText((mPromotionOption.getAvailable()==-2)?getString(R.string.unlimited):String.valueOf(mPromotionOption.getAvailable()));

			// Same width rule as the usage cells, but with wrapped height instead of full height.
			TwoWayAbsListView.LayoutParams lp=new TwoWayAbsListView.LayoutParams(getResources().getDimensionPixelSize(R.dimen.promotion_option_layout_size)+optionLateralPadding*2,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			convertView.setLayoutParams(lp);

			
			convertView.setOnClickListener(null);
			return convertView;
		}
	};

	/**
	 * Base for the three server actions: onPreExecute opens the progress dialog on the UI thread,
	 * each subclass's doInBackground returns whether the request succeeded, and onPostExecute
	 * dismisses the dialog and reports the result. Only a success dialog gets a handler, whose OK
	 * sets RESULT_OK and finishes, so after a failure the screen stays open.
	 */
	private abstract class WorkerTask extends AsyncTask<Void, Boolean, Boolean>{

		@Override
		protected void onPreExecute() {
			progress=ProgressDialog.show(ActivePromotionActivity.this, getString(R.string.wait_label), 
					getString(R.string.operation_in_progress));
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Dismisses only a dialog that is still showing.
			if(progress!=null && progress.isShowing()){progress.dismiss();};
			String title = getString(result?R.string.success_label:R.string.error_label);
			String message = getString(result?R.string.operation_success:R.string.generic_error);
			DialogCallbackHandler handler=null;
			if(result){
				handler=new DialogCallbackHandler() {
					@Override
					public void positiveAction() {
						setResult(Activity.RESULT_OK);
						finish();
					}
					@Override
					public void negativeAction() {}
				};
			}
			showDialog(title, message, handler,getString(android.R.string.ok));
		}
	}

	
	/**
	 * Asks PromotionService to extend the promotion by its getCdrId value through messageService;
	 * any exception is logged and reported as failure, since ret stays false.
	 */
	private class ExtenderTask extends WorkerTask{

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ret=false;
			try{
				ret=PromotionService.extendPromotion(messageService, mActivePromotion.getCdrId());
			} catch(Exception e){
				Log.e(TAG, "ActivatorTask doInBackground Exception "+e.getLocalizedMessage());
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(progress!=null && progress.isShowing()){progress.dismiss();};
			String title = getString(result?R.string.success_label:R.string.error_label);
			// Only the success message differs from the base report.
			String message = getString(result?R.string.extending_confirm_message_success:R.string.generic_error);
			DialogCallbackHandler handler=null;
			if(result){
				handler=new DialogCallbackHandler() {
					@Override
					public void positiveAction() {
						setResult(Activity.RESULT_OK);
						finish();
					}
					@Override
					public void negativeAction() {}
				};
			}
			showDialog(title, message, handler,getString(android.R.string.ok));
		}
	}
	
	/**
	 * Closes the promotion by its getCdrId value; on success the OK button ends the screen with
	 * RESULT_OK.
	 */
	private class CloserTask extends WorkerTask{

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ret=false;
			try{
				ret=PromotionService.closePromotion(messageService, mActivePromotion.getCdrId());
			} catch(Exception e){
				Log.e(TAG, "ActivatorTask doInBackground Exception "+e.getLocalizedMessage());
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(progress!=null && progress.isShowing()){progress.dismiss();};
			String title = getString(result?R.string.success_label:R.string.error_label);
			// Only the removal success message differs from the base report.
			String message = getString(result?R.string.promotion_removal_messagge_success:R.string.generic_error);
			DialogCallbackHandler handler=null;
			if(result){
				handler=new DialogCallbackHandler() {
					@Override
					public void positiveAction() {
						setResult(Activity.RESULT_OK);
						finish();
					}
					@Override
					public void negativeAction() {}
				};
			}
			showDialog(title, message, handler,getString(android.R.string.ok));
		}
	}
	
	/**
	 * Turns automatic extension on or off; the enable value set at construction picks both the
	 * request and the success message.
	 */
	private class AutomaticSubscriptorTask extends WorkerTask{

		private boolean enable;
		
		public AutomaticSubscriptorTask(boolean enable) {
			super();
			this.enable = enable;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ret=false;
			try{
				ret=PromotionService.autoExtendPromotion(messageService, mActivePromotion.getCdrId(), enable);
			} catch(Exception e){
				Log.e(TAG, "ActivatorTask doInBackground Exception "+e.getLocalizedMessage());
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(progress!=null && progress.isShowing()){progress.dismiss();};
			String title = getString(result?R.string.success_label:R.string.error_label);
			// The success message follows enable, while a failure always shows the generic error.
			String message = getString(result?(enable?R.string.auto_extending_enable_confirm_message_success:R.string.auto_extending_disable_confirm_message_success):R.string.generic_error);
			DialogCallbackHandler handler=null;
			if(result){
				handler=new DialogCallbackHandler() {
					@Override
					public void positiveAction() {
						setResult(Activity.RESULT_OK);
						finish();
					}
					@Override
					public void negativeAction() {}
				};
			}
			showDialog(title, message, handler,getString(android.R.string.ok));
		}
	}
	
}
