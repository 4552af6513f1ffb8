/*
 * Preview tile that offers a GammaFilter built with the float 1.75 and shows it through the gamma
 * preview drawable.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.GammaFilter;

import zentera.application.R;

public class GammaFilterFast extends BasicFilterFast {

	public GammaFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.gamma_filter_preview, new GammaFilter((float) 1.75), filterChoosedHandler);
	}

}
