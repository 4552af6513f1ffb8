package zentera.application.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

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
public class PicSelectActivityTest {

	@Test
	public void cancelledEditKeepsAnEarlierCrop() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		GalleryItemInfo info = new GalleryItemInfo(Uri.fromFile(png(new File(dir, "orig.png"))));
		Uri cropped = Uri.fromFile(png(new File(dir, "cropped.png")));
		info.modifiedPath = cropped;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicSelectActivity.class)
				.putExtra("selected-images-gallery-infos", new Parcelable[]{info});
		PicSelectActivity activity = Robolectric.buildActivity(PicSelectActivity.class, intent).setup().get();

		shadowOf(activity).clickMenuItem(R.id.images_list_menu_edit);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		shadowOf(activity).clickMenuItem(R.id.images_list_menu_confirm);

		Parcelable[] out = shadowOf(activity).getResultIntent().getParcelableArrayExtra("selected-images-gallery-infos");
		assertEquals(cropped, ((GalleryItemInfo) out[0]).modifiedPath);
	}

	private static File png(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
