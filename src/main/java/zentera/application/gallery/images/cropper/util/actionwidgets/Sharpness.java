/*
 * Sharpness adjustment for the image editor. Tapping it records the input's targets, shows the
 * shared seek bar and registers itself as the active action. Each release of the thumb replaces
 * the sharpen filter on the input with a new one scaled from the bar position. Confirm keeps the
 * last filter and cancel restores the recorded targets. The seek bar and the pipeline objects must
 * be set on the base class before the first tap.
 */
package zentera.application.gallery.images.cropper.util.actionwidgets;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import project.android.imageprocessing.filter.processing.SharpenFilter;
import project.android.imageprocessing.output.GLTextureInputRenderer;

import zentera.application.R;
import zentera.application.gallery.images.cropper.util.EditImageBar;

public class Sharpness extends EditImageActionCustom implements SeekBar.OnSeekBarChangeListener  {

    public Sharpness(Context context, EditImageBar editImageBar) {
        super(context, editImageBar, context.getString(R.string.sharpness));
        init(R.drawable.ic_blur_on_white_48dp);
    }

    private void showSeek() {
        // The range comes from the max_smooth integer resource, and the start position comes from
        // the view's getSharpness value.
        mSeekBar.setMax(getContext().getResources().getInteger(R.integer.max_smooth));
        mSeekBar.setProgress(view.getSharpness());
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
        // Applied only on release, so each gesture builds one filter.
        applySharpness(seekBar.getProgress());
    }
    // endregion


    @Override
    public void positiveAction() {
        hideActionWidgets();
        currentTarget = null;
    }

    @Override
    public void negativeAction() {
        restorePreviousFilters();
        hideActionWidgets();
        // Clearing the reference after the restore means the next session does not try to detach a
        // filter that is already queued for destruction.
        currentTarget = null;
    }

    private void applySharpness(int value) {
        pipeline.pauseRendering();
        // Detaches the sharpen filter from the previous release and queues it for destruction, so
        // each release leaves one sharpen filter.
        if(currentTarget != null){
            input.removeTarget(currentTarget);
            pipeline.addFilterToDestroy(currentTarget);
        }
        currentTarget = new SharpenFilter(getValue(value));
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
        // Scales progress by a tenth, so 25 gives 2.5 and 0 gives 0.0.
        return value * 0.1f;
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
