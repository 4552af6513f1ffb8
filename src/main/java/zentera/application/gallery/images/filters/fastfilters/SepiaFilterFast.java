/*
 * Preview tile that offers an argument-free SepiaFilter, with the sepia preview drawable as its
 * image.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.SepiaFilter;

import zentera.application.R;

public class SepiaFilterFast extends BasicFilterFast {

	public SepiaFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.sepia_filter_preview, new SepiaFilter(), filterChoosedHandler);
	}

}
