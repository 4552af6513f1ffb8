/*
 * Preview tile that offers an OpeningRGBFilter created with the integer 3 and pairs it with the
 * opening preview drawable.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.processing.OpeningRGBFilter;

import zentera.application.R;

public class OpeningRGBFilterFast extends BasicFilterFast {

	public OpeningRGBFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.opening_rgb_filter_preview, new OpeningRGBFilter(3), filterChoosedHandler);
	}

}
