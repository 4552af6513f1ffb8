/*
 * Preview tile that offers an EmbossFilter built with the fixed float 1.5 and uses the emboss
 * preview drawable as its image.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.effect.EmbossFilter;

import zentera.application.R;

public class EmbossFilterFast extends BasicFilterFast {

	public EmbossFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.emboss_filter_preview, new EmbossFilter((float)1.5), filterChoosedHandler);
	}

}
