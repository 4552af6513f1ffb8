// Stand-in for the OpenGL filter framework (project.android.imageprocessing): no GL, frames are Bitmaps passed along the graph unchanged.
package project.android.imageprocessing;

import android.content.Context;
import android.widget.ImageView;

public class FastImageProcessingView extends ImageView {

	private FastImageProcessingPipeline mPipeline;
	private int mContrast = 100;
	private int mBrightness = 50;
	private int mSaturation = 1;
	private int mSharpness = 0;

	public FastImageProcessingView(Context context) {
		super(context);
	}

	public void setPipeline(FastImageProcessingPipeline pipeline) {
		mPipeline = pipeline;
		pipeline.mView = this;
	}

	/**
	 * Unlike a GL view's redraw, this only asks a set pipeline for a main-thread frame.
	 */
	public void requestRender() {
		if (mPipeline != null) {
			mPipeline.requestFrame();
		}
	}

	public int getContrast() { return mContrast; }
	public void setContrast(int contrast) { mContrast = contrast; }
	public int getBrightness() { return mBrightness; }
	public void setBrightness(int brightness) { mBrightness = brightness; }
	public int getSaturation() { return mSaturation; }
	public void setSaturation(int saturation) { mSaturation = saturation; }
	public int getSharpness() { return mSharpness; }
	public void setSharpness(int sharpness) { mSharpness = sharpness; }
}
