/*
 * Audio media message: the compact view shows the microphone icon and the audio label.
 */
package zentera.application.ui.MainActivity.Messages;

import zentera.application.R;

public class SmartMessageAudio extends SmartMessageMedia {
    @Override
    public int getMediaIconRes() {
        return R.drawable.ic_mic_grey_48dp;
    }

    @Override
    public int getMediaLabelRes() {
        return R.string.audio;
    }
}
