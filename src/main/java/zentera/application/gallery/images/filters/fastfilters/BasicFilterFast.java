/*
 * Wraps one image filter in a clickable preview tile. The constructor inflates the preview layout
 * into this LinearLayout, shows the given drawable, and keeps the filter and the handler. A click
 * passes the wrapped BasicFilter, not the view, to the handler. The target methods forward to that
 * filter, so the renderer chain lives on the filter, and subclasses only choose a drawable and a
 * configured filter.
 */
package zentera.application.gallery.images.filters.fastfilters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.output.GLTextureInputRenderer;

import zentera.application.R;
import zentera.application.utilis.Log;

public abstract class BasicFilterFast extends LinearLayout implements View.OnClickListener {

	private static final String TAG = "BasicFilterFast";
	private BasicFilter target;
	private FilterChoosedHandler mFilterChoosedHandler;
	private LinearLayout rootLayout;

	
	public BasicFilterFast(Context context, int drawable, BasicFilter target, FilterChoosedHandler filterChoosedHandler) {
		super(context);
		init(drawable);
		
		this.target = target;
		this.mFilterChoosedHandler = filterChoosedHandler;
	}

	

	private void init(int drawable) {
		// With attachToRoot true, inflate returns this layout itself, so the click listener set
		// below covers the whole tile.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.filter_preview, this, true);
		rootLayout = (LinearLayout) v.findViewById(R.id.preview_root);
		ImageView preview = (ImageView) v.findViewById(R.id.preview);
		
		preview.setImageResource(drawable);
		v.setOnClickListener(this);
	}

	

	@Override
	public void onClick(View v) {
		mFilterChoosedHandler.filterChoosed(target);
	}

	public void addTarget(GLTextureInputRenderer target) {
		this.target.addTarget(target);
	}
	
	public void removeTarget(GLTextureInputRenderer target){
		this.target.removeTarget(target);
	}
	public void removeAllTarget(){
		target.removeAllTargets();
	}
	
	public void printTargets(){
		Log.d(TAG, "Sono "+this);
		for (GLTextureInputRenderer renderer : target.getTargets())
			Log.d(TAG, "Contengo "+renderer);
	}
	 
}
