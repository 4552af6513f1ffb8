// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.colour;

import project.android.imageprocessing.filter.BasicFilter;

public class GreyScaleFilter extends BasicFilter {
	public GreyScaleFilter() {
	}
}
