/*
 * Checks the mood list of the status editor: a row's icon is a running animated GIF drawable with
 * more than one frame, and clicking a row leaves its radio button checked.
 */
package zentera.application;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zentera.application.ui.gif.GifAnimationDrawable;

@RunWith(RobolectricTestRunner.class)
public class EditStatusActivityTest {

	@Test
	public void moodRowsShowTheMoodsAnimation() {
		EditStatusActivity activity = Robolectric.buildActivity(EditStatusActivity.class).setup().get();
		ListView moods = (ListView) activity.findViewById(R.id.mood_list_view);

		// The row is built straight from the adapter with no recycled view, so its icon is
		// whatever getView sets for position 1.
		View row = moods.getAdapter().getView(1, null, moods);
		Drawable icon = ((ImageView) row.findViewById(R.id.mood_emoticon)).getDrawable();

		assertTrue(icon instanceof GifAnimationDrawable);
		GifAnimationDrawable gif = (GifAnimationDrawable) icon;
		assertTrue(gif.getNumberOfFrames() > 1);
		assertTrue(gif.isRunning());
	}

	@Test
	public void tappingAMoodRowSelectsIt() {
		EditStatusActivity activity = Robolectric.buildActivity(EditStatusActivity.class).setup().get();
		ListView moods = (ListView) activity.findViewById(R.id.mood_list_view);

		moods.getAdapter().getView(2, null, moods).performClick();

		// A new view for position 2 is built after the click, so the checked state has to come
		// from the adapter's data and not from the view that was clicked.
		View row = moods.getAdapter().getView(2, null, moods);
		assertTrue(((RadioButton) row.findViewById(R.id.mood_radio_button)).isChecked());
	}
}
