/*
 * Preview tile that offers a MonochromeFilter given the colour array {1, 0.8, 0.8} and the float
 * 1, both fixed when the tile is built.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.MonochromeFilter;

import zentera.application.R;

public class MonochromeFilterFast extends BasicFilterFast {

	public MonochromeFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.monochrome_filter_preview, new MonochromeFilter(new float[]{1f,0.8f,0.8f}, 1f), filterChoosedHandler);
	}

}
