/*
 * Shows a chattable's profile image full screen in a zoomable view. onCreate closes the screen
 * right away if there is no profile image or it cannot be read. Otherwise it shows the full image
 * if one is stored, or else the smaller image, and then starts downloading the full image with
 * itself as the handler. On success the full image is read again and swapped in on the UI thread;
 * on failure the activity only logs.
 */
package zentera.application;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;

import zentera.application.chat.messages.Chattable;
import zentera.application.contacts.task.FullImageDownloadHandler;
import zentera.application.ui.TouchImageViewForGallery;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;

public class ProfileImageActivity extends ZenteRaActivity implements  FullImageDownloadHandler  {

	private static final String TAG = "ProfileImageActivity"; 
	/**
	 * Caps the side length requested from ImageManager.ReadSquareImage, whatever the screen size.
	 */
	private static final int MAX_SIZE = 4096;
	
	private Chattable mChattable;
	private TouchImageViewForGallery mImageView;
	private Bitmap image;
	
	@Override
	protected void onCreate(final Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.profile_image_layout);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(null);
		mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.toctocapp_dark_grey)));
		mChattable = (Chattable) getIntent().getParcelableExtra("extra-chattable");
		if (!mChattable.hasProfileImage(this))
			finish();
		else {
			mImageView = (TouchImageViewForGallery) findViewById(R.id.contact_profile_image);
	        Display display = getWindowManager().getDefaultDisplay();
	        Point size = new Point();
			display.getSize(size);
	        // Stays false if hasFullProfileImage throws, so a failure there is treated like a
	        // missing full image.
	        boolean hasFull = false;
	        try {
	        	hasFull = mChattable.hasFullProfileImage(this);
	        	Uri uri;
	        	if (hasFull) 
	        		uri = mChattable.getFullProfileImageUri(this);
	        	else
	        		uri = mChattable.getProfileImageUri(this);
	        	// The side is the smaller screen dimension capped at MAX_SIZE; a 1080x1920 screen
	        	// asks for 1080.
	        	image = ImageManager.ReadSquareImage(this, uri , Math.min(Math.min(size.x, size.y), MAX_SIZE));
			} catch(Exception ex) {
			}
	        // Any exception above leaves image null, which closes the activity.
	        if (image == null)
	        	finish();
	        else {
	        	mImageView.setImageBitmap(image);
	        	// The download only starts when the smaller image was shown, so a full image is
	        	// not fetched twice.
	        	if (!hasFull)
	        		mChattable.startFullImageDownload(this, this);
	        }
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		final int itemId = item.getItemId();
		switch (itemId) {
	         case android.R.id.home: {
	         	finish();
	         }
	         	break;
	         
	        default:
	        	 result = super.onOptionsItemSelected(item);
	    }
		return result;
	}

	@Override
	public void onImageDownloadSuccess() {
		Log.d(TAG, "onImageDownloadSuccess");
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		try {
			// Uses the same side-length rule as onCreate, so the swapped-in image matches the
			// screen.
			image = ImageManager.ReadSquareImage(this, mChattable.getFullProfileImageUri(this) , Math.min(Math.min(size.x, size.y), MAX_SIZE));
			Log.d(TAG, "onImageDownloadSuccess image " + image);
			if (image != null) {
				Log.d(TAG, "onImageDownloadSuccess image size " + image.getWidth() + "x" + image.getHeight());
				// Setting the bitmap is posted to the UI thread, and any exception there is
				// swallowed.
				runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	try {
                    		mImageView.setImageBitmap(image);
						} catch(Exception ex) {
							
						}
                    }
				});
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "onImageDownloadSuccess Exception " + ex.getLocalizedMessage());
        }
	}

	@Override
	public void onImageDownloadFailed() {
		Log.d(TAG, "onImageDownloadFailed");
	}
}
