// Stand-in for the OpenGL filter framework (project.android.imageprocessing): no GL, frames are Bitmaps passed along the graph unchanged.
package project.android.imageprocessing.input;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.output.GLTextureInputRenderer;

public abstract class GLTextureOutputRenderer {

	private final List<GLTextureInputRenderer> mTargets = new ArrayList<GLTextureInputRenderer>();

	public synchronized void addTarget(GLTextureInputRenderer target) {
		mTargets.add(target);
	}

	public synchronized void removeTarget(GLTextureInputRenderer target) {
		mTargets.remove(target);
	}

	public synchronized void removeAllTargets() {
		mTargets.clear();
	}

	/** A copy: callers change the targets while going through it. */
	public synchronized List<GLTextureInputRenderer> getTargets() {
		return new ArrayList<GLTextureInputRenderer>(mTargets);
	}

	/** Draws this renderer's frame when it is a root of the pipeline. */
	public void drawFrame() {
	}

	protected void passOn(Bitmap frame) {
		for (GLTextureInputRenderer target : getTargets()) {
			target.newTextureReady(frame, this);
		}
	}
}
