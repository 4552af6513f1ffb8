package zentera.application.gallery.images.cropper.util;

/**
 * Listener for action after users confirm positive or negative click.
 */
public interface ButtonBarListener {
    /**
     * Each method runs when the matching button in ConfirmButtonBar is clicked.
     */
    void positiveAction();

    void negativeAction();
}
