/*
 * Drives the image editor through Robolectric. Each test opens it on a small red PNG named in the
 * intent extras, applies or restores a filter, and confirms; assertSaved then waits for the
 * activity to finish and checks that its result points at a non-empty file. Recreating the
 * controller exercises the editor's restored state, and a missing file shows the editor closing at
 * once.
 */
package zentera.application.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import zentera.application.R;
import zentera.application.gallery.images.cropper.util.EditImageBar;
import zentera.application.gallery.utils.GalleryItemInfo;

@RunWith(RobolectricTestRunner.class)
public class EditImageActivityTest {

	/**
	 * Runs the activity through create, start and resume, with the source file wrapped in a
	 * GalleryItemInfo under the selected-images extra.
	 */
	private static ActivityController<EditImageActivity> editor(File source) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditImageActivity.class)
				.putExtra("selected-images-gallery-infos", new GalleryItemInfo(Uri.fromFile(source)));
		return Robolectric.buildActivity(EditImageActivity.class, intent).setup();
	}

	private static File source() throws Exception {
		// Each call overwrites the same cache file with a 40 by 30 solid red PNG.
		File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(source);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return source;
	}

	/**
	 * Clicks the first child of the panel's first child, the first option it offers; the panel's
	 * first child must be a ViewGroup or the cast fails.
	 */
	private static void chooseFirst(EditImageActivity activity, int panel) {
		((ViewGroup) ((ViewGroup) activity.findViewById(panel)).getChildAt(0)).getChildAt(0).performClick();
	}

	private static void assertSaved(EditImageActivity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_confirm);
		// Saving finishes the activity after asynchronous work, so this polls up to 500 times at
		// 10 ms, draining the main looper each time.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		GalleryItemInfo result = shadowOf(activity).getResultIntent().getParcelableExtra("selected-images-gallery-infos");
		assertTrue(new File(result.modifiedPath.getPath()).length() > 0);
	}

	@Test
	public void editedImageIsSavedThroughAChosenFilter() throws Exception {
		EditImageActivity activity = editor(source()).get();
		// Drains work the editor posted during setup before any panel is touched.
		shadowOf(Looper.getMainLooper()).idle();

		chooseFirst(activity, R.id.edit_filters);
		assertSaved(activity);
	}

	@Test
	public void rotatedEditorSavesThroughItsRestoredFilters() throws Exception {
		ActivityController<EditImageActivity> controller = editor(source());
		// recreate destroys and rebuilds the activity as a configuration change would, so saving
		// must work from restored state alone.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		assertSaved(controller.get());
	}

	@Test
	public void filtersAndEffectsPanelsTakeTheBarsPlaceAndAConfirmedFilterStillRenders() throws Exception {
		ActivityController<EditImageActivity> controller = editor(source());
		controller.recreate();
		EditImageActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		EditImageBar bar = (EditImageBar) activity.findViewById(R.id.edit_actions);

		bar.getEffects().performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_effects).getVisibility());
		// Back leaves the effects panel before the filters panel is opened.
		activity.onBackPressed();
		bar.getFilters().performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_filters).getVisibility());

		chooseFirst(activity, R.id.edit_filters);
		// Inside a panel, confirm applies the chosen filter and brings the bar back with no active
		// action instead of finishing; only the next confirm, in assertSaved, saves.
		shadowOf(activity).clickMenuItem(R.id.menu_confirm);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(bar.getActiveAction());
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertSaved(activity);
	}

	@Test
	public void unreadableImageClosesTheEditor() throws Exception {
		// No such file exists in the cache, so the image cannot be read and the editor is already
		// finishing when setup returns.
		EditImageActivity activity = editor(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png")).get();

		assertTrue(activity.isFinishing());
	}
}
