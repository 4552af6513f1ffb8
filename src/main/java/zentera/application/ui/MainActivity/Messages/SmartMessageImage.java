/*
 * Image media message: the compact view uses the camera icon, and the image label when the text is
 * blank.
 */
package zentera.application.ui.MainActivity.Messages;

import zentera.application.R;

public class SmartMessageImage extends SmartMessageMedia {
    public SmartMessageImage() {
    }

    @Override
    public int getMediaIconRes() {
        return R.drawable.ic_photo_camera_grey_48dp;
    }

    @Override
    public int getMediaLabelRes() {
        return R.string.image;
    }
}
