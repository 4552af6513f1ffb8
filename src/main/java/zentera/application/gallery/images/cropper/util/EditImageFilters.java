/*
 * Lists twelve filter widgets in a scrollable row and acts as their FilterChoosedHandler. When a
 * filter is chosen, the pipeline is paused and that filter is spliced between the input renderer
 * and the input's other targets, replacing any earlier choice. setUtilsParameters supplies the
 * view, input and pipeline and must come before any choice or before addTargetToAllFilters.
 * currentTarget is the only state carried between choices.
 */
package zentera.application.gallery.images.cropper.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.FastImageProcessingView;
import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.output.GLTextureInputRenderer;
import project.android.imageprocessing.output.ScreenEndpoint;

import zentera.application.gallery.images.filters.fastfilters.BasicFilterFast;
import zentera.application.gallery.images.filters.fastfilters.ColourInvertFilterFast;
import zentera.application.gallery.images.filters.fastfilters.ExposureFilterFast;
import zentera.application.gallery.images.filters.fastfilters.FalseColourFilterFast;
import zentera.application.gallery.images.filters.fastfilters.FilterChoosedHandler;
import zentera.application.gallery.images.filters.fastfilters.GammaFilterFast;
import zentera.application.gallery.images.filters.fastfilters.GreyScaleFilterFast;
import zentera.application.gallery.images.filters.fastfilters.HazeFilterFast;
import zentera.application.gallery.images.filters.fastfilters.HueFilterFast;
import zentera.application.gallery.images.filters.fastfilters.LevelsFilterFast;
import zentera.application.gallery.images.filters.fastfilters.MonochromeFilterFast;
import zentera.application.gallery.images.filters.fastfilters.RGBFilterFast;
import zentera.application.gallery.images.filters.fastfilters.SepiaFilterFast;
import zentera.application.gallery.images.filters.fastfilters.ToneCurveFilterFast;

public class EditImageFilters extends HorizontalScrollView implements FilterChoosedHandler {

    private final static String TAG = "EditImageFilters";

    private LinearLayout mLinearLayout;

    /**
     * init refills this list from empty each time it runs; its order sets both the display order
     * and the order in which the bulk target methods visit the widgets.
     */
    private List<BasicFilterFast> filterFast = new ArrayList<BasicFilterFast>();

    private GLTextureOutputRenderer input;
    private FastImageProcessingPipeline pipeline;
    private FastImageProcessingView view;
    /**
     * Null until a filter is chosen, and again after clearCurrentTarget; otherwise it is the
     * filter that input currently feeds.
     */
    private BasicFilter currentTarget;
    private EditImageEffects mEditImageEffects;

    public EditImageFilters(Context context) {
        super(context);

        init();
    }

    public EditImageFilters(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public EditImageFilters(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        mLinearLayout = new LinearLayout(getContext());
        filterFast.clear();
        filterFast.add(new SepiaFilterFast(getContext(), this));
        filterFast.add(new HazeFilterFast(getContext(), this));
        filterFast.add(new FalseColourFilterFast(getContext(), this));
        filterFast.add(new MonochromeFilterFast(getContext(), this));
        filterFast.add(new ColourInvertFilterFast(getContext(), this));
        filterFast.add(new ToneCurveFilterFast(getContext(), this));
        filterFast.add(new HueFilterFast(getContext(), this));
        filterFast.add(new RGBFilterFast(getContext(), this));
        filterFast.add(new GreyScaleFilterFast(getContext(), this));

        filterFast.add(new ExposureFilterFast(getContext(), this));
        filterFast.add(new GammaFilterFast(getContext(), this));
        filterFast.add(new LevelsFilterFast(getContext(), this));


        for (BasicFilterFast filter: filterFast) {
            mLinearLayout.addView(filter);
        }

        // Placing the row at index 0 keeps it the scroll view's only child; initFilters removes
        // the previous row first because a second child is rejected.
        addView(mLinearLayout, 0);
    }

    /**
     * Same splice as the effects row: pause rendering, drop and queue the previous filter for
     * destruction, copy input's remaining targets onto destination, then attach destination to
     * input and resume. Picking the active filter again only resumes rendering.
     */
    public void filterChoosed(BasicFilter destination) {
        pipeline.pauseRendering();

        if (currentTarget != null) {
            if (currentTarget == destination) {
                pipeline.startRendering();
                return;
            }
            // Detaching the old filter before reading input.getTargets() keeps it out of the
            // target lists copied below.
            input.removeTarget(currentTarget);
            pipeline.addFilterToDestroy(currentTarget);

            for (GLTextureInputRenderer oldTarget: input.getTargets()){
                destination.removeTarget(oldTarget);
            }
        }

        // Copies targets before destination joins input, so destination never ends up targeting
        // itself.
        for (GLTextureInputRenderer oldTarget: input.getTargets()){
            destination.addTarget(oldTarget);
        }

        input.addTarget(destination);


        pipeline.startRendering();
        view.requestRender();

        currentTarget = destination;

    }

    /**
     * Besides storing the shared objects, this adds the screen as a target of every widget that
     * exists right now.
     */
    public void setUtilsParameters(FastImageProcessingView view,
            GLTextureOutputRenderer input, FastImageProcessingPipeline pipeline, ScreenEndpoint screen, EditImageEffects mEditImageEffects) {
        this.view = view;
        this.input = input;
        this.pipeline = pipeline;
        this.mEditImageEffects = mEditImageEffects;

        for (BasicFilterFast filter: filterFast) {
            filter.addTarget(screen);
        }
    }

    /**
     * Calls removeAllTarget on each widget, which also drops the screen target added in
     * setUtilsParameters.
     */
    public void clearAllFiltersTargets() {
        for (BasicFilterFast filter: filterFast) {
            filter.removeAllTarget();
        }
    }

    /**
     * Gives every widget each target that input has at call time; input is null until
     * setUtilsParameters has run.
     */
    public void addTargetToAllFilters() {
        for (BasicFilterFast filter: filterFast) {
            for (GLTextureInputRenderer oldTarget: input.getTargets()){
                filter.addTarget(oldTarget);
            }
        }
    }

    /**
     * Only resets the field; the pipeline wiring stays as it is until the next choice.
     */
    public void clearCurrentTarget() {
        currentTarget = null;
    }

    /**
     * Builds a new set of widgets in place of the old row, without clearing currentTarget.
     */
    public void initFilters() {
        removeView(mLinearLayout);
        init();
    }

}
