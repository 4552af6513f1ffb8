/*
 * Callback through which a tile reports its chosen filter; it also declares clearing the current
 * target.
 */
package zentera.application.gallery.images.filters.fastfilters;

import project.android.imageprocessing.filter.BasicFilter;

public interface FilterChoosedHandler {
	void filterChoosed(BasicFilter basicFilter);
	void clearCurrentTarget();
}
