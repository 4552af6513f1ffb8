/*
 * Preview tile that offers a PolkaDotFilter constructed with the floats 0.9, 0.03 and 1.0, passed
 * straight to the library constructor.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.effect.PolkaDotFilter;

import zentera.application.R;

public class PolkaDotFilterFast extends BasicFilterFast {

	public PolkaDotFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.polkadot_filter_preview, new PolkaDotFilter((float)0.9,(float) 0.03, (float) 1.0), filterChoosedHandler);
	}

}
