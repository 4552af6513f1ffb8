/*
 * Video media message: the compact view shows the camcorder icon and the video label.
 */
package zentera.application.ui.MainActivity.Messages;

import zentera.application.R;

public class SmartMessageVideo extends SmartMessageMedia {
    @Override
    public int getMediaIconRes() {
        return R.drawable.ic_videocam_grey_48dp;
    }

    @Override
    public int getMediaLabelRes() {
        return R.string.video;
    }
}
