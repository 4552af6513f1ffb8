package zentera.application.ui.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round button in the theme's accent colour. As a ScrollDirectionListener it shows itself when
 * the list under it scrolls up and hides when it scrolls down.
 */
public class FloatingActionButton extends ImageButton implements ScrollDirectionListener {

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(a.getColor(0, 0xFFFF9800));
		a.recycle();
		setBackground(circle);
	}

	@Override
	public void onScrollUp() {
		setVisibility(VISIBLE);
	}

	@Override
	public void onScrollDown() {
		setVisibility(INVISIBLE);
	}
}
