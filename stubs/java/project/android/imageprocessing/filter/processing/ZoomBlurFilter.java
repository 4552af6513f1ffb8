// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.processing;

import android.graphics.PointF;

import project.android.imageprocessing.filter.BasicFilter;

public class ZoomBlurFilter extends BasicFilter {
	public ZoomBlurFilter(float blurSize, PointF center) {
		super(blurSize, center);
	}
}
