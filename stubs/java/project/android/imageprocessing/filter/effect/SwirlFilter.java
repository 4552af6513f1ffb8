// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.effect;

import android.graphics.PointF;

import project.android.imageprocessing.filter.BasicFilter;

public class SwirlFilter extends BasicFilter {
	public SwirlFilter(PointF center, float radius, float angle) {
		super(center, radius, angle);
	}
}
