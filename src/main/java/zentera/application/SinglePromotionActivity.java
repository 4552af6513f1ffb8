/*
 * Shows one promotion taken from the launching intent's "extra-promotion" extra and lets the user
 * activate it. onCreate binds the views and measures the screen, then init fills the description,
 * fee text, notes, legal entry and a horizontal grid of options, and starts a background image
 * download. The buy button checks the network and messageService before showing a confirmation
 * dialog. Its positive action runs ActivatorTask, which on success sets RESULT_OK and finishes.
 * The background tasks hand results to the UI thread through the promotionImage field and the
 * inherited progress dialog.
 */
package zentera.application;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zentera.application.network.NetworkManager;
import zentera.application.network.WebAPI;
import zentera.application.promotions.Promotion;
import zentera.application.promotions.PromotionOption;
import zentera.application.promotions.PromotionService;
import zentera.application.ui.gridview.TwoWayAbsListView;
import zentera.application.ui.gridview.TwoWayGridView;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class SinglePromotionActivity extends ZenteRaActivity 
{
	

	private static final String TAG = "SinglePromotionActivity";

	/**
	 * Caps how many option columns the side padding is computed for; the adapter itself still
	 * lists every option.
	 */
	private static final int MAX_OPTIONS = 3;
	
	private RelativeLayout mFabBuy;
	private TextView mPromotionDescription,mActivationFeeTextView,termOfService,serviceInfo;
	private Promotion mPromotion;
	private TwoWayGridView mGridView;
	/**
	 * Created with the activity but reads mPromotion on every call, so it must not be asked for a
	 * count before onCreate has set mPromotion.
	 */
	private PromotionOptionsAdapter mAdapter = new PromotionOptionsAdapter();
	private ImageView mPromotionImageView;
	private Bitmap promotionImage;
	
	/**
	 * Holds the display size in pixels and is filled in onCreate before init, because
	 * getLaterlPaddingPadding reads its width.
	 */
	private Point screenSize;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedStatus)
	{
		super.onCreate(savedStatus);
		setContentView(R.layout.single_promotion);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.toctocapp_dark_grey)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mActionBar.setElevation(0);
		
		Intent mIntent = getIntent();
		// Assumes the extras bundle exists and holds a Parcelable promotion under this key; every
		// later step dereferences mPromotion.
		mPromotion = mIntent.getExtras().getParcelable("extra-promotion");
		mActionBar.setTitle(mPromotion.getShortTitle());
		mPromotionDescription = (TextView) findViewById(R.id.promotion_description);
		mGridView = (TwoWayGridView) findViewById(R.id.options_view);
		mActivationFeeTextView=(TextView) findViewById(R.id.fee_info);
		termOfService=(TextView) findViewById(R.id.term_of_service);
		mPromotionImageView = (ImageView) findViewById(R.id.promotion_image);
		mFabBuy = (RelativeLayout) findViewById(R.id.fab_buy_promotion);
		serviceInfo=(TextView) findViewById(R.id.service_info);
		Display display= getWindowManager().getDefaultDisplay();
		screenSize = new Point();
		display.getSize(screenSize);
		init();
		
	}
	
	/**
	 * Pixels added on each side of every option view; computed once in init and applied in
	 * getView.
	 */
	private int optionsLaterlaPadding = 0;

	private void init()
	{

		if (mPromotion.getDescription() != null)
			mPromotionDescription.setText(mPromotion.getDescription());
		else 
			mPromotionDescription.setVisibility(View.GONE);
	
		// Computed before the adapter is attached so that the first getView calls already use the
		// final padding.
		optionsLaterlaPadding = getLaterlPaddingPadding(getResources().getDimensionPixelSize(R.dimen.promotion_option_layout_size));
		mGridView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		
	
		// Server-supplied fee text wins; otherwise a fee above zero is formatted into
		// activation_fee, and zero or less shows no_activation_fee.
		if(mPromotion.getActivationFeeText()!=null)
		{
			mActivationFeeTextView.setText(mPromotion.getActivationFeeText());
		}
		else
		{
		  if(mPromotion.getActivationFee() > 0) 
		  	  mActivationFeeTextView.setText(getString(R.string.activation_fee, mPromotion.getActivationFee()));
		  else
		      mActivationFeeTextView.setText(getString(R.string.no_activation_fee));
		}
		
		mFabBuy.setOnClickListener(new BuyClickListener());
		termOfService.setText(mPromotion.getShortNotes());
		// The legal entry is hidden only when both link and text are null; when either exists,
		// ServiceInfoClickListener decides which one to open.
		if(mPromotion.getLegaLink()==null &&mPromotion.getLegalText()==null)
		{
			serviceInfo.setVisibility(View.GONE);
		}
		else
		{
			serviceInfo.setVisibility(View.VISIBLE);
			serviceInfo.setOnClickListener(new ServiceInfoClickListener());
		}
		
		// Runs on the thread pool so the download is not queued behind other AsyncTasks on the
		// default serial executor.
		new ImageDownloaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		
	}
	
	

	private class ServiceInfoClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
				// Legal text takes precedence and opens LegalNotesActivity; the link is shown in a
				// web view only when there is no text.
				if(mPromotion.getLegalText()!=null)
				{
					Intent mIntent=new Intent(SinglePromotionActivity.this,LegalNotesActivity.class);
					mIntent.putExtra("extra-legal-note-text",mPromotion.getLegalText());
					startActivity(mIntent);
				}
				else if(mPromotion.getLegaLink()!=null)
				{
					Utils.showWebView(SinglePromotionActivity.this, mPromotion.getLegaLink());
				}
			
		}
		
	}
	
	private class ImageDownloaderTask extends AsyncTask<Void, Void, Void>
	{
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Any failure is logged and leaves promotionImage null, which onPostExecute turns
				// into the default image.
				byte[] image=WebAPI.promotionGetImage(getApplicationContext(), mPromotion.getId());
				if(image!=null)
					promotionImage=ImageManager.Byte2Bitmap(image);
			}
			catch(Exception ex)
			{
				Log.e(TAG, "ImageDownloaderTask doInBackground Exception "+ex.getLocalizedMessage());
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) 
        {
			try
			{
				// A missing bitmap or one with zero width or height falls back to
				// promotion_default_image.
				if(promotionImage!=null && promotionImage.getWidth() > 0 && promotionImage.getHeight() > 0 )
					mPromotionImageView.setImageBitmap(promotionImage);
				else
					mPromotionImageView.setImageResource(R.drawable.promotion_default_image);
			}
			catch(Exception ex)
			{
				Log.e(TAG, "ImageDownloaderTask onPostExecute Exception "+ex.getLocalizedMessage());
			}
		}
		
	}
	
	private class PromotionOptionsAdapter extends BaseAdapter
	{

		@Override
		public int getCount() 
		{
			// Counts every option, not just MAX_OPTIONS; getOptions must not return null.
			return mPromotion.getOptions().length;
		}

		@Override
		public Object getItem(int position)
		{
			return mPromotion.getOptions()[position];
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled views are rebound in full, and the description visibility is set in both
			// branches, so no state carries over from an earlier option.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.promotion_option_layout, parent, false);
			TextView optionName = (TextView) convertView.findViewById(R.id.option_name);
			TextView optionDescription = (TextView) convertView.findViewById(R.id.option_description);
			TextView optionValue = (TextView) convertView.findViewById(R.id.option_value);
			PromotionOption option = mPromotion.getOptions()[position];
			optionName.setText(option.getType());
			if (option.getTarget() != null)
			{
				optionDescription.setText(option.getTarget());
				optionDescription.setVisibility(View.VISIBLE);
			}
			else 
				optionDescription.setVisibility(View.GONE);
			
			// an available amount of -2 marks an unlimited option
			optionValue.setText((option.getAvailable() == -2) ? getString(R.string.unlimited) : String.valueOf(option.getAvailable()));
			// Width is the option size plus padding on both sides; for example, a 200 px option
			// with 140 px padding gives 480 px.
			TwoWayAbsListView.LayoutParams lp = new TwoWayAbsListView.LayoutParams(getResources().getDimensionPixelSize(R.dimen.promotion_option_layout_size)+(optionsLaterlaPadding * 2),ViewGroup.LayoutParams.WRAP_CONTENT);
			convertView.setLayoutParams(lp);
			// Clears any listener a recycled view may carry, so option cells do not react to taps.
			convertView.setOnClickListener(null);
			return convertView;
		}
		
	}
	
	// spreads the free screen width evenly on both sides of up to MAX_OPTIONS option views
	private int getLaterlPaddingPadding(int viewSize)
	{
		// Example: a 1080 px screen with 3 options of 300 px gives (1080 - 900) / 6 = 30 px per
		// side; with 1 option it gives (1080 - 300) / 2 = 390 px.
		int padding = 0;
		int maxRealOption = MAX_OPTIONS;
		try 
		{
			if (mAdapter.getCount() < maxRealOption) 
				maxRealOption = mAdapter.getCount();
			// With no options the divisor is zero; the resulting exception is caught and padding
			// stays 0.
			if(screenSize.x>0)
			  padding = (screenSize.x-(maxRealOption*viewSize))/(maxRealOption*2);
	
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		// When the options are wider than the screen, the padding is clamped to 0 rather than
		// going negative.
		if (padding < 0)
			padding = 0;
		return padding;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		switch (item.getItemId()) 
		{
			// The action-bar up button closes this screen; any other item is passed to the
			// superclass.
			case android.R.id.home:
				finish();
				break;
	
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	private class ActivatorTask extends AsyncTask<Void, Boolean, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
	 		// The progress dialog is shown on the UI thread before the request and dismissed in
	 		// onPostExecute.
	 		progress = ProgressDialog.show(SinglePromotionActivity.this, getString(R.string.wait_label), getString(R.string.operation_in_progress));
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean result = false;
			try 
			{
				// Activation goes through messageService off the UI thread, and any exception
				// counts as a failure.
				result = PromotionService.activatePromotion(messageService, mPromotion.getId());
			}
			catch (Exception ex) 
			{
				Log.e(TAG, "ActivatorTask doInBackground Exception "+ex.getLocalizedMessage());
				result = false;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (progress != null && progress.isShowing())
				progress.dismiss();
			String title = getString(result ? R.string.success_label : R.string.error_label);
			String message = getString(result ? R.string.activation_success_message : R.string.generic_error);
			DialogCallbackHandler callback = null;
			// A callback is set only on success, so pressing OK sets RESULT_OK and finishes; after
			// a failure the screen stays open.
			if (result)
			{
				callback = new DialogCallbackHandler() 
				{
					
					@Override
					public void positiveAction() 
					{
						setResult(RESULT_OK);
						finish();
					}
					
					@Override
					public void negativeAction() 
					{
						
					}
				};
			}
			showDialog(title, message, callback, getString(android.R.string.ok));
		}
	}
	
	private class BuyClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			// Activation requires the device to be online and messageService to be present and
			// able to chat; otherwise only an error dialog appears.
			if (!NetworkManager.isOnLine(SinglePromotionActivity.this) || messageService == null || !messageService.canChat())
				showDialog(getString(R.string.error_label), getString(R.string.networking_needed), null, getString(android.R.string.ok));
			else
			{
				DialogCallbackHandler callback = new DialogCallbackHandler()
				{
					
					@Override
					public void positiveAction()
					{
						new ActivatorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					
					@Override
					public void negativeAction() 
					{
					
					}
				};
				int messageRID;
				// BUCKET promotions get their own confirmation wording.
				if(mPromotion.getType().equals(Promotion.TYPE.BUCKET))
				  messageRID=R.string.bucket_activation_confirm_message;
				else
				   messageRID=R.string.promotion_activation_confirm_message;
				
				// Server-supplied subscription fee text wins; otherwise the message is formatted
				// with the sum of the subscription and activation fees, for example 5 + 2 gives 7.
				showDialog(getString(R.string.attention), (mPromotion.getSubscriptionFeeText()!=null) ? mPromotion.getSubscriptionFeeText() : getString(messageRID, mPromotion.getSubscriptionFee()+mPromotion.getActivationFee()), callback, getString(R.string.activate), true);
			}
		}
		
	}


}
