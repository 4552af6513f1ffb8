/*
 * Preview tile that offers a SmoothToonFilter created with the floats 0.25, 0.5 and 5, fixed for
 * the lifetime of the tile.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.effect.SmoothToonFilter;

import zentera.application.R;

public class SmoothToonFilterFast extends BasicFilterFast {

	public SmoothToonFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.smooth_toon_filter_preview, new SmoothToonFilter((float).25, (float) .5, (float) 5), filterChoosedHandler);
	}

}
