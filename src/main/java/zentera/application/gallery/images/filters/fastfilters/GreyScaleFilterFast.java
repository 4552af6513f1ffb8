/*
 * Preview tile that offers an argument-free GreyScaleFilter; nothing about the filter can be
 * configured from this class after construction.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.GreyScaleFilter;

import zentera.application.R;

public class GreyScaleFilterFast extends BasicFilterFast {

	public GreyScaleFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.grey_scale_filter_preview, new GreyScaleFilter(), filterChoosedHandler);
	}

}
