/*
 * Preview tile that offers an RGBFilter built with the three floats 0.33, 0.67 and 1.34, set once
 * at construction.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.RGBFilter;

import zentera.application.R;

public class RGBFilterFast extends BasicFilterFast {

	public RGBFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.rgb_filter_preview, new RGBFilter((float).33, (float).67 , (float)1.34), filterChoosedHandler);
	}

}
