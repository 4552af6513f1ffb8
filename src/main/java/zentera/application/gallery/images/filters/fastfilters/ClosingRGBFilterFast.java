/*
 * Preview tile that offers a ClosingRGBFilter created with the integer 4, with a new filter
 * instance for each tile constructed.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.processing.ClosingRGBFilter;

import zentera.application.R;

public class ClosingRGBFilterFast extends BasicFilterFast {

	public ClosingRGBFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.closing_rgb_filter_preview, new ClosingRGBFilter(4), filterChoosedHandler);
	}

}
