/*
 * Base for document messages, supplying the file icon and the document label that its subclasses
 * inherit.
 */
package zentera.application.ui.MainActivity.Messages;

import zentera.application.R;

public abstract class SmartMessageDocument extends SmartMessageMedia {
    @Override
    public int getMediaLabelRes() {
        return R.string.document;
    }

    @Override
    public int getMediaIconRes() {
        return R.drawable.ic_insert_drive_file_white_48dp;
    }
}
