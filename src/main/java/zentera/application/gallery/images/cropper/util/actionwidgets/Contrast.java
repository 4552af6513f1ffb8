/*
 * Contrast adjustment for the image editor. Tapping it records the input's targets, shows the
 * shared seek bar and registers itself as the active action. Each release of the thumb replaces
 * the contrast filter on the input with a new one built from the position. Confirm keeps the last
 * filter and cancel restores the recorded targets. The seek bar and the pipeline objects must be
 * set on the base class before the first tap.
 */
package zentera.application.gallery.images.cropper.util.actionwidgets;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import project.android.imageprocessing.filter.colour.ContrastFilter;
import project.android.imageprocessing.output.GLTextureInputRenderer;

import zentera.application.R;
import zentera.application.gallery.images.cropper.util.EditImageBar;
import zentera.application.utilis.Log;

public class Contrast extends EditImageActionCustom{

    public Contrast(Context context, EditImageBar editImageBar) {
        super(context, editImageBar, context.getString(R.string.contrast));
        init(R.drawable.ic_invert_colors_white_48dp);
    }

    private static final String TAG = "Contrast";


    private void showSeek() {
        // The range comes from the max_contrast integer resource, and the start position comes
        // from the view's getContrast value.
        mSeekBar.setMax(getContext().getResources().getInteger(R.integer.max_contrast));
        mSeekBar.setProgress(view.getContrast());
    }

    // region SeekBar
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The raw progress is used with no offset, unlike brightness.
        applyContrast(seekBar.getProgress());
    }
    // endregion
    // -----------------------------------------------------------------------------------------------------------------------

    private void applyContrast(int value) {
        Log.d(TAG, "Sto applicando contrasto " + value);
        pipeline.pauseRendering();
        // Detaches the filter from the previous release and queues it for destruction, so repeated
        // releases do not stack contrast filters.
        if(currentTarget != null){
            input.removeTarget(currentTarget);
            pipeline.addFilterToDestroy(currentTarget);
        }
        currentTarget = new ContrastFilter(getValue(value));
        // The remaining input targets are also chained behind the new filter before it is added to
        // the input.
        for (GLTextureInputRenderer old : input.getTargets()) {
            currentTarget.addTarget(old);
        }
        input.addTarget(currentTarget);
        pipeline.startRendering();
        view.requestRender();

    }

    private float getValue(int value) {
        // Progress is read as hundredths, so 150 gives 1.5 and 0 gives 0.0.
        return value / 100.0f;
    }

    @Override
    public void positiveAction() {
        hideActionWidgets();
        // Clearing the reference keeps the applied filter in place for good, and the next session
        // starts with no filter to replace.
        currentTarget = null;
    }

    @Override
    public void negativeAction() {
        restorePreviousFilters();
        hideActionWidgets();
        currentTarget = null;
    }

    @Override
    public void onClick(View v) {
        // This recorded list is what a later cancel compares against and re-attaches.
        previousTargets = input.getTargets();
        showActionWidgets();
        showSeek();
        mEditImageBar.registerActiveAction(this);
    }
}
