// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.effect;

import project.android.imageprocessing.filter.BasicFilter;

public class SmoothToonFilter extends BasicFilter {
	public SmoothToonFilter(float blurSize, float threshold, float quantizationLevels) {
		super(blurSize, threshold, quantizationLevels);
	}
}
