/*
 * Builds a horizontally scrolling row of six edit actions (contrast, brightness, sharpness,
 * saturation, effects and filters) and relays shared setup to each of them. Each action is
 * constructed with this bar, and the bar remembers whichever action registers itself as active.
 * setActionsWidget and setUtilsParameters pass the shared action bar, seek bar, confirm bar and
 * image pipeline objects to every action, in list order.
 */
package zentera.application.gallery.images.cropper.util;

import android.app.ActionBar;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.FastImageProcessingView;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.output.ScreenEndpoint;

import zentera.application.gallery.images.cropper.util.actionwidgets.Brightness;
import zentera.application.gallery.images.cropper.util.actionwidgets.Contrast;
import zentera.application.gallery.images.cropper.util.actionwidgets.EditImageActionCustom;
import zentera.application.gallery.images.cropper.util.actionwidgets.Effects;
import zentera.application.gallery.images.cropper.util.actionwidgets.Filters;
import zentera.application.gallery.images.cropper.util.actionwidgets.Saturation;
import zentera.application.gallery.images.cropper.util.actionwidgets.Sharpness;

public class EditImageBar extends HorizontalScrollView {
    
    /**
     * The order here is the on-screen order, left to right in the default horizontal LinearLayout,
     * and it is also the order in which setup calls reach the actions.
     */
    private List<EditImageActionCustom> childrenList = new ArrayList<EditImageActionCustom>();
    
    private EditImageActionCustom activeAction;
    /**
     * Effects and Filters are held in fields as well as in the list, so callers can reach them
     * through getEffects and getFilters.
     */
    private Effects mEffects;
    private Filters mFilters;
    
    public EditImageBar(Context context) {
        super(context);
        init();
    }
    
    public EditImageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public EditImageBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        mEffects = new Effects(getContext(), this);
        mFilters = new Filters(getContext(), this);
        // A HorizontalScrollView hosts a single direct child, so all the actions go into one
        // centred LinearLayout, and that layout becomes the child.
        final LinearLayout mLinearLayout = new LinearLayout(getContext());
        mLinearLayout.setGravity(Gravity.CENTER);
        
        childrenList.add(new Contrast(getContext(), this));
        childrenList.add(new Brightness(getContext(), this));
        childrenList.add(new Sharpness(getContext(), this));
        childrenList.add(new Saturation(getContext(), this));
        childrenList.add(mEffects);
        childrenList.add(mFilters);
        
        for (EditImageActionCustom child: childrenList) {
            mLinearLayout.addView(child);
        }
        addView(mLinearLayout);
    }
    
    /**
     * getActiveAction returns null until an action is registered here, and after that it returns
     * the last one registered.
     */
    public void registerActiveAction(EditImageActionCustom editImage) {
        activeAction = editImage;
    }
    
    public EditImageActionCustom getActiveAction() {
        return activeAction;
    }
    
    public Effects getEffects() {
        return mEffects;
    }
    
    public Filters getFilters() {
        return mFilters;
    }
    
    /**
     * Hands the same three widgets to every action; actions constructed later would not receive
     * them.
     */
    public void setActionsWidget(ActionBar mActionBar, SeekBar seekBar, ConfirmButtonBar buttonBar) {
        for(EditImageActionCustom child: childrenList) {
            child.setActionsWidget(mActionBar, seekBar, buttonBar);
        }
    }
    
    public void setUtilsParameters(FastImageProcessingView view, GLTextureOutputRenderer input, FastImageProcessingPipeline pipeline, ScreenEndpoint screen) {
        for (EditImageActionCustom item: childrenList) {
            item.setUtilsParameters(view, input, pipeline, screen);
        }
    }
}
