/*
 * Preview tile that offers a HazeFilter constructed with the floats 0.3 and 0.1, fixed for the
 * life of the tile.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;

import project.android.imageprocessing.filter.colour.HazeFilter;

import zentera.application.R;

public class HazeFilterFast extends BasicFilterFast {

	public HazeFilterFast(Context context, FilterChoosedHandler filterChoosedHandler) {
		super(context, R.drawable.haze_filter_preview, new HazeFilter((float)0.3, (float)0.1), filterChoosedHandler);
	}

}
