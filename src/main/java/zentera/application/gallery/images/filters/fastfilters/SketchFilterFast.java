/*
 * Preview tile that offers a SketchFilter taking no arguments, paired with the sketch preview
 * drawable.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.effect.SketchFilter;

import zentera.application.R;

public class SketchFilterFast extends BasicFilterFast {

	public SketchFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.sketch_filter_preview, new SketchFilter(), filterChoosedHandler);
	}

}
