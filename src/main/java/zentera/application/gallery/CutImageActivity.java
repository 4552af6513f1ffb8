/*
 * Lets the user crop and rotate one gallery image and hands the result back to the caller.
 * onCreate reads the item and its list position from the intent, loads the bitmap scaled to the
 * screen, using the earlier cropped copy if one exists, and sizes the crop view to fit. Confirming
 * starts SaveTask, which crops, deletes the previous cropped file, writes a new JPEG and returns
 * the item with its position. RESULT_OK is set only when the write succeeded, and the static
 * executing flag keeps a second save from starting while one runs.
 */
package zentera.application.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.gallery.utils.GalleryItemInfo;
import zentera.application.ui.cropimage.CropImageView;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;

public class CutImageActivity extends ZenteRaActivity {

	/**
	 * Static, so it is shared by every instance; it is set in onPreExecute and cleared in
	 * onPostExecute, both on the UI thread.
	 */
	public static boolean executing = false;
	
	private static final String TAG = "CutImageActivity";

	private ProgressBar mProgressBar;
	private GalleryItemInfo mGalleryItemInfo;
    private CropImageView mCropImageView;
    private int position;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_image_layout);

		// construct the action bar
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.toctocapp_black)));

		mGalleryItemInfo = (GalleryItemInfo) getIntent().getParcelableExtra("selected-images-gallery-infos");
		// Defaults to -1 when the caller passes no position; the value is only echoed back in the
		// result intent.
		position = getIntent().getIntExtra("in-list-position", -1);
		
		mProgressBar = (ProgressBar)findViewById(R.id.crop_progress_bar);

		mCropImageView = (CropImageView) findViewById(R.id.crop_image_view);
		mCropImageView.setProgressBar(mProgressBar);
		mCropImageView.setCropMode(mGalleryItemInfo.circular ? CropImageView.CropMode.CIRCLE : CropImageView.CropMode.RATIO_FREE);
		
		Bitmap image = null;
		try {
			image = readBitmap();
		} catch(Exception e) {
			// Returning here keeps a missing bitmap from reaching the crop view and getSize.
			finish();
			e.printStackTrace();
			return;
		}
		
		mCropImageView.setImageBitmap(image);
		
		// set the new layout params
		Point size = getSize(image);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size.x, size.y);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mCropImageView.setLayoutParams(lp);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.cut_image_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = false;

		if (item.getItemId() ==  android.R.id.home) {
			finish();
			res = true;
		} else if (item.getItemId() == R.id.images_list_menu_rotate) {
			rotateAction();
		} else if (item.getItemId() == R.id.images_list_menu_confirm) {
			confirmAction();
		}

		// Only Home is reported as handled here; rotate and confirm still fall through to the
		// superclass.
		return res || super.onOptionsItemSelected(item);
	}
	
	private void rotateAction() {
		mCropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
	}
	
	private void confirmAction() {
		// A tap while a save is running is ignored.
		if (!executing) {
			new SaveTask().execute();
		}
	}
	
	private class SaveTask extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			CutImageActivity.executing = true;
		}

		@Override
		protected Boolean doInBackground(Void ...params) {
			

			Bitmap image = mCropImageView.getCroppedBitmap();
			
			// save it
			if (mGalleryItemInfo.modifiedPath != null) {
				// delete the old file
				File file = new File(mGalleryItemInfo.modifiedPath.getPath());
				// The earlier cropped copy is replaced rather than kept, so repeated crops of the
				// same item do not pile up files.
				if (!file.exists()) {
					Log.w(TAG, "File with path " + mGalleryItemInfo.modifiedPath.getPath() + " does not exist"); // shouln't happen
				} else {
					file.delete();
				}
			}

			// The path changes even if the later write fails; in that case false is returned and
			// the caller gets no RESULT_OK.
			mGalleryItemInfo.modifiedPath = FileSystemUtils.getMediaFileUri(CutImageActivity.this,
			    		"ZenteRaPictureSecret", System.currentTimeMillis() + ".jpg"); //$NON-NLS-1$

			return SaveImage(image, mGalleryItemInfo.modifiedPath);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			CutImageActivity.executing = false;
			
			Intent intent = new Intent();
			intent.putExtra("selected-images-gallery-infos", mGalleryItemInfo);
			intent.putExtra("in-list-position", position);
			// On failure the intent is built but never set, so the caller sees the default
			// cancelled result.
			if (result) {
				setResult(Activity.RESULT_OK, intent);
			}
			
			finish();
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to the URI's file path, returning false when the
	 * file can't be opened or written.
	 */
	private boolean SaveImage(Bitmap img, Uri uri) {
		
		String filename = uri.getPath();
	    FileOutputStream out;
		try {
			
			out = new FileOutputStream(filename);
		    img.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    out.close();
		    return true;
		    
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private Point getSize(Bitmap image) {
		// get the display
		Display display = getWindowManager().getDefaultDisplay();
		// init the screen size, this is important because differs from low to high resolution screens
		Point screenSize = new Point();
		display.getSize(screenSize);
		
		Point outPoint = new Point();
		
		// The side that reaches the screen edge first fills the matching screen dimension and the
		// other side keeps the aspect ratio. With a 1080 px wide screen, a 2000x1000 image gives
		// 1080x540. With a 1920 px tall screen, a 1000x2000 image gives 960x1920.
		if ((long) image.getWidth() * screenSize.y >= (long) image.getHeight() * screenSize.x) {
			float k = (float)image.getHeight() / image.getWidth();
			outPoint.x = screenSize.x;
			// The cast truncates, so the derived side can come out a pixel short.
			outPoint.y = (int) (outPoint.x * k);
			
		} else {
			float k = (float)image.getWidth() / image.getHeight();
			outPoint.y = screenSize.y;
			outPoint.x = (int) (outPoint.y * k);
		}
		
		return outPoint;
	}

	private Bitmap readBitmap() throws FileNotFoundException, IOException {
		// get the display
		Display display = getWindowManager().getDefaultDisplay();
		// init the screen size, this is important because differs from low to high resolution screens
		Point screenSize = new Point();
		display.getSize(screenSize);
		
		// A dp10 margin is taken off each screen dimension before these are passed to ImageManager
		// as the required size.
		final int requiredHeight = screenSize.y - getResources().getDimensionPixelSize(R.dimen.dp10);
		final int requiredWidth = screenSize.x - getResources().getDimensionPixelSize(R.dimen.dp10);
		    	
		// Prefers the earlier cropped copy, so a second crop starts from the previous result.
		Bitmap img = ImageManager.readImage(this, mGalleryItemInfo.modifiedPath != null
		    			? mGalleryItemInfo.modifiedPath
		    			: mGalleryItemInfo.path, requiredWidth, requiredHeight);
		
		return img;
	}
}
