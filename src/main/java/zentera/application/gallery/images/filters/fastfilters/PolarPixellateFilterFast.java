/*
 * Preview tile that offers a PolarPixellateFilter built from two PointF values, (0.4, 0.5) and
 * (0.05, 0.05), each allocated per tile.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;
import android.graphics.PointF;

import project.android.imageprocessing.filter.effect.PolarPixellateFilter;

import zentera.application.R;

public class PolarPixellateFilterFast extends BasicFilterFast {

	public PolarPixellateFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.polar_pixellate_filter_preview, new PolarPixellateFilter(new PointF(0.4f, 0.5f), new PointF(0.05f, .05f)), filterChoosedHandler);
	}

}
