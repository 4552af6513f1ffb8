/*
 * Preview tile that offers a HueFilter built with the single float 0.5233334, which is passed
 * unchanged to the library.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.HueFilter;

import zentera.application.R;

public class HueFilterFast extends BasicFilterFast {

	public HueFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.hue_filter_preview, new HueFilter((float)0.5233334), filterChoosedHandler);
	}

}
