/*
 * Preview tile that offers a ToneCurveFilter receiving one shared three-point curve for all four
 * of its curve arguments.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;
import android.graphics.Point;

import project.android.imageprocessing.filter.colour.ToneCurveFilter;

import zentera.application.R;

public class ToneCurveFilterFast extends BasicFilterFast {
	
	/**
	 * A single static array, shared by every tile of this class, listing the points (128,128),
	 * (64,0) and (192,255) in that order, not sorted by x.
	 */
	private static final Point[] defaultCurve = new Point[]{
		new Point(128,128),
		new Point(64,0),
		new Point(192,255)
	};

	public ToneCurveFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.tone_curve_filter_preview, new ToneCurveFilter(defaultCurve, defaultCurve, defaultCurve, defaultCurve), filterChoosedHandler);
	}
	
}
