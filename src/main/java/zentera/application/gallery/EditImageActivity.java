/*
 * Shows an image from a gallery item in a GPU processing pipeline, lets the edit bar and the
 * effects and filters panels change it, and saves the result. onCreate reads the bitmap scaled to
 * the screen. initAll builds a pipeline whose root input renders to a screen endpoint, and hands
 * the view, input, pipeline and screen to the three editing widgets, which share them with the
 * activity. Confirming an intermediate action folds the input's filters into one chain to the
 * screen. Confirming with no action active starts BitmapCreationTask, which chains the filters to
 * a bitmap output, writes the rendered bitmap to the item's modified path and returns the item as
 * the activity result. Back undoes one level at a time: first a running save, then the active
 * action, then the panel state, and only then does it leave.
 */
package zentera.application.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.FastImageProcessingView;
import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.filter.colour.BrightnessFilter;
import project.android.imageprocessing.filter.colour.ContrastFilter;
import project.android.imageprocessing.filter.colour.SaturationFilter;
import project.android.imageprocessing.filter.processing.SharpenFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.input.ImageResourceInput;
import project.android.imageprocessing.output.BitmapOutput;
import project.android.imageprocessing.output.GLTextureInputRenderer;
import project.android.imageprocessing.output.ScreenEndpoint;

import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.gallery.images.cropper.util.ConfirmButtonBar;
import zentera.application.gallery.images.cropper.util.EditImageBar;
import zentera.application.gallery.images.cropper.util.EditImageEffects;
import zentera.application.gallery.images.cropper.util.EditImageFilters;
import zentera.application.gallery.images.cropper.util.actionwidgets.EditImageActionCustom;
import zentera.application.gallery.utils.GalleryItemInfo;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;

/**
 * Also acts as a bitmap callback: bitmapCreated replaces the current image with a rendered one and
 * rebuilds the pipeline around it.
 */
public class EditImageActivity extends ZenteRaActivity implements BitmapOutput.BitmapOutputCallback {

	private ConfirmButtonBar mConfirmButtonBar;
	private EditImageBar mEditImageBar;
	private GalleryItemInfo mGalleryItemInfo;
	private RelativeLayout imageContainer;
	private ProgressBar imageProgressBar;
	private static final String TAG = "EditImageActivity";
	private SeekBar mSeekBar;
	private Point screenSize;
	/**
	 * Set in readBitmap from the screen size less a margin, to bound the decoded image, then
	 * overwritten in initAll with the on-screen size of the processing view.
	 */
	int requiredHeight;
	int requiredWidth;
	private FastImageProcessingView mFastImageProcessingView;
	private EditImageFilters mEditImageFilters;
	private EditImageEffects mEditImageEffects;
	private FastImageProcessingPipeline pipeline;
	private ScreenEndpoint screen;
	private Bitmap image;
	private GLTextureOutputRenderer input;
	/**
	 * Non-null only while a save is running; while it is set, confirmAction ignores confirm and
	 * onBackPressed cancels the task.
	 */
	private BitmapCreationTask mBitmapCreationTask;

	/**
	 * The gallery item is stored with the four adjustment values, so a recreated activity reloads
	 * the same file.
	 */
	private static final String CURRENT_GALLERY_INFO = "current_gallery_info";
	private static final String CURRENT_CONTRAST = "current_contrast";
	private static final String CURRENT_SATURATION = "current_saturation";
	private static final String CURRENT_BRIGHTNESS = "current_brightness";
	private static final String CURRENT_SHARPNESS = "current_sharpness";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_image_layout);

		// action bar setup
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.toctocapp_black)));
		mActionBar.setTitle(getString(R.string.delete_changes));

		findViews();
		/**
		 * Get the gallery item info and load its bitmap.
		 */

		if (savedInstanceState != null) {
			mGalleryItemInfo = savedInstanceState
					.getParcelable(CURRENT_GALLERY_INFO);
		} else {

			mGalleryItemInfo = getIntent().getParcelableExtra(
					"selected-images-gallery-infos");
		}
		// readBitmap dereferences mGalleryItemInfo, so it must follow the lookup above; a missing
		// item makes that dereference throw inside the try, null comes back, and the activity
		// closes.
		image = readBitmap();
		if (image == null) {
			finish();
			return;
		}
		initAll();

		// the processing view only exists after initAll, so restore its state here
		if (savedInstanceState != null) {
			mFastImageProcessingView.setContrast(savedInstanceState.getInt(
					CURRENT_CONTRAST, mFastImageProcessingView.getContrast()));
			mFastImageProcessingView.setSaturation(savedInstanceState
					.getInt(CURRENT_SATURATION,
							mFastImageProcessingView.getSaturation()));
			mFastImageProcessingView.setBrightness(savedInstanceState
					.getInt(CURRENT_BRIGHTNESS,
							mFastImageProcessingView.getBrightness()));
			mFastImageProcessingView.setSharpness(savedInstanceState.getInt(
					CURRENT_SHARPNESS, mFastImageProcessingView.getSharpness()));

			// Adds contrast, brightness, sharpen and saturation filters built from the restored
			// values, so the rebuilt pipeline renders the same adjustments.
			initImageFilters();
		}
	}

	private Bitmap readBitmap() {
		Display d = getWindowManager().getDefaultDisplay();
		screenSize = new Point();

		d.getSize(screenSize);
		// The dp10 dimension is subtracted on each axis, so the image is decoded no larger than
		// the display less that margin.
		requiredHeight = screenSize.y
				- getResources().getDimensionPixelSize(R.dimen.dp10);
		requiredWidth = screenSize.x
				- getResources().getDimensionPixelSize(R.dimen.dp10);

		Bitmap img = null;
		try {
			// Prefers the already edited copy, so a repeated edit starts from the last saved
			// result; any failure is logged and null is returned.
			img = ImageManager.readImage(this,
					mGalleryItemInfo.modifiedPath != null ? mGalleryItemInfo.modifiedPath
							: mGalleryItemInfo.path, requiredWidth,
					requiredHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return img;
	}

	private void initImageFilters() {
		// Contrast is divided by 100, so a stored 150 becomes 1.5.
		addFilter(new ContrastFilter(
				((float) mFastImageProcessingView.getContrast()) / 100));

		// Brightness is centred on 50: a stored 75 gives 0.25 and a stored 50 gives 0.
		addFilter(new BrightnessFilter(
				(Float.valueOf(mFastImageProcessingView
						.getBrightness()) - 50) / Float.valueOf(100)));

		// Sharpness and saturation are passed through unscaled.
		addFilter(new SharpenFilter(mFastImageProcessingView.getSharpness()));

		addFilter(new SaturationFilter(mFastImageProcessingView.getSaturation()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is stored if onCreate finished before building the view, as when the image could
		// not be read.
		if (mFastImageProcessingView != null) {
			outState.putParcelable(CURRENT_GALLERY_INFO, mGalleryItemInfo);
			outState.putInt(CURRENT_CONTRAST,
					mFastImageProcessingView.getContrast());
			outState.putInt(CURRENT_SATURATION,
					mFastImageProcessingView.getSaturation());
			outState.putInt(CURRENT_BRIGHTNESS,
					mFastImageProcessingView.getBrightness());
			outState.putInt(CURRENT_SHARPNESS,
					mFastImageProcessingView.getSharpness());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds the processing view and pipeline and starts rendering.
	 */
	private void initAll() {

		// The screen endpoint becomes the input's first target, and the editing widgets receive
		// all four shared objects before rendering starts.
		pipeline = new FastImageProcessingPipeline();
		screen = new ScreenEndpoint(pipeline);

		mFastImageProcessingView = new FastImageProcessingView(this);
		mFastImageProcessingView.setPipeline(pipeline);

		// Index 0 places the view beneath the container's other children.
		imageContainer.addView(mFastImageProcessingView, 0);
		// getSize reads the current image, so image must be set before initAll runs.
		Point p = getSize();
		requiredHeight = p.y;
		requiredWidth = p.x;
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				requiredWidth, requiredHeight);
		param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mFastImageProcessingView.setLayoutParams(param);
		// The input wraps the current bitmap and starts with the screen as its only target.
		input = new ImageResourceInput(mFastImageProcessingView, image);
		input.addTarget(screen);

		mEditImageBar.setUtilsParameters(mFastImageProcessingView, input,
				pipeline, screen);
		mEditImageEffects.setUtilsParameters(mFastImageProcessingView, input,
				pipeline, screen, mEditImageFilters);
		mEditImageFilters.setUtilsParameters(mFastImageProcessingView, input,
				pipeline, screen, mEditImageEffects);
		mEditImageBar.setActionsWidget(mActionBar, mSeekBar, mConfirmButtonBar);

		// Rendering starts only once the input is the pipeline's root.
		pipeline.addRootRenderer(input);

		pipeline.startRendering();

	}

	/**
	 * Fits the image to the display by aspect ratio. A landscape or square image takes the full
	 * display width: 4000x3000 on a 1080x1920 display gives 1080x810. A portrait image takes two
	 * thirds of the display height: 3000x4000 gives a height of 1280 and a width of 960.
	 */
	public Point getSize() {
		Display d = getWindowManager().getDefaultDisplay();
		Point p = new Point();
		d.getSize(p);
		Point returnvalue = new Point();
		if (image.getWidth() >= image.getHeight()) {
			float ar = (float) image.getHeight() / (float) image.getWidth();
			returnvalue.x = p.x;
			returnvalue.y = (int) (((float) returnvalue.x) * ar);
		} else {

			float ar = (float) image.getWidth() / (float) image.getHeight();
			returnvalue.y = 2 * p.y / 3;
			returnvalue.x = (int) (((float) returnvalue.y) * ar);
		}

		return returnvalue;
	}

	/**
	 * Puts the filter in front of every current target of the input, then adds it as one more
	 * input target; the old targets stay attached to the input. Starting from input to screen,
	 * adding C gives C to screen, and input to both screen and C.
	 */
	private void addFilter(BasicFilter filter) {
		for (GLTextureInputRenderer oldTargets : input.getTargets()) {
			filter.addTarget(oldTargets);
		}
		input.addTarget(filter);
	}

	public void findViews() {
		imageContainer = (RelativeLayout) findViewById(R.id.image_container);
		imageProgressBar = (ProgressBar) findViewById(R.id.image_progress);
		imageProgressBar.setVisibility(View.GONE);
		mEditImageBar = (EditImageBar) findViewById(R.id.edit_actions);
		mEditImageEffects = (EditImageEffects) findViewById(R.id.edit_effects);
		mEditImageFilters = (EditImageFilters) findViewById(R.id.edit_filters);
		mSeekBar = (SeekBar) findViewById(R.id.action_seek_bar);
		mConfirmButtonBar = (ConfirmButtonBar) findViewById(R.id.confirm_action_bar);
		// Links the bar's effect and filter entries to their panels, so it must run after those
		// views are found.
		mEditImageBar.getEffects().setEditImageEffects(mEditImageEffects);
		mEditImageBar.getFilters().setEditImageFilters(mEditImageFilters);
	}

	/**
	 * Each press undoes one level. A running save is cancelled; otherwise the active action is
	 * rejected; otherwise a hidden edit bar is shown again with the panels and seek bar hidden.
	 * Only when the bar is already visible does the activity close.
	 */
	@Override
	public void onBackPressed() {
		if (mBitmapCreationTask != null) {
			mBitmapCreationTask.cancel(true);
			mBitmapCreationTask = null;
			imageProgressBar.setVisibility(View.GONE);

		} else {
			EditImageActionCustom activeAction = mEditImageBar
					.getActiveAction();
			if (activeAction != null) {
				activeAction.negativeAction();
				mEditImageBar.registerActiveAction(null);
				mActionBar.setTitle(getString(R.string.delete_changes));
			} else {
				if (mEditImageBar.getVisibility() != View.VISIBLE) {
					mEditImageEffects.setVisibility(View.GONE);
					mEditImageFilters.setVisibility(View.GONE);
					mEditImageBar.setVisibility(View.VISIBLE);
					mSeekBar.setVisibility(View.GONE);
					mActionBar.setTitle(getString(R.string.delete_changes));
				} else {
					super.onBackPressed();
				}
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.only_confirm_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			returnValue = true;
		} else if (item.getItemId() == R.id.menu_confirm) {
			// Confirm leaves returnValue false, so the superclass result is returned.
			confirmAction();
		}

		return (returnValue || super.onOptionsItemSelected(item));
	}

	private void confirmAction() {
		if (mBitmapCreationTask == null) {
			EditImageActionCustom activeAction = mEditImageBar
					.getActiveAction();
			if (activeAction != null) {
				// A pending action is committed in place; only with no action active does confirm
				// save and close.
				IntermediePositiveAction(activeAction);
			} else {
				mBitmapCreationTask = new BitmapCreationTask();
				mBitmapCreationTask.execute();
			}
		}

	}

	/**
	 * Commits the active action by replacing the input's targets with a single chain of its
	 * filters, then calls the action's positiveAction. Rendering is paused while the graph changes
	 * and restarted before the action runs.
	 */
	private void IntermediePositiveAction(EditImageActionCustom activeAction) {

		pipeline.pauseRendering();

		List<GLTextureInputRenderer> targets = input.getTargets();
		GLTextureInputRenderer globalFilter = null;

		// A single target is reused as is; otherwise the filters are merged into one chain that
		// ends at the screen, as when saving.
		if (targets != null && targets.size() == 1) {
			globalFilter = targets.get(0);
		} else {

			List<GLTextureInputRenderer> filterList = new ArrayList<GLTextureInputRenderer>();
			// With input targets screen, C and B, where B targets screen and C, and C targets
			// screen, the list becomes C, B, and the chain becomes C to B to screen.
			preparteFilterList(targets, filterList);
			filterList.add(screen);
			globalFilter = createGlobalFilter(filterList
					.toArray(new GLTextureInputRenderer[filterList.size()]), 0);
		}
		// Old targets are detached before the chain is attached, so when a chain exists the input
		// ends with exactly that one target.
		for (GLTextureInputRenderer oldTarget : targets) {
			input.removeTarget(oldTarget);
		}

		if (globalFilter != null) {
			input.addTarget(globalFilter);
		}

		pipeline.startRendering();
		mFastImageProcessingView.requestRender();

		activeAction.positiveAction();
		mEditImageBar.registerActiveAction(null);
		mActionBar.setTitle(getString(R.string.delete_changes));

	}

	/**
	 * Links the array from position onward and returns its head. Each element before the last must
	 * be a BasicFilter; its targets are cleared and the next element becomes its only target. The
	 * last element is returned unchanged, and a position past the end yields null. For C, B,
	 * screen it returns C, wired C to B to screen.
	 */
	private GLTextureInputRenderer createGlobalFilter(
			GLTextureInputRenderer[] globalTextures, int position) {

		GLTextureInputRenderer returnValue = null;
		if (position >= globalTextures.length) {

			returnValue = null;
		} else if (position == (globalTextures.length - 1)) {
			returnValue = globalTextures[position];

		} else {
			BasicFilter filter = (BasicFilter) globalTextures[position];
			filter.clearTargets();
			GLTextureInputRenderer targetOfFilter = createGlobalFilter(
					globalTextures, position + 1);
			if (targetOfFilter != null) {
				filter.addTarget(targetOfFilter);
			}
			returnValue = filter;
		}

		return returnValue;
	}

	/**
	 * Collects BasicFilter nodes depth first, each once. Descent stops at any other renderer, such
	 * as the screen or a bitmap output, so those are never listed.
	 */
	private void preparteFilterList(List<GLTextureInputRenderer> mainList,
			List<GLTextureInputRenderer> parsedList) {
		for (GLTextureInputRenderer element : mainList) {
			if (element instanceof BasicFilter && !parsedList.contains(element)) {
				parsedList.add(element);
				preparteFilterList(
						((BasicFilter) element).getTargets(),
						parsedList);
			}
		}
	}

	/**
	 * Saves the edited image. doInBackground rewires the filters to end at a BitmapOutput and
	 * requests a render; the output then calls bitmapCreated with the rendered pixels, which
	 * writes the file and closes the activity.
	 */
	private class BitmapCreationTask extends AsyncTask<Void, Void, Void>
			implements BitmapOutput.BitmapOutputCallback {

		@Override
		protected void onPreExecute() {
			imageProgressBar.setVisibility(View.VISIBLE);
			imageProgressBar.animate();

		}

		@Override
		public void bitmapCreated(Bitmap bitmap) {
			Intent resultIntent = new Intent();

			// A first edit gets a new file named from the current time, and later edits overwrite
			// that same path. The path is set on the item before the extra is added, so the result
			// carries it.
			if (mGalleryItemInfo.modifiedPath == null) {
				mGalleryItemInfo.modifiedPath = FileSystemUtils
						.getMediaFileUri(EditImageActivity.this,
								"ZenteRaPictureSecret",
								System.currentTimeMillis() + ".jpg");
			}
			resultIntent
					.putExtra("selected-images-gallery-infos", mGalleryItemInfo);
			// Detaching the input is posted to the UI thread; when called off that thread, the
			// save below does not wait for it.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					pipeline.pauseRendering();
					pipeline.removeRootRenderer(input);
				}
			});

			// RESULT_OK is set only when saving succeeds; the activity finishes either way, so a
			// failed save leaves the default cancelled result.
			if (ImageManager.SaveImage(EditImageActivity.this, bitmap,
					mGalleryItemInfo.modifiedPath)) {
				setResult(RESULT_OK, resultIntent);
			}

			EditImageActivity.this.finish();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// prepare output texture
			BitmapOutput bm = new BitmapOutput(this);
			// The graph is rebuilt while rendering is paused. Unlike IntermediePositiveAction, the
			// chain ends at the bitmap output rather than the screen, so the requested frame is
			// captured into bm.
			pipeline.pauseRendering();

			List<GLTextureInputRenderer> filterList = new ArrayList<GLTextureInputRenderer>();
			List<GLTextureInputRenderer> targets = input.getTargets();
			preparteFilterList(targets,
					filterList);
			
			filterList.add(bm);
			GLTextureInputRenderer globalFilter = createGlobalFilter(
					filterList.toArray(new GLTextureInputRenderer[targets.size()]), 0);
			
			for (GLTextureInputRenderer oldTarget : targets) {
				input.removeTarget(oldTarget);
			}
			
			if (globalFilter != null) {
				input.addTarget(globalFilter);
			}
			pipeline.startRendering();
			// This render produces the frame that BitmapOutput hands to bitmapCreated; the task
			// itself returns at once.
			mFastImageProcessingView.requestRender();
			return null;
		}

	}

	/**
	 * Makes a rendered bitmap the new source. The old pipeline and view are torn down on the UI
	 * thread, the old bitmap is recycled, and initAll builds a new input with only the screen as
	 * target, so earlier filters are not carried over.
	 */
	@Override
	public void bitmapCreated(Bitmap bitmap) {
		pipeline.pauseRendering();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pipeline.removeRootRenderer(input);
				imageContainer.removeView(mFastImageProcessingView);
				input = null;
				mFastImageProcessingView = null;
			}

		});
		if (image != null) {
			image.recycle();
		}
		image = bitmap;
		System.gc();
		// Both runnables go through runOnUiThread in the same order, so initAll runs only after
		// the old view has been removed.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				initAll();
			}

		});

	}

}
