// Stand-in for the OpenGL filter framework (project.android.imageprocessing): no GL, frames are Bitmaps passed along the graph unchanged.
package project.android.imageprocessing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class FastImageProcessingPipeline {

	private final List<GLTextureOutputRenderer> mRoots = new ArrayList<GLTextureOutputRenderer>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRendering;
	private boolean mFramePending;
	FastImageProcessingView mView;

	private final Runnable mDrawFrame = new Runnable() {
		@Override
		public void run() {
			List<GLTextureOutputRenderer> roots;
			synchronized (FastImageProcessingPipeline.this) {
				mFramePending = false;
				if (!mRendering) {
					return;
				}
				roots = new ArrayList<GLTextureOutputRenderer>(mRoots);
			}
			for (GLTextureOutputRenderer root : roots) {
				root.drawFrame();
			}
		}
	};

	public synchronized void addRootRenderer(GLTextureOutputRenderer renderer) {
		mRoots.add(renderer);
	}

	public synchronized void removeRootRenderer(GLTextureOutputRenderer renderer) {
		mRoots.remove(renderer);
	}

	public synchronized void startRendering() {
		mRendering = true;
		requestFrame();
	}

	public synchronized void pauseRendering() {
		mRendering = false;
	}

	/** A filter holds no GL resources here, so there is nothing to free. */
	public void addFilterToDestroy(BasicFilter filter) {
	}

	public FastImageProcessingView getView() {
		return mView;
	}

	/** Draws one frame on the main thread; requests made before it is drawn share it. */
	synchronized void requestFrame() {
		if (mRendering && !mFramePending) {
			mFramePending = true;
			mHandler.post(mDrawFrame);
		}
	}
}
