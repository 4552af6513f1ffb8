// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.colour;

import project.android.imageprocessing.filter.BasicFilter;

public class LevelsFilter extends BasicFilter {
	public LevelsFilter(float min, float mid, float max, float minOut, float maxOut) {
		super(min, mid, max, minOut, maxOut);
	}
}
