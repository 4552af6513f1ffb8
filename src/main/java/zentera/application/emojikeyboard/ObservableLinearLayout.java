package zentera.application.emojikeyboard;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout that watches, on each layout pass, how much of its window the soft keyboard covers, so
 * the emoji popup can take the keyboard's place with the same height.
 */
public class ObservableLinearLayout extends LinearLayout {

    private int mKeyboardHeight;

    public ObservableLinearLayout(Context context) {
        super(context);
    }

    public ObservableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int covered = getCoveredHeight();
        // Below 100dp the difference is a navigation bar, not a keyboard.
        if (covered > 100 * getResources().getDisplayMetrics().density) {
            mKeyboardHeight = covered;
        }
    }

    private int getCoveredHeight() {
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        return getRootView().getHeight() - visible.bottom;
    }

    /**
     * The last keyboard height seen, or two fifths of the window before any keyboard was seen.
     */
    public int getKeyboardHeight() {
        return mKeyboardHeight > 0 ? mKeyboardHeight : getRootView().getHeight() * 2 / 5;
    }
}
