/*
 * Preview tile that offers a ColourInvertFilter, which takes no arguments here; each constructed
 * tile owns its own filter instance.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.ColourInvertFilter;

import zentera.application.R;

public class ColourInvertFilterFast extends BasicFilterFast {

	public ColourInvertFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.colour_invert_filter_preview, new ColourInvertFilter(), filterChoosedHandler);
	}

}
