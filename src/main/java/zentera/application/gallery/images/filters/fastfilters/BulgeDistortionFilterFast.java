/*
 * Preview tile that offers a BulgeDistortionFilter built from fixed arguments: a PointF of (0.43,
 * 0.5) and the three floats 0.25, 0.5 and 0.5.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;
import android.graphics.PointF;

import project.android.imageprocessing.filter.effect.BulgeDistortionFilter;

import zentera.application.R;

public class BulgeDistortionFilterFast extends BasicFilterFast {

	public BulgeDistortionFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.bulge_distortion_filter_preview, new BulgeDistortionFilter(new PointF((float) (.43), (float) .5), (float) .25, (float) .5, (float) .5), filterChoosedHandler);
	}

}
