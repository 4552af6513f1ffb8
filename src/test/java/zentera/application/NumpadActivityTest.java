/*
 * One Robolectric test: touching digit 5 on NumpadActivity plays exactly one tone, DTMF 5, as
 * recorded by ShadowToneGenerator.
 */
package zentera.application;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class NumpadActivityTest {

	@Test
	public void pressingADigitPlaysItsDtmfTone() {
		NumpadActivity numpad = Robolectric.buildActivity(NumpadActivity.class).create().get();
		// Only ACTION_DOWN is sent, so the tone has to start on touch-down, with no click or
		// release.
		numpad.findViewById(R.id.numpad_number_5).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
	}
}
