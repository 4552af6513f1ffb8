/*
 * Preview tile that offers a StretchDistortionFilter built from a single PointF of (0.5, 0.5); no
 * other arguments are passed to it.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;
import android.graphics.PointF;

import project.android.imageprocessing.filter.effect.StretchDistortionFilter;

import zentera.application.R;

public class StretchDistortionFilterFast extends BasicFilterFast {

	public StretchDistortionFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.stretch_distortion_filter_preview, new StretchDistortionFilter(new PointF(0.5f, 0.5f)), filterChoosedHandler);
	}

}
