/*
 * Checks that the document picker lists only files with the requested extension and returns the
 * tapped one. Files are written under external storage first, then the test waits for the list to
 * fill, clicks the only row and reads the result the activity set before finishing.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentSelectActivityTest {

	/**
	 * Creates dir first, so nested folders such as Download exist, then writes a PDF header into
	 * dir/name. The returned File is what the picked result is compared with.
	 */
	private static File write(File dir, String name) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write("%PDF-1.4".getBytes());
		out.close();
		return file;
	}

	@Test
	public void listsTheFilesWithTheAskedExtensionAndReturnsThePickedOne() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File pdf = write(new File(root, "Download"), "Offer.PDF");
		write(root, "notes.txt");
		// The three candidates are an upper-case .PDF in a folder, a .txt at the root and a .pdf
		// in a dot folder. The count of one below and the returned Uri show that only the first is
		// listed.
		write(new File(root, ".cache"), "old.pdf");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentSelectActivity.class);
		intent.putStringArrayListExtra("extra-file-extensions", new ArrayList<String>(Arrays.asList("pdf")));
		DocumentSelectActivity activity = Robolectric.buildActivity(DocumentSelectActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.documents_list);
		// Polls for at most 250 rounds of a 20 ms sleep plus a main-looper idle, about 5 s, and
		// stops at the first row.
		for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(pdf), shadowOf(activity).getResultIntent().getData());
		assertTrue(activity.isFinishing());
	}
}
