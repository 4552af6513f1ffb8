/*
 * Preview tile that offers an ErosionFilter constructed with the integer 1 and pairs it with the
 * erosion preview drawable.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.processing.ErosionFilter;

import zentera.application.R;

public class ErosionFilterFast extends BasicFilterFast {

	public ErosionFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.erosion_filter_preview, new ErosionFilter(1), filterChoosedHandler);		
	}

}
