// Stand-in for the OpenGL filter framework (project.android.imageprocessing): no GL, frames are Bitmaps passed along the graph unchanged.
package project.android.imageprocessing.output;

import android.graphics.Bitmap;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class BitmapOutput implements GLTextureInputRenderer {

	public interface BitmapOutputCallback {
		void bitmapCreated(Bitmap bitmap);
	}

	private final BitmapOutputCallback mCallback;

	public BitmapOutput(BitmapOutputCallback callback) {
		mCallback = callback;
	}

	/** Hands back a copy of the frame, as reading it out of GL would. */
	@Override
	public void newTextureReady(Bitmap frame, GLTextureOutputRenderer source) {
		mCallback.bitmapCreated(frame.copy(Bitmap.Config.ARGB_8888, true));
	}
}
