// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.effect;

import android.graphics.PointF;

import project.android.imageprocessing.filter.BasicFilter;

public class PinchDistortionFilter extends BasicFilter {
	public PinchDistortionFilter(PointF center, float radius, float scale, float aspectRatio) {
		super(center, radius, scale, aspectRatio);
	}
}
