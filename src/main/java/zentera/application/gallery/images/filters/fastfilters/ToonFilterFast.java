/*
 * Preview tile that offers a ToonFilter built with the floats 0.4 and 10.0, passed unchanged to
 * the library.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.effect.ToonFilter;

import zentera.application.R;

public class ToonFilterFast extends BasicFilterFast {

	public ToonFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.toon_filter_preview, new ToonFilter((float)0.4, (float)10.0), filterChoosedHandler);
	}

}
