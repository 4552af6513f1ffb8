// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.colour;

import project.android.imageprocessing.filter.BasicFilter;

public class RGBFilter extends BasicFilter {
	public RGBFilter(float red, float green, float blue) {
		super(red, green, blue);
	}
}
