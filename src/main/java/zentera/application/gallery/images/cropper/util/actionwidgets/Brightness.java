/*
 * Brightness adjustment for the image editor, shown as a tappable icon and label. Tapping it
 * records the input's targets, shows the shared seek bar and registers itself as the active
 * action. Each release of the thumb swaps in a new brightness filter built from the bar position.
 * Confirm keeps the last filter and cancel puts back the recorded targets. setActionsWidget and
 * setUtilsParameters must be called before the first tap.
 */
package zentera.application.gallery.images.cropper.util.actionwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.SeekBar;

import project.android.imageprocessing.filter.colour.BrightnessFilter;
import project.android.imageprocessing.output.GLTextureInputRenderer;

import zentera.application.R;
import zentera.application.gallery.images.cropper.util.EditImageBar;
import zentera.application.utilis.Log;

public class Brightness extends EditImageActionCustom {

    public Brightness(Context context, EditImageBar editImageBar) {
        super(context, editImageBar, context.getString(R.string.brightness));
        init(R.drawable.ic_brightness_low_white_48dp);
    }

    private static final String TAG = "Brightness";
    private Bitmap prevImg;

    private void showSeek() {
        mSeekBar.setMax(MAX_VALUE);
        // The starting position comes from the view's getBrightness value, not from a filter
        // applied earlier in this session.
        mSeekBar.setProgress(view.getBrightness());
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
        // A value is applied only when the thumb is released, so dragging builds no filters.
        // Subtracting 50 centres the bar: progress 0 gives -50, 50 gives 0 and 100 gives 50.
        applyBrightness(seekBar.getProgress() - 50);
    }
    // endregion
    // -----------------------------------------------------------------------------------------------------------------------



    private void applyBrightness(int value) {

        Log.d(TAG, "applyBrightness value " + value);
        // Rendering is paused while the target graph is rewired and is resumed once the new filter
        // is attached.
        pipeline.pauseRendering();

        // The filter from an earlier release in this session is detached and queued with the
        // pipeline for destruction, so each release leaves one brightness filter on the input.
        if(currentTarget != null){
            input.removeTarget(currentTarget);
            pipeline.addFilterToDestroy(currentTarget);
            Log.d(TAG, "applyBrightness removeTarget ");
        }

        currentTarget= new BrightnessFilter(getValue(value));
        // Each target still on the input also becomes a target of the new filter, which is then
        // added to the input.
        for (GLTextureInputRenderer old : input.getTargets()) {
            currentTarget.addTarget(old);
            Log.d(TAG, "applyBrightness adding old targets ");
        }

        input.addTarget(currentTarget);
        pipeline.startRendering();
        view.requestRender();
        Log.d(TAG, "applyBrightness end ");

    }

    public final static int MAX_VALUE = 100;

    private float getValue(int value) {
        // Divides the centred offset by MAX_VALUE, so -50 gives -0.5 and 30 gives 0.3.
        return value / Float.valueOf(MAX_VALUE);
    }

    @Override
    public void positiveAction() {
        hideActionWidgets();
        // Dropping the reference leaves the applied filter in the graph, so the next session adds
        // a new filter instead of replacing this one.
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
        // These targets are what restorePreviousFilters keeps and re-attaches when the change is
        // cancelled.
        previousTargets = input.getTargets();
        showActionWidgets();
        showSeek();
        mEditImageBar.registerActiveAction(this);
        Log.d(TAG, "onClick v " + view.getBrightness());
    }

}
