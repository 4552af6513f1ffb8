/*
 * Shows a scrollable row of seventeen filter widgets and splices the chosen one into a GPU image
 * pipeline, between the input renderer and the input's other targets. Each widget is built with
 * this view as its FilterChoosedHandler. filterChoosed pauses the pipeline, swaps the previous
 * choice out, wires the new filter in and resumes rendering. setUtilsParameters must run before
 * any choice, because it supplies the view, input and pipeline that filterChoosed uses.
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
import zentera.application.gallery.images.filters.fastfilters.BulgeDistortionFilterFast;
import zentera.application.gallery.images.filters.fastfilters.ClosingRGBFilterFast;
import zentera.application.gallery.images.filters.fastfilters.EmbossFilterFast;
import zentera.application.gallery.images.filters.fastfilters.ErosionFilterFast;
import zentera.application.gallery.images.filters.fastfilters.FilterChoosedHandler;
import zentera.application.gallery.images.filters.fastfilters.GlassSphereFilterFast;
import zentera.application.gallery.images.filters.fastfilters.LuminanceThresholdFilterFast;
import zentera.application.gallery.images.filters.fastfilters.OpeningRGBFilterFast;
import zentera.application.gallery.images.filters.fastfilters.PinchDistortionFilterFast;
import zentera.application.gallery.images.filters.fastfilters.PolarPixellateFilterFast;
import zentera.application.gallery.images.filters.fastfilters.PolkaDotFilterFast;
import zentera.application.gallery.images.filters.fastfilters.PosterizeFilterFast;
import zentera.application.gallery.images.filters.fastfilters.SketchFilterFast;
import zentera.application.gallery.images.filters.fastfilters.SmoothToonFilterFast;
import zentera.application.gallery.images.filters.fastfilters.StretchDistortionFilterFast;
import zentera.application.gallery.images.filters.fastfilters.SwirlFilterFast;
import zentera.application.gallery.images.filters.fastfilters.ToonFilterFast;
import zentera.application.gallery.images.filters.fastfilters.ZoomBlurFilterFast;

public class EditImageEffects extends HorizontalScrollView implements FilterChoosedHandler {

    private final static String TAG = "EditImageEffects";

    private LinearLayout mLinearLayout;

    /**
     * init rebuilds this list from empty each time it runs. Its order is the left-to-right order
     * of the widgets and the order in which setUtilsParameters and clearAllFiltersTargets visit
     * them.
     */
    private List<BasicFilterFast> filterFast = new ArrayList<BasicFilterFast>();

    private GLTextureOutputRenderer input;
    private FastImageProcessingPipeline pipeline;
    private FastImageProcessingView view;
    private EditImageFilters mEditImageFilters;
    /**
     * The filter currently spliced after input, or null when there is none; filterChoosed reads it
     * to decide whether a previous choice must be torn down.
     */
    private BasicFilter currentTarget;

    public EditImageEffects(Context context) {
        super(context);

        init();
    }

    public EditImageEffects(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public EditImageEffects(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        mLinearLayout = new LinearLayout(getContext());
        filterFast.clear();

        filterFast.add(new StretchDistortionFilterFast(getContext(), this));
        filterFast.add(new PinchDistortionFilterFast(getContext(), this));
        filterFast.add(new BulgeDistortionFilterFast(getContext(), this));

        filterFast.add(new SwirlFilterFast(getContext(), this));
        filterFast.add(new GlassSphereFilterFast(getContext(), this));

        filterFast.add(new PosterizeFilterFast(getContext(), this));
        filterFast.add(new EmbossFilterFast(getContext(), this));
        filterFast.add(new SmoothToonFilterFast(getContext(), this));
        filterFast.add(new ToonFilterFast(getContext(), this));
        filterFast.add(new SketchFilterFast(getContext(), this));

        filterFast.add(new PolkaDotFilterFast(getContext(), this));
        filterFast.add(new PolarPixellateFilterFast(getContext(), this));

        filterFast.add(new ZoomBlurFilterFast(getContext(), this));

        filterFast.add(new ErosionFilterFast(getContext(), this));
        filterFast.add(new OpeningRGBFilterFast(getContext(), this));
        filterFast.add(new ClosingRGBFilterFast(getContext(), this));

        filterFast.add(new LuminanceThresholdFilterFast(getContext(), this));



        for (BasicFilterFast filter: filterFast) {
            mLinearLayout.addView(filter);
        }

        // A scroll view accepts only one child, which is why initFilters removes the old row
        // before init adds a new one here.
        addView(mLinearLayout, 0);
    }

    /**
     * Choosing the filter that is already active only resumes rendering and leaves the wiring
     * alone. Example: with input feeding the screen and filter A active, choosing B detaches A
     * from input, queues A for destruction, points B at input's remaining target (the screen),
     * then makes B a target of input, so the chain becomes input to B to screen.
     */
    public void filterChoosed(BasicFilter destination) {
        pipeline.pauseRendering();

        if (currentTarget != null) {
            if (currentTarget == destination) {
                pipeline.startRendering();
                return;
            }
            // Removing currentTarget first means the loops below see only input's other targets,
            // not the filter being replaced.
            input.removeTarget(currentTarget);
            pipeline.addFilterToDestroy(currentTarget);

            // Detaches destination from each of input's remaining targets, so the loop below
            // attaches them afresh.
            for (GLTextureInputRenderer oldTarget: input.getTargets()){
                destination.removeTarget(oldTarget);
            }
        }

        // This runs before input.addTarget(destination) so that destination is never copied into
        // its own target list.
        for (GLTextureInputRenderer oldTarget: input.getTargets()){
            destination.addTarget(oldTarget);
        }

        input.addTarget(destination);


        pipeline.startRendering();
        view.requestRender();

        // Recorded last, so the next choice knows which filter to take out of input.
        currentTarget = destination;

    }

    /**
     * Stores the shared pipeline objects and adds the screen endpoint as a target of each widget
     * now in filterFast; widgets built by a later initFilters are reached only if this runs again.
     */
    public void setUtilsParameters(FastImageProcessingView view,
            GLTextureOutputRenderer input, FastImageProcessingPipeline pipeline, ScreenEndpoint screen, EditImageFilters mEditImageFilters) {
        this.view = view;
        this.input = input;
        this.pipeline = pipeline;
        this.mEditImageFilters = mEditImageFilters;

        for (BasicFilterFast filter: filterFast) {
            filter.addTarget(screen);
        }
    }

    public void clearAllFiltersTargets() {
        for (BasicFilterFast filter: filterFast) {
            filter.removeAllTarget();
        }
    }

    private void addTargetToAllFilters() {
        for (BasicFilterFast filter: filterFast) {
            for (GLTextureInputRenderer oldTarget: input.getTargets()){
                filter.addTarget(oldTarget);
            }
        }

    }

    /**
     * Forgets the active filter without touching the pipeline, so the next choice skips the
     * teardown branch and only adds the new filter.
     */
    public void clearCurrentTarget() {
        currentTarget = null;
    }

    /**
     * Throws away the current row and its widgets and builds new ones; currentTarget keeps its
     * value.
     */
    public void initFilters() {
        removeView(mLinearLayout);
        init();
    }
}
