/*
 * Effects entry in the edit bar. It does not use the seek bar; on tap it opens a separate effects
 * panel. Tapping records the input's targets, hides the edit bar, shows the panel and registers
 * itself as the active action. Confirm and cancel both hide the panel and call clearCurrentTarget
 * and then initFilters on it. Cancel first restores the recorded targets. setEditImageEffects must
 * be called before any tap or confirm.
 */
package zentera.application.gallery.images.cropper.util.actionwidgets;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import zentera.application.R;
import zentera.application.gallery.images.cropper.util.EditImageBar;
import zentera.application.gallery.images.cropper.util.EditImageEffects;

public class Effects extends EditImageActionCustom{

    public Effects(Context context, EditImageBar editImageBar) {
        super(context, editImageBar, context.getString(R.string.effects));
        init(R.drawable.ic_color_lens_white_48dp);
    }

    private EditImageEffects mEditImageEffects;

    /**
     * Returns this, so the panel can be set in the same expression that builds the widget.
     */
    public Effects setEditImageEffects(EditImageEffects editImageEffects){
        mEditImageEffects = editImageEffects;
        return this;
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

    }
    // endregion

    @Override
    public void positiveAction() {
        hideActionWidgets();
        // The panel is hidden, then its current selection is cleared and its filter list is set up
        // again, ready for the next time it opens.
        mEditImageEffects.setVisibility(GONE);
        mEditImageEffects.clearCurrentTarget();
        mEditImageEffects.initFilters();
        currentTarget = null;
    }

    @Override
    public void negativeAction() {
        // The recorded targets are restored before the panel is reset, so any filter the panel
        // added is detached and queued for destruction first.
        restorePreviousFilters();
        hideActionWidgets();
        mEditImageEffects.setVisibility(GONE);
        mEditImageEffects.clearCurrentTarget();
        mEditImageEffects.initFilters();
        currentTarget = null;
    }

    @Override
    public void onClick(View v) {
        // Recorded before the panel opens, so cancel can return the input to its state at this
        // point.
        previousTargets = input.getTargets();
        // Detaches this action from the shared seek bar and confirm bar, since the panel handles
        // the choice. It shows the edit bar, so the bar is hidden after it.
        hideActionWidgets();
        mEditImageBar.setVisibility(View.GONE);
        mEditImageEffects.setVisibility(View.VISIBLE);
        mEditImageBar.registerActiveAction(this);
    }
}
