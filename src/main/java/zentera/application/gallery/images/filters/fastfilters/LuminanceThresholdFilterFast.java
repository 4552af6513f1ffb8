/*
 * Preview tile that offers a LuminanceThresholdFilter built with 0.4f; the filter is created with
 * the tile and handed over on click.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.LuminanceThresholdFilter;

import zentera.application.R;

public class LuminanceThresholdFilterFast extends BasicFilterFast {

	public LuminanceThresholdFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.luminance_threshold_filter_preview, new LuminanceThresholdFilter(0.4f), filterChoosedHandler);
	}

}
