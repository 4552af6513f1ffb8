/*
 * Preview tile that offers a FalseColourFilter given two three-element float arrays, {0, 0, 0.5}
 * and {1, 0, 0}, allocated anew for each tile.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.FalseColourFilter;

import zentera.application.R;

public class FalseColourFilterFast extends BasicFilterFast {

	public FalseColourFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.false_colour_filter_preview, new FalseColourFilter(new float[]{0f, 0f ,0.5f}, new float[]{1f,0f,0f}), filterChoosedHandler);
	}

}
