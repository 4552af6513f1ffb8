/*
 * Preview tile that offers a PosterizeFilter created with the integer 2 and shows it through the
 * posterize preview drawable.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.effect.PosterizeFilter;

import zentera.application.R;

public class PosterizeFilterFast extends BasicFilterFast {

	public PosterizeFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.posterize_filter_preview, new PosterizeFilter(2), filterChoosedHandler);
	}

}
