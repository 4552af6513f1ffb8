package zentera.application.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import zentera.application.R;
import zentera.application.gallery.utils.GalleryItemInfo;

@RunWith(RobolectricTestRunner.class)
public class EditImageActivityTest {

	@Test
	public void editedImageIsSavedThroughAChosenFilter() throws Exception {
		File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(source);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditImageActivity.class)
				.putExtra("selected-images-gallery-infos", new GalleryItemInfo(Uri.fromFile(source)));
		EditImageActivity activity = Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup filters = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.edit_filters)).getChildAt(0);
		filters.getChildAt(0).performClick();
		shadowOf(activity).clickMenuItem(R.id.menu_confirm);
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		GalleryItemInfo result = shadowOf(activity).getResultIntent().getParcelableExtra("selected-images-gallery-infos");
		assertTrue(new File(result.modifiedPath.getPath()).length() > 0);
	}
}
