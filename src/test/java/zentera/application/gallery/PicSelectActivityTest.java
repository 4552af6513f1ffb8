/*
 * Drives PicSelectActivity under Robolectric with GalleryItemInfo entries passed in the launch
 * intent, then reads the array it returns on confirm under the same extra key. Each test writes
 * small real PNG files into the app cache directory with png and opens the screen through
 * selection. It then acts through menu items, the pager or a recreate, and checks modifiedPath or
 * caption on the returned items. The three cases are a cancelled edit, a configuration change, and
 * a delete followed by a page change.
 */
package zentera.application.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import zentera.application.R;
import zentera.application.gallery.utils.GalleryItemInfo;

@RunWith(RobolectricTestRunner.class)
public class PicSelectActivityTest {

	@Test
	public void cancelledEditKeepsAnEarlierCrop() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		GalleryItemInfo info = new GalleryItemInfo(Uri.fromFile(png(new File(dir, "orig.png"))));
		Uri cropped = Uri.fromFile(png(new File(dir, "cropped.png")));
		// Marks the item as already cropped before the screen opens, so the test can check that
		// this earlier copy survives a later edit that is cancelled.
		info.modifiedPath = cropped;
		PicSelectActivity activity = selection(info).get();

		shadowOf(activity).clickMenuItem(R.id.images_list_menu_edit);
		// getNextStartedActivity pulls the intent the edit menu started, and receiveResult answers
		// it with RESULT_CANCELED and no data, as when the user backs out of the editor.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		shadowOf(activity).clickMenuItem(R.id.images_list_menu_confirm);

		Parcelable[] out = shadowOf(activity).getResultIntent().getParcelableArrayExtra("selected-images-gallery-infos");
		// The returned item still points at cropped.png rather than falling back to the original
		// image.
		assertEquals(cropped, ((GalleryItemInfo) out[0]).modifiedPath);
	}

	@Test
	public void rotationKeepsTheSelectionAndItsEditedCopy() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		GalleryItemInfo info = new GalleryItemInfo(Uri.fromFile(png(new File(dir, "orig.png"))));
		File cropped = png(new File(dir, "cropped.png"));
		info.modifiedPath = Uri.fromFile(cropped);
		ActivityController<PicSelectActivity> controller = selection(info);

		// recreate takes the activity through a configuration change, so the selection has to come
		// back from saved state; the exists check below shows the edited copy is kept on disk
		// along the way.
		controller.recreate();
		PicSelectActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.images_list_menu_confirm);

		Parcelable[] out = shadowOf(activity).getResultIntent().getParcelableArrayExtra("selected-images-gallery-infos");
		assertEquals(1, out.length);
		assertEquals(Uri.fromFile(cropped), ((GalleryItemInfo) out[0]).modifiedPath);
		assertTrue(cropped.exists());
	}

	@Test
	public void captionsStayWithTheirImagesAfterADelete() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		Parcelable[] infos = new Parcelable[3];
		for (int i = 0; i < 3; i++) {
			GalleryItemInfo info = new GalleryItemInfo(Uri.fromFile(png(new File(dir, i + ".png"))));
			info.caption = "caption " + i;
			infos[i] = info;
		}
		PicSelectActivity activity = selection(infos).get();
		// Runs posted work, such as the pager's page setup, before any menu item is used.
		shadowOf(Looper.getMainLooper()).idle();

		// Deletes the page shown first, item 0, so the items with captions 1 and 2 remain.
		shadowOf(activity).clickMenuItem(R.id.images_list_menu_delete_item);
		shadowOf(Looper.getMainLooper()).idle();
		((ViewPager) activity.findViewById(R.id.my_images_view_pager)).setCurrentItem(1);
		// Moving to the second page after the delete checks that each caption stays with its image
		// rather than with its old index.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).clickMenuItem(R.id.images_list_menu_confirm);

		Parcelable[] out = shadowOf(activity).getResultIntent().getParcelableArrayExtra("selected-images-gallery-infos");
		assertEquals("caption 1", ((GalleryItemInfo) out[0]).caption);
		assertEquals("caption 2", ((GalleryItemInfo) out[1]).caption);
	}

	/** The selection screen opened with these images, as the gallery opens it. */
	private static ActivityController<PicSelectActivity> selection(Parcelable... infos) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicSelectActivity.class)
				.putExtra("selected-images-gallery-infos", infos);
		// setup takes the activity through create, start, resume and visible, so the activity from
		// the returned controller is ready for menu clicks.
		return Robolectric.buildActivity(PicSelectActivity.class, intent).setup();
	}

	private static File png(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// A blank 40 by 30 bitmap compressed as PNG gives a small decodable file; the stream is
		// closed before the file is returned so the bytes are on disk when the screen reads them.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
