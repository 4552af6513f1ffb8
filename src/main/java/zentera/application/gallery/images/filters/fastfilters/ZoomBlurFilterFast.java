/*
 * Preview tile that offers a ZoomBlurFilter created with the float 2 and a PointF of (0.4, 0.5),
 * in that argument order.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;
import android.graphics.PointF;

import project.android.imageprocessing.filter.processing.ZoomBlurFilter;

import zentera.application.R;

public class ZoomBlurFilterFast extends BasicFilterFast {

	public ZoomBlurFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.zoomblur_filter_preview, new ZoomBlurFilter(2f, new PointF(0.4f, .5f)), filterChoosedHandler);
	}

}
