/*
 * Preview tile that offers a SwirlFilter made from a PointF of (0.4, 0.5) followed by the floats
 * 0.5 and 1.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;
import android.graphics.PointF;

import project.android.imageprocessing.filter.effect.SwirlFilter;

import zentera.application.R;

public class SwirlFilterFast extends BasicFilterFast {

	public SwirlFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.swirl_filter_preview, new SwirlFilter(new PointF((float)0.4,(float)0.5), .5f, 1f), filterChoosedHandler);
	}

}
