// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.effect;

import android.graphics.PointF;

import project.android.imageprocessing.filter.BasicFilter;

public class GlassSphereFilter extends BasicFilter {
	public GlassSphereFilter(PointF center, float radius, float refractiveIndex, float aspectRatio) {
		super(center, radius, refractiveIndex, aspectRatio);
	}
}
