// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.processing;

import project.android.imageprocessing.filter.BasicFilter;

public class OpeningRGBFilter extends BasicFilter {
	public OpeningRGBFilter(int radius) {
		super(radius);
	}
}
