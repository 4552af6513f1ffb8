/*
 * Preview tile that offers an ExposureFilter created with the float 0.95; selecting the tile
 * passes this instance to the handler.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.ExposureFilter;

import zentera.application.R;

public class ExposureFilterFast extends BasicFilterFast {

	public ExposureFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.exposure_filter_preview, new ExposureFilter((float) .95), filterChoosedHandler);
	}

}
