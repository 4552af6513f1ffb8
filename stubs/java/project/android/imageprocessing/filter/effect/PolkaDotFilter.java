// Stand-in for the OpenGL filter framework (project.android.imageprocessing): a filter that only keeps its parameters.
package project.android.imageprocessing.filter.effect;

import project.android.imageprocessing.filter.BasicFilter;

public class PolkaDotFilter extends BasicFilter {
	public PolkaDotFilter(float fractionalWidth, float dotScaling, float aspectRatio) {
		super(fractionalWidth, dotScaling, aspectRatio);
	}
}
