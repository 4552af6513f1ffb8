/*
 * Preview tile that offers a LevelsFilter created with five floats in this order: 0.2, 0.8, 1.0,
 * 0.0 and 1.0, all set at construction.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.LevelsFilter;

import zentera.application.R;

public class LevelsFilterFast extends BasicFilterFast {

	public LevelsFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.levels_filter_preview, new LevelsFilter((float)0.2, (float)0.80, (float)1.0, (float)0.0, (float)1.0), filterChoosedHandler);
	}

}
