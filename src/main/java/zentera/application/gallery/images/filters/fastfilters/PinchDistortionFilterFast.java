/*
 * Preview tile that offers a PinchDistortionFilter built from a PointF of (0.43, 0.5) and the
 * floats 0.25, 0.5 and 0.5, the same arguments the bulge tile uses.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;
import android.graphics.PointF;

import project.android.imageprocessing.filter.effect.PinchDistortionFilter;

import zentera.application.R;

public class PinchDistortionFilterFast extends BasicFilterFast {

	public PinchDistortionFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.pinch_distortion_filter_preview, new PinchDistortionFilter(new PointF((float) 0.43, (float)0.5), (float)0.25, (float)0.5, (float)0.5), filterChoosedHandler);
	}

}
