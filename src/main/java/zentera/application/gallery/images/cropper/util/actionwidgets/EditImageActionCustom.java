/*
 * Base row view shared by the image-edit actions: it inflates an icon and a label, listens for its
 * own clicks, and holds the shared seek bar, confirm bar, action bar and image-processing objects.
 * Subclasses call init from their constructor. Callers then set the widgets with setActionsWidget
 * and the pipeline with setUtilsParameters, both before the first click. On click, subclasses
 * record the input's targets in previousTargets and build filters into currentTarget. On cancel,
 * restorePreviousFilters rebuilds the input's targets from that record. showActionWidgets and
 * hideActionWidgets attach this action to the shared bars and detach it again.
 */
package zentera.application.gallery.images.cropper.util.actionwidgets;

import android.app.ActionBar;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.FastImageProcessingView;
import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.output.GLTextureInputRenderer;
import project.android.imageprocessing.output.ScreenEndpoint;

import zentera.application.R;
import zentera.application.gallery.images.cropper.util.ButtonBarListener;
import zentera.application.gallery.images.cropper.util.ConfirmButtonBar;
import zentera.application.gallery.images.cropper.util.EditImageBar;

public abstract class EditImageActionCustom extends LinearLayout implements SeekBar.OnSeekBarChangeListener,ButtonBarListener , View.OnClickListener{


    protected ConfirmButtonBar mConfirmButtonBar;
    protected SeekBar mSeekBar;
    protected ActionBar mActionBar;
    protected EditImageBar mEditImageBar;
    protected String label;

    //FILTERS
    protected GLTextureOutputRenderer input;
    /**
     * Targets of the input recorded when the action opens. Subclasses overwrite this on click with
     * the list returned by input.getTargets().
     */
    protected List<GLTextureInputRenderer> previousTargets=new ArrayList<>();
    /**
     * The filter added during the current session. It is null until the first value is applied and
     * is reset to null on confirm or cancel.
     */
    protected BasicFilter currentTarget;
    protected FastImageProcessingView view;
    protected ScreenEndpoint screen;
    protected FastImageProcessingPipeline pipeline;

    public EditImageActionCustom(Context context, EditImageBar editImageBar, String label) {
        super(context);
        setOnClickListener(this);
        mEditImageBar = editImageBar;
        this.label = label;
    }

    protected void init(int icon){
        // Attaches the inflated layout to this view, so the icon and label views below can be
        // found. It must run before the icon and label are set.
        LayoutInflater.from(getContext()).inflate(R.layout.edit_image_action_item, this, true);
        ImageView iconImageView=(ImageView)findViewById(R.id.action_icon);
        TextView labelTextView = (TextView)findViewById(R.id.action_label);
        iconImageView.setImageResource(icon);
        labelTextView.setText(this.label);
    }

    /**
     * Usare prima di onClick.
     * @param actionBar la barra dello schermo che mostra l'azione selezionata
     * @param seekBar il widget che conterrà il progresso
     * @param confirmButtonBar barra che contiene i bottoni di conferma
     */
    public void setActionsWidget(ActionBar actionBar, SeekBar seekBar, ConfirmButtonBar confirmButtonBar) {
        mSeekBar = seekBar;
        mConfirmButtonBar = confirmButtonBar;
        this.mActionBar = actionBar;
    }

    protected void hideActionWidgets() {

        // Listeners are removed before the bars are hidden, so the shared seek bar and confirm bar
        // stop calling this action once the edit bar is back.
        mConfirmButtonBar.setButtonBarListener(null);
        mSeekBar.setOnSeekBarChangeListener(null);

        mConfirmButtonBar.setVisibility(GONE);
        mSeekBar.setVisibility(GONE);
        mEditImageBar.setVisibility(View.VISIBLE);
    }


    protected void showActionWidgets() {
        // Binds the shared bars to this action, so confirm, cancel and seek events reach it. The
        // edit bar is hidden while the action is open.
        mConfirmButtonBar.setButtonBarListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setVisibility(View.VISIBLE);
        mActionBar.setTitle(label);
        mEditImageBar.setVisibility(View.GONE);
    }

    /**
     * Must be called before any click, because onClick and the apply methods read input, pipeline
     * and view without null checks.
     */
    public void setUtilsParameters(FastImageProcessingView view, GLTextureOutputRenderer input, FastImageProcessingPipeline pipeline, ScreenEndpoint screen){
        this.view=view;
        this.input=input;
        this.pipeline = pipeline;
        this.screen = screen;
    }


    protected void restorePreviousFilters() {
        // Every current target is detached from the input. A filter absent from the record, such
        // as one added in this session, is also queued for destruction.
        pipeline.pauseRendering();
        for(GLTextureInputRenderer old: input.getTargets()){
            input.removeTarget(old);
            // Only BasicFilter targets not in the snapshot are queued for destruction. Other
            // targets, such as an endpoint or a filter kept from an earlier session, are just
            // detached.
            if(old instanceof BasicFilter && !previousTargets.contains(old)) {
                pipeline.addFilterToDestroy((BasicFilter) old);
            }
        }
        // The recorded targets are then re-attached in their stored order, and rendering resumes
        // with a redraw.
        for (GLTextureInputRenderer old : previousTargets) {
            input.addTarget(old);
        }
        pipeline.startRendering();
        view.requestRender();
        // Empties the record after it has been re-attached.
        previousTargets.clear();
    }


}
