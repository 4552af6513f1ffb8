// Stand-in for the OpenGL filter framework (project.android.imageprocessing): no GL, frames are Bitmaps passed along the graph unchanged.
package project.android.imageprocessing.output;

import android.graphics.Bitmap;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class ScreenEndpoint implements GLTextureInputRenderer {

	private final FastImageProcessingPipeline mPipeline;

	public ScreenEndpoint(FastImageProcessingPipeline pipeline) {
		mPipeline = pipeline;
	}

	@Override
	public void newTextureReady(Bitmap frame, GLTextureOutputRenderer source) {
		if (mPipeline.getView() != null) {
			mPipeline.getView().setImageBitmap(frame);
		}
	}
}
