// Stand-in for the OpenGL filter framework (project.android.imageprocessing): no GL, frames are Bitmaps passed along the graph unchanged.
package project.android.imageprocessing.filter;

import android.graphics.Bitmap;

import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.output.GLTextureInputRenderer;

public class BasicFilter extends GLTextureOutputRenderer implements GLTextureInputRenderer {

	/** The filter's parameters, as given to its constructor. */
	protected final Object[] mParameters;

	protected BasicFilter(Object... parameters) {
		mParameters = parameters;
	}

	public void clearTargets() {
		removeAllTargets();
	}

	@Override
	public void newTextureReady(Bitmap frame, GLTextureOutputRenderer source) {
		passOn(frame);
	}
}
