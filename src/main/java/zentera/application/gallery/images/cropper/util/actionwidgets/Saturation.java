/*
 * Saturation adjustment for the image editor. Tapping it records the input's targets, shows the
 * shared seek bar with a range from resources, and registers itself as the active action. Each
 * release of the thumb replaces the saturation filter on the input with a new one built from the
 * bar position. Confirm keeps the last filter and cancel restores the recorded targets. The seek
 * bar and the pipeline objects must be set on the base class before the first tap.
 */
package zentera.application.gallery.images.cropper.util.actionwidgets;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import project.android.imageprocessing.filter.colour.SaturationFilter;
import project.android.imageprocessing.output.GLTextureInputRenderer;

import zentera.application.R;
import zentera.application.gallery.images.cropper.util.EditImageBar;

public class Saturation extends EditImageActionCustom implements SeekBar.OnSeekBarChangeListener{

    public Saturation(Context context, EditImageBar editImageBar) {
        super(context, editImageBar, context.getString(R.string.saturation));
        init(R.drawable.ic_colorize_white_48dp);
    }

    private static final String TAG = "Saturation";


    private void showSeek() {
        // The range comes from the max_saturation integer resource, and the start position comes
        // from the view's getSaturation value.
        mSeekBar.setMax(getContext().getResources().getInteger(R.integer.max_saturation));
        mSeekBar.setProgress(view.getSaturation());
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
        // Only the release applies a value, so no filter is built while dragging.
        applySaturation(seekBar.getProgress());
    }
    // endregion
    // -----------------------------------------------------------------------------------------------------------------------

    private void applySaturation(int value) {
        pipeline.pauseRendering();
        // The filter from the previous release is detached and queued for destruction, so repeated
        // releases do not stack saturation filters.
        if(currentTarget != null){
            input.removeTarget(currentTarget);
            pipeline.addFilterToDestroy(currentTarget);
        }
        currentTarget = new SaturationFilter(getValue(value));
        // The remaining input targets are also made targets of the new filter before it is added
        // to the input.
        for (GLTextureInputRenderer old : input.getTargets()) {
            currentTarget.addTarget(old);
        }
        input.addTarget(currentTarget);
        pipeline.startRendering();
        view.requestRender();
    }

    private float getValue(int value) {
        // The progress is passed through as a float with no scaling, so progress 2 gives 2.0.
        return value;
    }

    @Override
    public void positiveAction() {
        hideActionWidgets();
        // Clearing the reference keeps the applied filter in the graph, and the next session adds
        // its own filter.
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
