/*
 * Preview tile that offers a GlassSphereFilter made from a PointF of (0.43, 0.5) and the floats
 * 0.25, 0.71 and 0.5, fixed at construction.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;
import android.graphics.PointF;

import project.android.imageprocessing.filter.effect.GlassSphereFilter;

import zentera.application.R;

public class GlassSphereFilterFast extends BasicFilterFast {

	public GlassSphereFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.glass_sphere_filter_preview, new GlassSphereFilter(new PointF((float)0.43,(float) .5), (float) .25, (float) 0.71, (float) 0.5), filterChoosedHandler);
	}

}
