// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.colour;

import android.graphics.Point;

import project.android.imageprocessing.filter.BasicFilter;

public class ToneCurveFilter extends BasicFilter {
	public ToneCurveFilter(Point[] rgb, Point[] red, Point[] green, Point[] blue) {
		super(rgb, red, green, blue);
	}
}
