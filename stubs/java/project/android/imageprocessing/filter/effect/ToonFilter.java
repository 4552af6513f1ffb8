// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.effect;

import project.android.imageprocessing.filter.BasicFilter;

public class ToonFilter extends BasicFilter {
	public ToonFilter(float threshold, float quantizationLevels) {
		super(threshold, quantizationLevels);
	}
}
