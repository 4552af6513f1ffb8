/*
 * Checks the crop screen end to end. A two-colour PNG is written to the cache and named in the
 * intent extras, the crop is confirmed without moving the frame, and the cropped file named in the
 * result is decoded and measured. The result arrives after asynchronous work, so the test polls
 * the main looper until the activity finishes.
 */
package zentera.application.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import zentera.application.R;
import zentera.application.gallery.utils.GalleryItemInfo;

@RunWith(RobolectricTestRunner.class)
public class CutImageActivityTest {

	@Test
	public void confirmReturnsTheImageInsideTheCropFrame() throws Exception {
		// left half red, right half blue
		File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.png");
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		int[] blue = new int[100 * 100];
		Arrays.fill(blue, Color.BLUE);
		// Writes 100 by 100 blue pixels with a stride of 100, starting at x 100 and y 0, which
		// covers the right half of the 200 by 100 image.
		bitmap.setPixels(blue, 0, 100, 100, 0, 100, 100);
		FileOutputStream out = new FileOutputStream(source);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutImageActivity.class)
				.putExtra("selected-images-gallery-infos", new GalleryItemInfo(Uri.fromFile(source)))
				.putExtra("in-list-position", 3);
		CutImageActivity activity = Robolectric.buildActivity(CutImageActivity.class, intent).setup().get();

		shadowOf(activity).clickMenuItem(R.id.images_list_menu_confirm);
		// Up to 500 rounds of 10 ms, about 5 s in all, each draining the main looper so posted
		// results can finish the activity.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(3, result.getIntExtra("in-list-position", -1));
		GalleryItemInfo info = result.getParcelableExtra("selected-images-gallery-infos");
		Bitmap cropped = BitmapFactory.decodeFile(info.modifiedPath.getPath());
		// the frame starts as the centred 80% of the image
		assertEquals(160, cropped.getWidth());
		// 80% of 200 by 100 is 160 by 80; centred, the frame spans x 20 to 180 and y 10 to 90 of
		// the source.
		assertEquals(80, cropped.getHeight());
		// Crop x 5 is source x 25, in the red half, and crop x 155 is source x 175, in the blue
		// half; colours are checked with thresholds, and the pixel's hex value is the failure
		// message.
		int left = cropped.getPixel(5, 40), right = cropped.getPixel(155, 40);
		assertTrue(Integer.toHexString(left), Color.red(left) > 200 && Color.blue(left) < 50);
		assertTrue(Integer.toHexString(right), Color.blue(right) > 200 && Color.red(right) < 50);
	}
}
