/*
 * Custom view that darkens the window except for a square hole whose side is 60% of the shorter
 * window dimension, by drawing a single rectangle with a very thick stroke.
 */
package zentera.application.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import zentera.application.R;
import zentera.application.utilis.Log;

public class EmptyRect extends View{

	private static final String TAG = "EmptyRect";
	private int squareSize = 200;
	
	public EmptyRect(Context context) {
		super(context);
	}

	public EmptyRect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmptyRect(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect r = new Rect();
		this.getWindowVisibleDisplayFrame(r);
		
	    // Recomputed on every draw from the visible frame, so rotation or a shown keyboard changes
	    // it; a 1080x1920 frame gives 648.
	    squareSize = (int) (0.60 * Math.min(r.width() ,r.height()));
	    
		Paint p = new Paint();
		p.setColor(getResources().getColor(R.color.black_trasparende_88));

		int hw = Math.max(r.width() ,r.height());
		int stroke = hw - squareSize;
		
		p.setStrokeWidth(stroke);
		p.setStyle(Paint.Style.STROKE);
		Log.d(TAG, 
				"Window left " + r.left + 
				" top " + r.top + 
				" right " + r.right + 
				" bottom " + r.bottom + 
				" w " + r.width() + 
				" h " + r.height() + 
				" hw " + hw + 
				" stroke " + stroke);
		
		// The rect is hw by hw when the frame starts at 0,0, and the stroke covers stroke/2 inward
		// from each edge, leaving an inner square of hw - stroke = squareSize. For 1080x1920,
		// stroke is 1272 and the rect is -397,-159 to 1523,1761, leaving the hole 239..887 by
		// 477..1125; the offsets shift the hole left and up.
		canvas.drawRect(r.left -stroke/4 - stroke/16, r.top - stroke/8,     hw -stroke/4 - stroke/16, hw - stroke/8, p);
	}

}
