// Stand-in for the OpenGL filter framework (project.android.imageprocessing): no GL, frames are Bitmaps passed along the graph unchanged.
package project.android.imageprocessing.input;

import android.graphics.Bitmap;

import project.android.imageprocessing.FastImageProcessingView;

public class ImageResourceInput extends GLTextureOutputRenderer {

	private final Bitmap mImage;

	public ImageResourceInput(FastImageProcessingView view, Bitmap image) {
		mImage = image;
	}

	@Override
	public void drawFrame() {
		passOn(mImage);
	}
}
